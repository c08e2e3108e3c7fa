// Stand-in for the hybrid-app host's module base class: the host sets the instance before it calls a module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
