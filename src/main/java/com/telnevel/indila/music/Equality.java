/*
 * Null-safe equals: a null first argument matches only null.
 */
package com.telnevel.indila.music;

final class Equality {
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
