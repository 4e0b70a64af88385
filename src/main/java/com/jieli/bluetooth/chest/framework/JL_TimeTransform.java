/*
 * Formats durations as zero-padded minutes:seconds strings, from milliseconds or from whole
 * seconds.
 */
package com.jieli.bluetooth.chest.framework;

public class JL_TimeTransform {

    /**
     * 将时间转换为字符串
     */
    public static String formatMilliseconds(int value){
        // Integer division drops the remainder, so 59999 ms shows as "00:59".
        int second=value/1000;
        int sec = second % 60;
        int min = second / 60;
        return (min >= 10 ? min : "0" + min) + ":" + (sec >= 10 ? sec : "0" + sec);
    }

    public static String formatDurationDeviceMusic(int second) {
        int sec = second % 60;
        int min = second/ 60;
        return (min >= 10 ? min : "0" + min) + ":" + (sec >= 10 ? sec : "0" + sec);
    }
}
