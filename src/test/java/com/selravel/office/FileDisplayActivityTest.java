/*
 * Robolectric tests that drive the preview through HostExample.open the way the host would. They
 * check what the JS callback receives, what the screen shows and what becomes of the local copy. A
 * local HttpServer on a free port logs each request and can hold /held paths; files written to
 * filesDir act as copies already on disk. Each test compares the order of callback codes, such as
 * 200, 1008, 1010, with the order the screen must send them.
 */
package com.selravel.office;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.doc.FileDisplayActivity;
import com.selravel.office.opener.DocOpener;
import com.selravel.office.util.Callbacks;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileDisplayActivityTest {
    /**
     * The server and download threads write to these lists while the test reads them, hence
     * copy-on-write.
     */
    private final List<Object> codes = new CopyOnWriteArrayList<>();
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits, so a /held request blocks until the test calls release.
     */
    private final Semaphore held = new Semaphore(0);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Logged as path?query plus the X-Token header, or "null" when that header is absent.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            if (exchange.getRequestURI().getPath().startsWith("/held")) {
                held.acquireUninterruptibly();
            }
            // Paths containing "missing" get a 404 with no body; all others get the 8-byte body
            // "document", which the screen shows as "8 bytes".
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 8 : -1);
            exchange.getResponseBody().write(found ? "document".getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ActivityController<FileDisplayActivity> start(Object... keyValues) {
        JSONObject params = new JSONObject();
        // Arguments alternate key and value, e.g. ("url", u, "fileType", "pdf").
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Each callback result is kept whole and by its code, in arrival order.
        return HostExample.open(params.toJSONString(), data -> {
            results.add((JSONObject) data);
            codes.add(((JSONObject) data).get("code"));
        });
    }

    private ActivityController<FileDisplayActivity> open(Object... keyValues) throws Exception {
        ActivityController<FileDisplayActivity> screen = start(keyValues);
        // Waits for the progress dialog to close so download results are in before assertions run.
        HostExample.awaitDownload();
        return screen;
    }

    private static File saved(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The file holds five bytes, so a screen showing "5 bytes" proves the local copy was
        // opened instead of a download.
        Files.write(file.toPath(), "local".getBytes());
        return file;
    }

    private static String text(FileDisplayActivity activity, int id, int child) {
        View view = activity.findViewById(id);
        // child < 0 reads the view itself as a TextView; otherwise it reads the view's child at
        // that index.
        return ((TextView) (child < 0 ? view : ((ViewGroup) view).getChildAt(child))).getText().toString();
    }

    @Test
    public void downloadsWithHeadersThenShowsTheDocument() throws Exception {
        // The name comes from the url's last segment plus fileType, so report?id=7 is saved as
        // report.pdf. Header and query must reach the server unchanged, and 1001 must precede 200,
        // whose data holds the name and path.
        FileDisplayActivity activity = open("url", url("/files/report?id=7"), "fileType", "pdf",
                "docRequestHeaders", new JSONObject().fluentPut("X-Token", "abc"),
                "docDownloadTitle", "Title", "docDownloadBody", "Body").get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Body", shadowOf(dialog).getMessage());
        assertEquals(Arrays.asList("/files/report?id=7 abc"), requests);
        File file = new File(activity.getFilesDir(), "report.pdf");
        assertEquals("report.pdf\n8 bytes", text(activity, R.id.fl_container, 0));
        assertEquals(Arrays.asList(1001, 200), codes);
        assertEquals(new JSONObject().fluentPut("fileName", "report.pdf").fluentPut("filePath", file.getAbsolutePath()),
                results.get(1).getJSONObject("data"));
    }

    @Test
    public void localCopyOpensWithoutRequestAndIsKept() throws Exception {
        File copy = saved("copy.docx");
        // A file of the requested name already exists, so no request is made; with isDeleteFile
        // false, destroy sends 1010 but no 1008 and keeps the file.
        ActivityController<FileDisplayActivity> screen = open("url", url("/other.pdf"), "fileName", "copy.docx",
                "fileType", "docx", "isDeleteFile", false);
        assertEquals("copy.docx\n5 bytes", text(screen.get(), R.id.fl_container, 0));
        screen.destroy();
        assertTrue(requests.isEmpty() && copy.exists());
        assertEquals(Arrays.asList(200, 1010), codes);
    }

    @Test
    public void failedDownloadClosesTheDefaultDialogAndReports() throws Exception {
        // The 404 fails the download. With no title or body given the default texts show, the
        // dialog is cancelled and only 1002 is sent, without a data key.
        open("url", url("/missing.pdf"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("加载文档", shadowOf(dialog).getTitle());
        assertEquals("请稍后...", shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        assertEquals("[{\"code\":1002,\"message\":\"文档下载失败\"}]", results.toString());
    }

    @Test
    public void openerEventsReachTheCallbackUnchanged() throws Exception {
        // Saved locally, so nothing downloads and DocOpener rejects the extension; its 3002
        // reaches JS as it is.
        saved("notes.xyz");
        open("url", url("/notes.xyz"));
        assertEquals("[{\"code\":3002,\"message\":\"不支持的文档类型\"}]", results.toString());
        List<String> events = new ArrayList<>();
        // Null activity and container are fine here because they are touched only on success.
        DocOpener.getInstance().openFile(null, null, "/nowhere/gone.pdf", (code, message) -> events.add(code + message));
        assertEquals(Arrays.asList("3001文档不存在"), events);
    }

    @Test
    public void watermarkIsTiledAndRotatedAboveTheDocument() throws Exception {
        saved("report.pdf");
        // The separator is the pattern \| so "top|secret" becomes two lines; child 1 of the
        // container is the watermark laid over the document.
        View watermark = ((ViewGroup) open("url", url("/report.pdf"), "waterMarkText", "top|secret",
                "waterMarkTextSep", "\\|", "waterMarkFontColor", "#FF0000").get().findViewById(R.id.fl_container)).getChildAt(1);
        List<Object> drawn = new ArrayList<>();
        watermark.getBackground().setBounds(0, 0, 400, 400);
        // A pivoted rotate goes through rotate(float), so recording that call and drawText
        // captures the angle and each line's text, color and size.
        watermark.getBackground().draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                drawn.add(degrees);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + paint.getColor() + paint.getTextSize());
            }
        });
        // No degree or font size is given, so -30 and 13 are the values the screen falls back to.
        assertEquals(-30f, drawn.get(0));
        assertEquals("top" + Color.RED + 13f, drawn.get(1));
        assertEquals("secret" + Color.RED + 13f, drawn.get(2));
        // One rotate plus two lines per tile, so more than 9 entries means at least five tiles
        // were drawn.
        assertTrue(drawn.size() > 9);
    }

    @Test
    public void screenshotsAreBlockedOnlyWhenAsked() throws Exception {
        // FLAG_SECURE is set only when canScreenshot is false; the defaults leave it clear.
        int blocked = open("canScreenshot", false).get().getWindow().getAttributes().flags;
        int allowed = open().get().getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, blocked & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(0, allowed & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void topBarTakesItsParamsOrDefaults() throws Exception {
        // A 20-character title is cut to its first 12 plus "..."; the colors become opaque ARGB
        // and the height is set on the appbar.
        FileDisplayActivity activity = open("title", "abcdefghijklmnopqrst", "topBarBgColor", "#112233",
                "topBarTextColor", "#445566", "topBarHeight", 500).get();
        assertEquals("abcdefghijkl...", text(activity, R.id.toolbar_title, -1));
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFF445566, ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor());
        assertEquals(500, activity.findViewById(R.id.appbar).getLayoutParams().height);
        ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());

        // With isTopBar false the toolbar is hidden but still gets the default title, color
        // 0xFF303F9F and white text; a 12-character title is kept whole.
        FileDisplayActivity hidden = open("isTopBar", false, "title", "").get();
        assertEquals(View.GONE, hidden.findViewById(R.id.toolbar).getVisibility());
        assertEquals("文档预览", text(hidden, R.id.toolbar_title, -1));
        assertEquals(0xFF303F9F, ((ColorDrawable) hidden.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) hidden.findViewById(R.id.toolbar_title)).getCurrentTextColor());
        assertEquals("abcdefghijkl", text(open("title", "abcdefghijkl").get(), R.id.toolbar_title, -1));
    }

    @Test
    public void singleTapHidesThenShowsTheBar() throws Exception {
        FileDisplayActivity activity = open("topBarAutoHide", true).get();
        View toolbar = activity.findViewById(R.id.toolbar);
        // With topBarAutoHide a 200 ms tap toggles the bar. After taps of 100 and 350 ms it is
        // still shown, and without the param a tap leaves it alone.
        activity.dispatchTouchEvent(HostExample.tap(200));
        assertEquals(View.GONE, toolbar.getVisibility());
        activity.dispatchTouchEvent(HostExample.tap(200));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        activity.dispatchTouchEvent(HostExample.tap(100));
        activity.dispatchTouchEvent(HostExample.tap(350));
        FileDisplayActivity fixed = open().get();
        fixed.dispatchTouchEvent(HostExample.tap(200));
        assertTrue(toolbar.isShown() && fixed.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void countdownTicksThenClosesAndBlocksBack() throws Exception {
        // The counter starts at 00:03, and back and the toolbar close are ignored until it ends;
        // it then shows 完成! and the screen finishes by itself.
        FileDisplayActivity activity = open("countDownSecond", 3).get();
        assertEquals("00:03", text(activity, R.id.tv_countTime, -1));
        activity.onBackPressed();
        ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", text(activity, R.id.tv_countTime, -1));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("完成!", text(activity, R.id.tv_countTime, -1));
        assertTrue(activity.isFinishing());

        // Zero means no countdown: the label is hidden and back closes the screen at once.
        FileDisplayActivity untimed = open("countDownSecond", 0).get();
        assertEquals(View.GONE, untimed.findViewById(R.id.tv_countTime).getVisibility());
        untimed.onBackPressed();
        assertTrue(untimed.isFinishing());
    }

    @Test
    public void closingDeletesTheCopyByDefault() throws Exception {
        File copy = saved("report.pdf");
        // The default isDeleteFile removes the local copy on destroy and sends 1008 then 1010.
        open("url", url("/report.pdf")).destroy();
        assertFalse(copy.exists());
        assertEquals(Arrays.asList(200, 1008, 1010), codes);

        codes.clear();
        // Destroyed while the server holds the request. After release the late download must still
        // be removed and its dialog closed, with 1001 arriving last.
        start("url", url("/held/report.pdf")).destroy();
        held.release();
        // Polls up to 500 × 20 ms = 10 s, idling the main looper so posted work runs.
        for (int i = 0; i < 500 && (!codes.contains(1001) || copy.exists()); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(copy.exists() || ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(1008, 1010, 1001), codes);
    }

    @Test
    public void videoUrlDownloadsNothing() throws Exception {
        // A videoUrl skips the download even when url is set: 1009, then the usual 1008 and 1010.
        open("videoUrl", url("/clip.mp4"), "url", url("/report.pdf")).destroy();
        assertTrue(requests.isEmpty());
        assertEquals(Arrays.asList(1009, 1008, 1010), codes);
    }

    @Test
    public void screenWithoutParamsStaysBlankAndSendsNothing() {
        // Set directly, since no module call happens here.
        Callbacks.callback = data -> results.add((JSONObject) data);
        // An Intent without "params": the tests expect the screen to set up with no document
        // container, ignore taps and send nothing.
        ActivityController<FileDisplayActivity> screen = Robolectric.buildActivity(FileDisplayActivity.class, new Intent());
        assertNull(screen.setup().get().findViewById(R.id.fl_container));
        screen.get().dispatchTouchEvent(HostExample.tap(200));
        assertTrue(screen.destroy().get().isDestroyed() && results.isEmpty());
    }
}
