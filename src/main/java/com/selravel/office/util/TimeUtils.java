/*
 * Countdown label rounded up: 2001 ms gives 3 s, shown as "00:03"; 61000 ms gives "01:01".
 */
package com.selravel.office.util;

import java.util.Locale;

public class TimeUtils {
    //剩余毫秒数显示为 分:秒，不足一秒按一秒计
    public static String formatTime(long millis) {
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
