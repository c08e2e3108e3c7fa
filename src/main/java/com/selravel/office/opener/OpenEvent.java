/*
 * Outcome codes in the 3000 range that DocOpener passes to its OpenListener; the tests expect the
 * screen to forward them to the JS callback unchanged.
 */
package com.selravel.office.opener;

/**
 * 打开文档的事件码
 */
public enum OpenEvent {
    INIT_SUCCESS_FILE_OPEN(3000, "文档打开成功"),
    FILE_NOT_EXIST(3001, "文档不存在"),
    FILE_TYPE_NOT_SUPPORTED(3002, "不支持的文档类型");

    private final int code;
    private final String message;

    OpenEvent(int code, String message) {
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
