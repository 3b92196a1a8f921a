/*
 * Picks which OCR fragment subclass to create from the device's API level and model. API 21 and up
 * gets the new-camera fragment, or a separate variant when the device is a listed Samsung model;
 * older API levels get the old-camera fragment.
 */
package com.belnovel.mobile.ocr;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

class BelnovelOCRFragmentFactory {

    private static final String SAMSUNG_MANUFACTURER_SNIP = "Samsung";
    private static List<String> mModelsForS5;

    private static void populateS5Models() {
        // The list is built on the first call only; later calls reuse it.
        if (mModelsForS5 == null) {
            mModelsForS5 = new ArrayList<String>();
            mModelsForS5.add("SM-G900");
            mModelsForS5.add("SM-9008");
            mModelsForS5.add("SCL23");
            mModelsForS5.add("SC-04F");
        }
    }

    private static boolean isSamsungGalaxyS5() {
        // Both sides are lowercased, so manufacturer matching ignores case.
        if (Build.MANUFACTURER.toLowerCase().contains(SAMSUNG_MANUFACTURER_SNIP.toLowerCase())) {
            populateS5Models();
            for (int i = 0; i < mModelsForS5.size(); i ++) {
                // Substring match, so a model such as "SM-G900F" matches the "SM-G900" entry.
                if (Build.MODEL.contains(mModelsForS5.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * picks the fragment implementation for this device's camera API
     * @return instance of fragment
     */
    public static BelnovelOCRFragment getInstance() {

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (isSamsungGalaxyS5())  {
                return new BelnovelOCRFragmentNewCameraFocusChallenged();
            }
            return new BelnovelOCRFragmentNewCamera();
        }
        else  {
            return new BelnovelOCRFragmentOldCamera();
        }
    }
}
