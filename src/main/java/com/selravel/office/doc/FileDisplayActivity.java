/*
 * Shows a document in a screen with a configurable top bar. onCreate parses the JSON string from
 * the intent extra "params" and fills the top bar fields, using defaults where a key is missing.
 * It then inflates the layout, sizes the app bar, styles the toolbar and sets the window flags.
 * Last, it hands the shared JS callback and the params to a DocViewer and starts an optional
 * countdown. While a countdown is set, back navigation is blocked and the screen closes itself
 * when the timer ends; onDestroy cancels the timer and releases the viewer.
 */
package com.selravel.office.doc;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.appbar.AppBarLayout;
import com.selravel.office.R;
import com.selravel.office.constant.ParamKey;
import com.selravel.office.util.Callbacks;
import com.selravel.office.util.TimeUtils;
import com.selravel.office.viewer.DocViewer;
import com.taobao.weex.bridge.JSCallback;

import java.lang.reflect.Method;

public class FileDisplayActivity extends AppCompatActivity {
    /**
     * Parsed from the intent extra; stays null when the extra is empty, and then no viewer is
     * created.
     */
    private JSONObject params;
    private JSCallback callback;
    private Toolbar toolbar;
    private TextView titleView;
    private DocViewer docViewer;
    private FrameLayout container;

    /**
     * Only created when a nonzero countdown is configured, so onDestroy checks it for null.
     */
    private CountDownTimer countDownTimer;
    private TextView countTimeView;

    /**
     * The boxed fields stay null if onCreate returns early, which is why dispatchTouchEvent checks
     * topBarVisible for null before anything else.
     */
    private Boolean topBarVisible;
    private Boolean topBarAutoHide;
    private Integer topBarHeight;
    private String title;
    private String topBarBgColor;
    private String topBarTextColor;
    private Integer titleLength;
    private Boolean isBackArrow;
    private Long countDownSecond;

    /*可以获取Emui版本号*/
    private static String getEmuiVersion() {
        // Reads the system property by reflection; any failure, such as a missing class or method,
        // yields an empty string, so isEmui returns false.
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("get", String.class);
            return (String) method.invoke(cls, "ro.build.version.emui");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lets content draw under a transparent status bar: KitKat gets the translucent flag, and on
     * Lollipop and later that flag is removed again except on EmotionUI_3.1.
     */
    private void setupWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!isEmui()) {//非 EmotionUI_3.1 时清除半透明状态栏
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                //状态栏颜色设为透明
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
        // Runs on every API level so that the status bar stays shown while content is laid out
        // beneath it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //按配置的顶栏高度调整AppBarLayout高度
    private void adjustAppBarHeight(){
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // The cast assumes the app bar sits directly in a LinearLayout in activity_file_display;
        // any other parent throws ClassCastException.
        LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)appBarLayout.getLayoutParams();
        int appBarMinHeight =  appBarLayout.getMinimumHeight();
        // Only grows the bar, in pixels: with a minimum of 56 and topBarHeight 120 the height
        // becomes 120, while the default of 0 leaves the layout height untouched.
        if(topBarHeight > appBarMinHeight){
            layoutParams.height = topBarHeight;
        }
    }

    private void startCountDown(){
        countTimeView = findViewById(R.id.tv_countTime);
        // A missing or zero countdown hides the counter and creates no timer.
        if(countDownSecond == null || 0L == countDownSecond){
            countTimeView.setVisibility(View.GONE);
        }else{
            countTimeView.setVisibility(View.VISIBLE);
            // Total time is seconds times 1000 with one tick per second; for example 30 gives
            // 30000 ms and about 30 updates.
            countDownTimer = new CountDownTimer(countDownSecond * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows the remaining milliseconds as formatted by TimeUtils.
                    countTimeView.setText(TimeUtils.formatTime(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    countTimeView.setText("完成!");
                    // Closing the activity ends in onDestroy, which releases the viewer and may
                    // delete the downloaded file.
                    FileDisplayActivity.this.finish();
                }
            };
            countDownTimer.start();
        }
    }

    private void setupToolbar(){
        toolbar = findViewById(R.id.toolbar);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // color params must be valid color strings.
        toolbar.setBackgroundColor(TextUtils.isEmpty(topBarBgColor) ? getResources().getColor(R.color.colorPrimaryDark) : Color.parseColor(topBarBgColor));

        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.MATCH_PARENT, 1.0F);
        layoutParams.gravity = Gravity.CENTER;
        toolbar.setLayoutParams(layoutParams);

        //set Toolbar as a support actionbar
        setSupportActionBar(toolbar);
        // Hides the built-in action bar title because the title is drawn by the separate
        // toolbar_title view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = findViewById(R.id.toolbar_title);
        // Truncates long titles: with titleLength 12, a 20-character title becomes its first 12
        // characters plus "...", and a title of exactly 12 is kept whole.
        String docTitle = TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) :
                title.length() > titleLength ? title.substring(0, titleLength) + "..." : title;
        titleView.setText(docTitle);
        titleView.setTextColor(TextUtils.isEmpty(topBarTextColor) ? getResources().getColor(R.color.white) : Color.parseColor(topBarTextColor));

