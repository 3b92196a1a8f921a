/*
 * Mutable holder for two points, (x1, y1) and (x2, y2).
 */
package com.belnovel.mobile.ocr;

class CoordinatePairPOJO {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
}
