/*
 * Loads a document described by params into a container view. The constructor reads the url, file,
 * progress, screenshot and watermark options. It then either downloads to a local path from
 * DocUtils.getDocInfo and opens that file, or opens straight away. The download runs on a new
 * thread; result A1001 posts message 293 to the handler, which opens the document on the thread
 * that built the viewer. openDocument goes through DocOpener, reports events to the JSCallback and
 * overlays the watermark, and release closes the dialog and deletes the local copy by default. The
 * context must be an Activity, since it is cast in several places.
 */
package com.selravel.office.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.constant.FileKey;
import com.selravel.office.constant.ParamKey;
import com.selravel.office.constant.ResultCode;
import com.selravel.office.opener.DocOpener;
import com.selravel.office.opener.OpenEvent;
import com.selravel.office.opener.OpenListener;
import com.selravel.office.util.DocUtils;
import com.selravel.office.util.FileUtils;
import com.selravel.office.util.WaterMarkDrawable;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 文档预览
 */
public class DocViewer {
    private Context context;
    private String url;//文档网络地址
    private String fileName;//文档名称
    private String fileType;//文档类型
    private String newFileName;//文档新名称
    private String filePath;//文档本地路径
    /**
     * Defaults to true in the constructor, so downloaded files are removed on release unless the
     * param is false.
     */
    private Boolean isDeleteFile;//是否退出阅读页面后删除文档
    private FrameLayout container;//视图容器
    private ProgressDialog progressDialog;//加载进度窗口
    private JSCallback callback;
    private String docDownloadTitle;//文档下载进度窗口标题
    private String docDownloadBody;//文档下载进度窗口内容
    private JSONObject docRequestHeaders;//文档请求头header

    private Boolean canScreenshot;//是否允许截屏
    private String waterMarkText;//水印文字
    private String waterMarkTextSep;//水印文字分隔符
    private String waterMarkFontColor;//水印文字颜色
    private Integer waterMarkFontSize;//水印文字大小
    private Integer waterMarkDegree;//水印倾斜度

    /**
     * When set, nothing is downloaded or opened; openDocument only reports A1009.
     */
    private String videoUrl;

