// Stand-in for the SafeKey utility classes: a result code with its text.
package com.ralvalor.safekeyjar.util;

public class StringResult {

    public final int code;
    public final String text;

    public StringResult(int code, String text) {
        this.code = code;
        this.text = text;
    }
}
