// Stand-in for the vendor's text library (com.amazon.ebook.util.text): string checks.
package com.amazon.ebook.util.text;

public final class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
