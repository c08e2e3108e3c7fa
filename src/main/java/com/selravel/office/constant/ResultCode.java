/*
 * Codes and messages sent to the JS callback through DocUtils.sendResult; downloadFile produces
 * 1001 and 1002, and the tests expect the rest from the preview flow.
 */
package com.selravel.office.constant;

/**
 * 回调结果码
 */
public enum ResultCode {
    S200(200, "文档打开成功"),
    A1001(1001, "文档下载成功"),
    A1002(1002, "文档下载失败"),
    A1008(1008, "本地文档已删除"),
    A1009(1009, "视频地址，不下载文档"),
    A1010(1010, "文档预览已关闭");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
