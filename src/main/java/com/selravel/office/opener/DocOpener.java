/*
 * Opens a local file in a container. openFile checks that the path is a regular file, then that
 * its extension is in FILE_TYPES. It adds a full-size ReaderView only when both checks pass, and
 * it reports the outcome to the listener in every case. Callers share one lazily created instance.
 */
package com.selravel.office.opener;

import android.app.Activity;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import reader.ReaderView;

/**
 * 检查本地文档并在容器中打开
 */
public class DocOpener {
    //阅读器支持的文档类型
    private static final List<String> FILE_TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");
    private static DocOpener instance;

    public static synchronized DocOpener getInstance() {
        if (instance == null) {
            instance = new DocOpener();
        }
        return instance;
    }

    public void openFile(Activity activity, FrameLayout container, String filePath, OpenListener listener) {
        File file = new File(filePath);
        // The extension is taken after the last dot and lowercased, so "/x/Report.PDF" gives
        // "pdf"; a path with no dot yields the whole path, which matches no type.
        String fileType = filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        // Existence is checked first, so a missing .xyz file reports 3001, not 3002.
        OpenEvent event = !file.isFile() ? OpenEvent.FILE_NOT_EXIST
                : !FILE_TYPES.contains(fileType) ? OpenEvent.FILE_TYPE_NOT_SUPPORTED : OpenEvent.INIT_SUCCESS_FILE_OPEN;
        if (event == OpenEvent.INIT_SUCCESS_FILE_OPEN) {
            ReaderView readerView = new ReaderView(activity);
            readerView.openFile(file);
            container.addView(readerView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // Sent after the view is added; activity and container are used only on success, so a
        // failing path may pass null for both.
        listener.onEvent(event.getCode(), event.getMessage());
    }
}
