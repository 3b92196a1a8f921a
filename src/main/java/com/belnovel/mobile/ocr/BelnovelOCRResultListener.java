package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

/**
 * Client callback interface for the {@link BelnovelOCRFragment}.
 * </p>
 *
 */
public interface BelnovelOCRResultListener {
    /**
     * This function is called every time the OCRFragment gets a OCR result.
     * </p>
     *
     * @param result the vitalSnapResult from this particular read
     */
    void didProcessResult(VitalSnapResult result);

    /**
     * This function is called once OCRFragment converges on a {@link com.belnovel.mobile.record.Record}.
     * </p>
     *
     * @param unwrappedRecord the converged record
     * @param displayImage    the recognizedBitmap to display after a successful read
     * @param detectedDevice  the device that was recognized after a read completed
     */
    void didCompleteReading(Record unwrappedRecord, Bitmap displayImage, OCRPeripheral detectedDevice);
}
