/*
 * Holder for a byte payload and its position, returned natively.
 */
package com.belnovel.mobile.ocr;

class OCRSteganographyInfo {
    
    int xCoordVsTopLeft;
    int yCoordVsTopLeft;
    
    byte maxByteValue;
    
    int byteCount;
    byte[] bytes;

}
