/*
 * Builds both arrays once, when the class loads, and each entry is its own index padded to two
 * digits.
 */
package com.fenvitor.beaglepro.util;

import java.util.Locale;

/**
 * Items of the time wheels: hours "00".."23", minutes "00".."59".
 */
public class Constant {

    public static final String[] hours = numbers(24);
    public static final String[] minutes = numbers(60);

    private static String[] numbers(int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            // Locale.US keeps Western digits on every device locale; for example, 7 becomes "07".
            items[i] = String.format(Locale.US, "%02d", i);
        }
        return items;
    }
}
