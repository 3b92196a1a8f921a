/*
 * Adapts OCRPeripheral's static catalogue to PeripheralFactory; building by id returns the
 * catalogue instance, or null for an unknown id.
 */
package com.belnovel.mobile.ocr;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import java.util.List;

class OCRPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral buildPeripheral(int id) {
        return OCRPeripheral.getPeripheralForID(id);
    }

    @Override
    public List<? extends Peripheral> getSupportedPeripherals() {
        return OCRPeripheral.getSupportedPeripherals();
    }
    
}
