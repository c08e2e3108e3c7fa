/*
 * Single-method receiver for download and open outcomes, so callers can pass a lambda.
 */
package com.selravel.office.opener;

/**
 * 文档下载与打开的事件回调
 */
public interface OpenListener {
    void onEvent(int eventCode, String message);
}
