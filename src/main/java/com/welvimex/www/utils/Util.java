package com.welvimex.www.utils;

public class Util {

    /**
     * Compares dotted versions number by number; a missing number counts as 0.
     *
     * @return above 0 when a is newer, 0 when equal, below 0 when b is newer
     */
    public static int compareVersion(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
