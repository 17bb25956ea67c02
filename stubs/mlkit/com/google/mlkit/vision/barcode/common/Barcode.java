// Stand-in for com.google.mlkit.vision.barcode.common.Barcode (ML Kit): one detected barcode.
// The public constructor exists only so the scanner stand-in can report what ZXing decoded.
// Not the real ML Kit library.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
