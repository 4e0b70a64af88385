/*
 * Formats seconds as mm:ss, padding each part to two digits; for example, 125 gives minute 2 and
 * second 5, so "02:05". Minutes do not roll into hours, so 3725 gives "62:05".
 */
package com.jieli.audio.base;

public class JL_Time {
    public static String secToTimeString(int time)   {
        String timeString = null;
        int minute;
        int second;
        second = time % 60;
        minute = time / 60;
        timeString = ((minute >= 10) ? (minute) : ("0" + minute)) + ":" +
                     ((second >= 10) ? (second) : ("0" + second));
        return timeString;
    }
}
