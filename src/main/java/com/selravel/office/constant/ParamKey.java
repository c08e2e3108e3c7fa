/*
 * Lists the params the host may send; renaming a constant changes the key the host must use.
 */
package com.selravel.office.constant;

/**
 * 打开文档的参数名，name()即JSON中的键
 */
public enum ParamKey {
    url, fileName, fileType, isDeleteFile, docDownloadTitle, docDownloadBody, docRequestHeaders,
    canScreenshot, waterMarkText, waterMarkTextSep, waterMarkFontColor, waterMarkFontSize, waterMarkDegree,
    videoUrl, isTopBar, title, topBarAutoHide, topBarHeight, topBarBgColor, topBarTextColor,
    topBarTextLength, isBackArrow, countDownSecond
}
