// Stand-in for the document renderer, which is not rebuilt here: it shows the opened file's name and size.
package reader;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class ReaderView extends TextView {
    public ReaderView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void openFile(File file) {
        setText(file.getName() + "\n" + file.length() + " bytes");
    }
}
