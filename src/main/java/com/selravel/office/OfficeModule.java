/*
 * Opens the document preview for a JS call: openFile stores the callback in the static
 * Callbacks.callback, then starts FileDisplayActivity from the page's Context, passing the params
 * as a JSON string in the "params" extra.
 */
package com.selravel.office;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.doc.FileDisplayActivity;
import com.selravel.office.util.Callbacks;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * 宿主调用的模块：保存回调并打开文档预览页
 */
public class OfficeModule extends WXModule {

    @JSMethod(uiThread = true)
    public void openFile(JSONObject params, JSCallback callback) {
        // Overwrites any earlier callback, so only the latest caller receives results.
        Callbacks.callback = callback;
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(context, FileDisplayActivity.class);
        intent.putExtra("params", params.toJSONString());
        context.startActivity(intent);
    }
}
