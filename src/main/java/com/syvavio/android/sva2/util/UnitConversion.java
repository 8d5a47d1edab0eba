/*
 * Formats a byte count with two decimals in the largest fitting unit.
 */
package com.syvavio.android.sva2.util;

import java.util.Locale;

public class UnitConversion {

    public static String computeFormattedSize(double size) {
        String[] units = {"Bytes", "KB", "MB", "GB"};
        double sizeFloat = size;
        int i = 0;
        // The strict > keeps 1024 as "1024.00 Bytes", while 1536 becomes "1.50 KB". Since i stops
        // at 3, GB is the largest unit.
        while (sizeFloat > 1024 && i < 3) {
            sizeFloat = sizeFloat / 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", sizeFloat, units[i]);
    }

}
