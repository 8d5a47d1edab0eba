package com.syvavio.thirdparty;

/**
 * Base64 with the platform's flags (2 = NO_WRAP).
 */
public class Base64 {

    public static byte[] encode(byte[] input, int flags) {
        // Flags are those of android.util.Base64; NO_WRAP gives output without line breaks.
        return android.util.Base64.encode(input, flags);
    }
}
