// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit), whose detector is native
// code. The scanners it returns decode QR codes for real with ZXing (QRCodeMultiReader over a
// HybridBinarizer of the bitmap's pixels) on a background thread, and complete the Task with
// every code found, or an empty list. Formats other than QR_CODE are not detected. After close,
// process returns a failed Task. Not the real ML Kit library.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        boolean qr = options.formats == 0 || (options.formats & Barcode.FORMAT_QR_CODE) != 0;
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "barcode-scanner");
            thread.setDaemon(true);
            return thread;
        });
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    return Tasks.call(worker, () -> qr ? decode(image.getBitmapInternal())
                            : Collections.<Barcode>emptyList());
                } catch (RejectedExecutionException e) {
                    return Tasks.forException(new IllegalStateException("The scanner is closed", e));
                }
            }

            @Override
            public void close() {
                worker.shutdown();
            }
        };
    }

    private static List<Barcode> decode(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(image,
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                barcodes.add(new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // no QR code in the picture
        }
        return barcodes;
    }
}
