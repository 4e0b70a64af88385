/*
 * Static helpers that format durations as zero-padded minutes:seconds and shorten titles with an
 * ellipsis.
 */
package com.jieli.bluetooth.chest.framework;

public class JL_FormatHelper {

    /**
     * 将时间转换为字符串
     */
    public static String formatDuration(int value){
        // Input is milliseconds: 125000 → 125 s → "02:05". Minutes never roll into hours.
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

    /**
     * Keeps the first lenArg characters and appends "..." only when something was cut: "abcdef"
     * with 4 gives "abcd...".
     */
    public static String formatTitle(String title,int lenArg){
        int len=title.length();
        if(len>lenArg){
            len=lenArg;
        }
        String temp=title.substring(0,len);
        if(len<title.length()){
            temp+="...";
        }
        return temp;
    }

}
