/*
 * Map keys for document info, used through name(); getDocInfo fills newFileName and filePath.
 */
package com.selravel.office.constant;

/**
 * 文档信息的键
 */
public enum FileKey {
    newFileName, filePath, fileName
}
