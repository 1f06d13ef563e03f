/*
 * Supplies date-time, currency and integer formatters, each created fresh from the JVM default
 * locale on every call rather than shared.
 */
package com.renrotor.barometer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Class to centralize locale utility functions.
 *
 */
public class Locale {
    public static java.text.DateFormat getDateTimeFormatter() {
        return DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT);
    }

    public static NumberFormat getCurrencyFormatter() {
        java.util.Locale loc = java.util.Locale.getDefault();

        NumberFormat formatter;

        // Spanish (Spain) gets an explicit pattern with the symbol after the amount.
        if (loc.toString().equals("es_ES")) {
            // Only an exact "es_ES" match gets this pattern: grouped thousands, exactly two
            // decimals, then a non-breaking space and the locale's currency sign, so 1234.5 prints
            // as "1.234,50 €".
            formatter = new DecimalFormat("#,##0.00\u00A0\u00A4");
        } else {
            formatter = NumberFormat.getCurrencyInstance();
        }

        return formatter;
    }

    public static NumberFormat getIntegerFormatter() {
        return NumberFormat.getIntegerInstance();
    }
}
