package com.telnevel.indila.music;

final class TimeFormatter {
    /** "m:ss", e.g. 61000 gives "1:01". */
    static String format(int millis) {
        // Truncates, so 59999 gives "0:59". Minutes are not capped at 60: 3600000 gives "60:00".
        int seconds = millis / 1000;
        int secondsOfMinute = seconds % 60;
        return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
    }
}