    //下载完成后在主线程打开文档；页面已关闭时不再打开，按isDeleteFile删除文档
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 293:
                    // A download can finish after release has already run; then nothing is opened
                    // into the destroyed container, and the new file is deleted here if
                    // isDeleteFile is set.
                    if (!((Activity) context).isDestroyed()) {
                        openDocument();
                    } else if (isDeleteFile) {
                        FileUtils.deleteFile(filePath);
                    }
                    break;
            }
        }
    };

    public DocViewer(Context context, JSCallback callback, FrameLayout container, JSONObject params) {
        this.context = context;
        this.callback = callback;
        this.container = container;

        url = params.getString(ParamKey.url.name());
        fileType = params.getString(ParamKey.fileType.name());
        fileName = params.getString(ParamKey.fileName.name());
        isDeleteFile = params.getBoolean(ParamKey.isDeleteFile.name());
        isDeleteFile = isDeleteFile == null ? true : isDeleteFile;

        docDownloadTitle = params.getString(ParamKey.docDownloadTitle.name());
        docDownloadTitle = docDownloadTitle == null ? "加载文档" : docDownloadTitle;
        docDownloadBody = params.getString(ParamKey.docDownloadBody.name());
        docDownloadBody = docDownloadBody == null ? "请稍后..." : docDownloadBody;
        docRequestHeaders = params.getJSONObject(ParamKey.docRequestHeaders.name());

        canScreenshot = params.getBoolean(ParamKey.canScreenshot.name());
        canScreenshot = canScreenshot == null ? true : canScreenshot;

        waterMarkText = params.getString(ParamKey.waterMarkText.name());
        waterMarkTextSep = params.getString(ParamKey.waterMarkTextSep.name());
        waterMarkFontColor = params.getString(ParamKey.waterMarkFontColor.name());
        waterMarkFontSize = params.getInteger(ParamKey.waterMarkFontSize.name());
        waterMarkFontSize = waterMarkFontSize == null ? 13 : waterMarkFontSize;
        waterMarkDegree = params.getInteger(ParamKey.waterMarkDegree.name());
        waterMarkDegree = waterMarkDegree == null ? -30 : waterMarkDegree;

        videoUrl = params.getString(ParamKey.videoUrl.name());
		
        // Downloads only when there is no videoUrl and a url is given; with both empty,
        // openDocument just cancels any dialog and does nothing else.
        if (TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(url)) {
            Map<String,String> docInfo = DocUtils.getDocInfo(context,url,fileName,fileType);
            newFileName = docInfo.get(FileKey.newFileName.name());
            filePath = docInfo.get(FileKey.filePath.name());
            downloadDocument();
        } else {
            openDocument();
        }
        // FLAG_SECURE blocks screenshots and screen recording for the whole activity window, and
        // screenshots are allowed by default.
        Window window = ((Activity)context).getWindow();
        if(!canScreenshot){
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void downloadDocument() {
        // A file already at filePath, for example one kept because isDeleteFile was false, is
        // opened without downloading again.
        if (new File(filePath).exists()) {
            openDocument();
        } else {
            // The same dialog reference goes to the download and is later cancelled by
            // openDocument or release.
            progressDialog = DocUtils.showProgressDialog(context, progressDialog,
                    docDownloadTitle, docDownloadBody, true, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DocUtils.downloadFile(context, callback, url, newFileName, docRequestHeaders, progressDialog, new OpenListener() {
                        @Override
                        public void onEvent(int eventCode, String message) {
                            // Only the A1001 code leads to opening; any other download event is
                            // ignored here.
                            if (eventCode == ResultCode.A1001.getCode()) {
                                handler.sendEmptyMessage(293);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void addWaterMark() {
        if (!TextUtils.isEmpty(waterMarkText)) {
            TextView watermark = new TextView(context);
            // The separator is used as a regular expression by String.split; with separator "-",
            // the text "A-B" gives the two lines "A" and "B".
            String textSep = TextUtils.isEmpty(waterMarkTextSep) ? "\n" : waterMarkTextSep;
            List<CharSequence> texts = Arrays.asList(waterMarkText.split(textSep));
            WaterMarkDrawable background = new WaterMarkDrawable(context, texts, waterMarkDegree, waterMarkFontSize, waterMarkFontColor);
            watermark.setBackground(background);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Added after the opener has filled the container, so it draws on top of the document.
            container.addView(watermark, layoutParams);
        }
    }

    public void openDocument() {
        // Cancelled in both cases, whether this call follows a download or comes directly from the
        // constructor.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if(!TextUtils.isEmpty(videoUrl)){
            DocUtils.sendResult(callback, ResultCode.A1009);
        }else{
            if (!TextUtils.isEmpty(url)) {
                // On a successful open, S200 is sent with the file name and local path; any other
                // event is forwarded with its own code and message.
                DocOpener.getInstance().openFile((Activity) context, container, filePath, new OpenListener() {
                    @Override
                    public void onEvent(int eventCode, String message) {
                        if (eventCode == OpenEvent.INIT_SUCCESS_FILE_OPEN.getCode()) {
                            JSONObject result = new JSONObject();
                            result.put(FileKey.fileName.name(), newFileName);
                            result.put(FileKey.filePath.name(), filePath);
                            DocUtils.sendResultWithData(callback, ResultCode.S200, result);
                        } else {
                            DocUtils.sendEvent(callback, eventCode, message);
                        }
                    }
                });
                // Added right after openFile is called, without waiting for the open to succeed.
                addWaterMark();
            }

        }
    }

    /**
     * Called from the activity's onDestroy.
     */
    public void release() {
        // isDeleteFile defaults to true. In that case the local copy is removed, A1008 is sent and
        // a later open downloads the file again. A1010 is always sent. A running download's
        // progress dialog is closed.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (isDeleteFile) {
            FileUtils.deleteFile(filePath);
            DocUtils.sendResult(callback, ResultCode.A1008);
        }
        DocUtils.sendResult(callback, ResultCode.A1010);
    }
}
