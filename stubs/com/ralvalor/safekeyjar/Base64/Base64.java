// Stand-in for the SafeKey utility classes: Base64 text, handed on to java.util.Base64.
package com.ralvalor.safekeyjar.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Base64 {

    /** Option bit 8 breaks lines every 76 characters with "\n". */
    public static String encodeBytes(byte[] source, int off, int len, int options) {
        java.util.Base64.Encoder encoder = (options & 8) != 0
                ? java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII))
                : java.util.Base64.getEncoder();
        return encoder.encodeToString(Arrays.copyOfRange(source, off, off + len));
    }
}
