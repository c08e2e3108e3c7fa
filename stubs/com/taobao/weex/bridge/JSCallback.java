// Stand-in for the hybrid-app host's JS callback: the host runtime is not part of this plug-in.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Sends data to the JS caller and keeps the callback usable for further results. */
    void invokeAndKeepAlive(Object data);
}