        // Defaults to true in onCreate, so the arrow is shown unless the param is explicitly
        // false.
        if(isBackArrow){
            setupBackArrow();
        }

        // A hidden bar also turns auto-hide off, since dispatchTouchEvent passes everything
        // through when topBarVisible is false.
        if(!topBarVisible){
            toolbar.setVisibility(View.GONE);
        }
    }

    private static boolean isEmui() {
        return "EmotionUI_3.1".equals(getEmuiVersion());
    }

    /**
     * The DocViewer constructor starts downloading or opening right away, so the callback must
     * already be set.
     */
    protected void initViewer() {
        container = findViewById(R.id.fl_container);
        docViewer = new DocViewer(this, callback, container, params);
    }

    protected void setCallback(JSCallback callback) {
        this.callback = callback;
    }

    //顶栏自动隐藏：单指短按抬起时，切换顶栏的显示与隐藏
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches pass straight through when there are no params, the bar is configured hidden, or
        // auto-hide is off.
        if(topBarVisible == null || !topBarVisible || !topBarAutoHide){
            return super.dispatchTouchEvent(ev);
        }
        // Gestures with more than one finger never toggle the bar.
        if(ev.getPointerCount() > 1){
            return super.dispatchTouchEvent(ev);
        }
        // Time since the finger went down; a down at 1000 ms and an up at 1200 ms gives 200, which
        // falls inside the tap window.
        long timeInterval = ev.getEventTime() - ev.getDownTime();
        float pressure = ev.getPressure();
        // This catches a single tap: lifted after more than 100 and less than 350 ms, with some
        // pressure. It shows a hidden toolbar and hides a shown one.
        if (ev.getAction() == MotionEvent.ACTION_UP
                && pressure > 0
                && timeInterval > 100
                && timeInterval < 350) {
            int visibility = toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            toolbar.setVisibility(visibility);
        }
        // The event is always passed on afterwards, so the document view still gets the tap.
        return super.dispatchTouchEvent(ev);
    }

    public void setupBackArrow() {
        // The arrow is tinted with the same color as the title text.
        Drawable backArrow = getResources().getDrawable(R.drawable.left_arrow);
        int color = TextUtils.isEmpty(topBarTextColor) ? getResources().getColor(R.color.white) : Color.parseColor(topBarTextColor);
        backArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown is set, the arrow does nothing, so the user has to wait for
                // the timer.
                if(countDownSecond == null || 0L == countDownSecond){
                    FileDisplayActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back arrow: the system back is ignored while a countdown is set.
        if(countDownSecond == null || 0L == countDownSecond){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        String paramsStr = getIntent().getStringExtra("params");
        // Without params the activity stays open with no content view, and every setting stays
        // null.
        if (TextUtils.isEmpty(paramsStr)) {
            return;
        }
        params = JSONObject.parseObject(paramsStr);

        topBarVisible = params.getBoolean(ParamKey.isTopBar.name());
        // Defaults: bar visible, no auto-hide, height 0, title cut at 12 characters, back arrow
        // shown.
        topBarVisible = topBarVisible == null ? true : topBarVisible;

        title = params.getString(ParamKey.title.name());

        topBarAutoHide = params.getBoolean(ParamKey.topBarAutoHide.name());
        topBarAutoHide = topBarAutoHide == null ? false : topBarAutoHide;

        topBarHeight = params.getInteger(ParamKey.topBarHeight.name());
        topBarHeight = topBarHeight == null ? 0 : topBarHeight;

        topBarBgColor = params.getString(ParamKey.topBarBgColor.name());
        topBarTextColor = params.getString(ParamKey.topBarTextColor.name());

        titleLength = params.getInteger(ParamKey.topBarTextLength.name());
        titleLength = titleLength == null ? 12 : titleLength;

        isBackArrow = params.getBoolean(ParamKey.isBackArrow.name());
        isBackArrow = isBackArrow == null ? true : isBackArrow;

        // No default here: null means no countdown, and so do startCountDown and the back
        // handlers.
        countDownSecond = params.getLong(ParamKey.countDownSecond.name());

        // Must come before the setup calls below, since they all find views from this layout.
        setContentView(R.layout.activity_file_display);

        adjustAppBarHeight();

        setupToolbar();

        setupWindow();

        // Reads the static callback at creation time; it has to come before initViewer because
        // DocViewer keeps the callback it receives in its constructor.
        setCallback(Callbacks.callback);
        initViewer();

        startCountDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from calling finish on an activity that is already destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (docViewer != null) {
            docViewer.release();
        }
    }
}
