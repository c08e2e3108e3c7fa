/*
 * Static holder handing the module's callback to the screen; it keeps only the latest one.
 */
package com.selravel.office.util;

import com.taobao.weex.bridge.JSCallback;

/**
 * 模块收到的JS回调，供FileDisplayActivity取用
 */
public class Callbacks {
    public static JSCallback callback;
}
