/*
 * Helpers for the preview flow. getDocInfo picks the local name and a path under the app's files
 * dir, and showProgressDialog shows or reuses a progress dialog. downloadFile fetches the url into
 * that same path, then reports through both the JS callback and an OpenListener. Every result goes
 * out through send as a {code, message, data} object on a kept-alive callback.
 */
package com.selravel.office.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.constant.FileKey;
import com.selravel.office.constant.ResultCode;
import com.selravel.office.opener.OpenListener;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 文档下载、进度窗口与回调结果
 */
public class DocUtils {

    //文档本地名称：fileName，否则取url路径最后一段；给出fileType时以其为扩展名
    public static Map<String, String> getDocInfo(Context context, String url, String fileName, String fileType) {
        // For example, url .../files/report?id=7 with no fileName gives "report"; the query is not
        // part of the segment.
        String newFileName = TextUtils.isEmpty(fileName) ? Uri.parse(url).getLastPathSegment() : fileName;
        // The extension is added unless the name already ends with it (case-sensitive): "report"
        // with pdf becomes "report.pdf", while "copy.docx" with docx stays as it is.
        if (!TextUtils.isEmpty(fileType) && !newFileName.endsWith("." + fileType)) {
            newFileName = newFileName + "." + fileType;
        }
        Map<String, String> docInfo = new HashMap<>();
        docInfo.put(FileKey.newFileName.name(), newFileName);
        // getDocFile is shared with downloadFile, so the path returned here is exactly where a
        // download lands.
        docInfo.put(FileKey.filePath.name(), getDocFile(context, newFileName).getAbsolutePath());
        return docInfo;
    }

    private static File getDocFile(Context context, String newFileName) {
        return new File(context.getFilesDir(), newFileName);
    }

    public static ProgressDialog showProgressDialog(Context context, ProgressDialog dialog, String title, String body,
                                                    boolean indeterminate, boolean cancelable) {
        // Reuses the given dialog, otherwise makes one; keep the returned dialog so later calls
        // and cancel act on the same one.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        dialog.setTitle(title);
        dialog.setMessage(body);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    //在调用线程中下载文档，成功报A1001，失败报A1002并关闭进度窗口
    public static void downloadFile(Context context, JSCallback callback, String url, String newFileName,
                                    JSONObject headers, ProgressDialog dialog, OpenListener listener) {
        File file = getDocFile(context, newFileName);
        ResultCode result = ResultCode.A1001;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, Object> header : headers.entrySet()) {
                    // Values are stringified, so a numeric header 7 is sent as "7".
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            // getInputStream throws for an HTTP error status such as 404, which ends in the catch
            // as a failed download; both streams close before the result is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            // Removes a partly written file so a later open does not take it for a valid local
            // copy.
            file.delete();
            result = ResultCode.A1002;
        }
        // The JS side hears the result before the listener does; on success the dialog stays open
        // here, and closing it is left to the listener's side.
        sendResult(callback, result);
        listener.onEvent(result.getCode(), result.getMessage());
        if (result == ResultCode.A1002) {
            dialog.cancel();
        }
    }

    public static void sendResult(JSCallback callback, ResultCode resultCode) {
        sendEvent(callback, resultCode.getCode(), resultCode.getMessage());
    }

    public static void sendResultWithData(JSCallback callback, ResultCode resultCode, JSONObject data) {
        send(callback, resultCode.getCode(), resultCode.getMessage(), data);
    }

    public static void sendEvent(JSCallback callback, int code, String message) {
        send(callback, code, message, null);
    }

    private static void send(JSCallback callback, int code, String message, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        // A null data is stored but left out when fastjson serializes, so failures arrive with
        // just code and message.
        result.put("data", data);
        // Keep-alive lets the same callback receive several results, for example 1001 and then
        // 200.
        callback.invokeAndKeepAlive(result);
    }
}
