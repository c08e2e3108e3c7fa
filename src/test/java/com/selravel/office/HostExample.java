/*
 * Plays the host for the preview under Robolectric. open makes a plain Activity page, calls
 * OfficeModule.openFile on it and launches the Intent that call started; awaitDownload and tap
 * serve the tests too. run reads one params object or an array from the params property. For each
 * one it prints the dialog, the screen state, and the tap and countdown results, then takes the
 * screen through destroy so results sent on close print as well.
 */
package com.selravel.office;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selravel.office.doc.FileDisplayActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays the host app's part, and no more, under Robolectric.
 * mvn -q test -Dtest=HostExample -Dparams='{"url":"http://127.0.0.1:8000/report.pdf"}' [-Dscreenshot=FILE.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /** Calls the module as the host does and starts the screen that the module asked for. */
    static ActivityController<FileDisplayActivity> open(String params, JSCallback callback) {
        // setup drives the page to resumed so it can start activities; its shadow records the
        // started Intent.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        OfficeModule module = new OfficeModule();
        // The module reads its Context from this instance, so it must be set before openFile.
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.openFile(JSONObject.parseObject(params), callback);
        // Builds the screen from the started Intent and runs it from create through resume.
        return Robolectric.buildActivity(FileDisplayActivity.class, shadowOf(page).getNextStartedActivity()).setup();
    }

    /** Runs the main looper while the download's progress dialog shows, 30 s at most. */
    static void awaitDownload() throws InterruptedException {
        // With no dialog there is nothing to wait for, so the loop ends at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && dialog != null && dialog.isShowing(); Thread.sleep(20)) {
            // Idling runs work posted to the main looper while the download thread finishes.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** A single tap, lifted after the given milliseconds. */
    static MotionEvent tap(long duration) {
        // Down time 0 and event time equal to duration, so the screen sees a press of that length
        // at (1, 1).
        return MotionEvent.obtain(0, duration, MotionEvent.ACTION_UP, 1, 1, 0);
    }

    @Test
    public void run() throws Exception {
        Object given = JSON.parse(System.getProperty("params", "{}"));
        // A single object is wrapped so that both forms go through the same loop.
        for (Object params : given instanceof JSONArray ? (JSONArray) given : new JSONArray().fluentAdd(given)) {
            // Reset so getLatestDialog sees only this run's dialog.
            ShadowDialog.reset();
            ActivityController<FileDisplayActivity> screen = open(JSON.toJSONString(params),
                    data -> System.out.println("callback: " + data));
            FileDisplayActivity activity = screen.get();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            if (dialog != null) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            awaitDownload();
            printScreen(activity);
            // Taps twice and prints the bar's state after each tap.
            if (((JSONObject) params).getBooleanValue("topBarAutoHide")) {
                for (int i = 0; i < 2; i++) {
                    activity.dispatchTouchEvent(tap(200));
                    System.out.println("tap: top bar "
                            + (activity.findViewById(R.id.toolbar).isShown() ? "shown" : "hidden"));
                }
            }
            // A countdown may hold off back; idling one second at a time prints each tick until
            // the screen finishes.
            activity.onBackPressed();
            while (!activity.isFinishing()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
                System.out.println("countdown: " + ((TextView) activity.findViewById(R.id.tv_countTime)).getText());
            }
            // Full teardown, so results sent on destroy, such as 1008 and 1010, are printed.
            screen.pause().stop().destroy();
        }
    }

    private static void printScreen(FileDisplayActivity activity) throws Exception {
        // An ordered object keeps keys in insertion order in the printout.
        JSONObject shown = new JSONObject(true);
        shown.put("title", ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        shown.put("topBar", activity.findViewById(R.id.toolbar).isShown());
        shown.put("secure", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        TextView countTime = activity.findViewById(R.id.tv_countTime);
        shown.put("countdown", countTime.isShown() ? countTime.getText() : null);
        ViewGroup container = activity.findViewById(R.id.fl_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            // A child with a background is the watermark and prints its drawable's class; others
            // print the reader's text.
            shown.put("container[" + i + "]", view.getBackground() != null
                    ? view.getBackground().getClass().getSimpleName() : ((TextView) view).getText());
        }
        System.out.println("screen: " + shown);
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View decor = activity.getWindow().getDecorView();
            // Draws the laid-out window into an ARGB bitmap and writes it as a full-quality PNG.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
