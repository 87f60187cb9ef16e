/*
 * Turns raw version and part-number text into display form. The three ECU extractors share one
 * decoder that splits the low 24 bits of a decimal number into dotted bytes, and the part number
 * gets an optional dash prefix.
 */
package com.cc.ccdtdiagapp.utilities.others;

/**
 * Formats the raw ECU version and part number values.
 */
public class Version {

    public static String extractVcmVersion(String raw) {
        return threeByteVersion(raw);
    }

    public static String extractMcuVersion(String raw) {
        return threeByteVersion(raw);
    }

    public static String extractBmsVersion(String raw) {
        return threeByteVersion(raw);
    }

    /**
     * raw is the decimal text of a 3-byte value [major][minor][patch], e.g. "393731" (0x060403)
     * gives "6.4.3". A non-numeric raw is returned trimmed.
     */
    private static String threeByteVersion(String raw) {
        String value = raw.trim();
        try {
            long number = Long.parseLong(value);
            // Only the low 24 bits count: "66051" (0x010203) gives "1.2.3" and "16777216" gives
            // "0.0.0". "-1" gives "255.255.255", because the shift keeps the sign bits and the
            // mask cuts each byte to 255.
            return ((number >> 16) & 0xFF) + "." + ((number >> 8) & 0xFF) + "." + (number & 0xFF);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static String VcmPartNo(String part, boolean withSeparator) {
        // true turns " AB12 " into "-AB12"; false gives "AB12".
        return (withSeparator ? "-" : "") + part.trim();
    }
}
