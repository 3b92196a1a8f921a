/*
 * Plain holder for per-peripheral capture and viewfinder settings returned by Module7Interface's
 * native parameter calls.
 */
package com.belnovel.mobile.ocr;

class OCRPeripheralParams {
    
    public int inputImageWidth;
    public int inputImageHeight;
    public double viewfinderTopEdgeAsPercentOfWindow;
    public double widthOfViewfinderVsScreen;
    public double widthOfViewfinderVsInputImage;
    public double viewfinderAspectRatio;
    public double flashBrightness;

}
