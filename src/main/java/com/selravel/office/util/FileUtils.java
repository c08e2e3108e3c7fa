/*
 * Null-tolerant delete that returns true only when a file was actually removed.
 */
package com.selravel.office.util;

import java.io.File;

public class FileUtils {
    //删除文件，无路径时不做任何事
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
