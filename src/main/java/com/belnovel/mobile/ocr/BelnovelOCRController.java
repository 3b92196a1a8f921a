package com.belnovel.mobile.ocr;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import java.lang.ref.WeakReference;

/**
 * BelnovelOCRFragment is injected into the Activity's View Hierarchy by
 * BelnovelOCRController.injectOCRFragment()
 */
public final class BelnovelOCRController{
	
	private static final boolean isDebug = false;
	
	private BelnovelOCRFragment mFragment = null;
	private OCRPeripheral mPeripheral;
	private int[] units;
    private static final String OCR_FRAGMENT_TAG = "ocrFragTagBelnovel";
    private WeakReference<BelnovelOCRResultListener> wResultListener = new WeakReference<BelnovelOCRResultListener>(null);

	private BelnovelOCRController(OCRPeripheral peripheral, final Unit.Glucose unit) {
        if(!PackageAccess.hasAccess(PackageAccess.Feature.OCR)) PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
		mPeripheral = peripheral;
        if(unit == null) {
            units = null;
        } else {
            // Unused result lines are marked with -1; the first line carries the glucose unit
            units = new int[Module7Interface.getMaxResultLines()];
            for(int i = 0; i < units.length; i++) units[i] = -1;
            units[0] = unit.ordinal();
        }
	}
	
	 /**
     * Get a BelnovelOCRController for a specific OCRPeripheral
     * @param peripheral
     *         id of the peripheral from {@link com.belnovel.mobile.ocr.OCRPeripheral}
     * @return
     *         BelnovelOCRController
     *
     * @see com.belnovel.mobile.ocr.OCRPeripheral
     *
     */
    public static BelnovelOCRController initWithPeripheralId(int peripheral) {
        return initWithPeripheralId(peripheral, null);
    }
    public static BelnovelOCRController initWithPeripheralId(int peripheral, final Unit.Glucose unit) {
        OCRPeripheral p = OCRPeripheral.getPeripheralForID(peripheral);

        if (p == null) {
            throw new IllegalArgumentException("Invalid OCR peripheral type");
        } else {
        	return initWithOCRPeripheral(p, unit);
        }
    }


    /**
     * Get a BelnovelOCRController for a specific OCRPeripheral
     * @param peripheral
     *         OCRPeripheral type that can be found at {@link com.belnovel.mobile.ocr.OCRPeripheral#getOCRPeripheralType()}
     * @return a BelnovelOCRController
     *
     * @see com.belnovel.mobile.ocr.OCRPeripheral#getOCRPeripheralType()
     */
    public static BelnovelOCRController initWithOCRPeripheralType(int peripheral) {
        return initWithOCRPeripheralType(peripheral, null);
    }

    public static BelnovelOCRController initWithOCRPeripheralType(int peripheral, final Unit.Glucose unit) {
        OCRPeripheral p = OCRPeripheral.getPeripheralForOCRPeripheralType(peripheral);

        if(p == null) {
            throw new IllegalArgumentException("Invalid OCR peripheral type");
        } else {
        	return initWithOCRPeripheral(p, unit);
        }
    }

    /**
     * Get a BelnovelOCRController for a specific OCRPeripheral
     * @param peripheral
     *         the OCRPeripheral to read; must not be null
     * @return a BelnovelOCRController
     *
     * @see com.belnovel.mobile.ocr.OCRPeripheral
     */
    public static BelnovelOCRController initWithOCRPeripheral(OCRPeripheral peripheral) {
          return initWithOCRPeripheral(peripheral, null);
    }


    public static BelnovelOCRController initWithOCRPeripheral(OCRPeripheral peripheral, final Unit.Glucose unit) {
        if (peripheral == null) {
            throw new NullPointerException("The OCRPeripheral passed was null");
        } else {
            return new BelnovelOCRController(peripheral, unit);
        }
    }

	/**
	 * Adds the OCR fragment to the given FragmentTransaction, in place of one
	 * restored in the container, so that its OCR logic is attached to the parent view
	 * 
	 * @param transaction
	 *            FragmentTransaction to be used to add the Fragment to the
	 *            view
	 * @param container_id
	 *            View's container ID
	 * @return FragmentTransaction with the OCR fragment added
	 */
	public FragmentTransaction injectOCRFragment(
			FragmentTransaction transaction, int container_id) {
	  	mFragment = BelnovelOCRFragmentFactory.getInstance();
	  	mFragment.setDebugMode(isDebug);
        mFragment.setPeripheral(mPeripheral, units);
        mFragment.setResultListener(OCR_RESULT_LISTENER);
        transaction.replace(container_id, mFragment, OCR_FRAGMENT_TAG);

        return transaction;
	}

    private final BelnovelOCRResultListener OCR_RESULT_LISTENER = new BelnovelOCRResultListener() {
        @Override
        public void didProcessResult(VitalSnapResult result){
            BelnovelOCRResultListener l = wResultListener.get();
            if(l != null) l.didProcessResult(result);
        }
        @Override
        public void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral){
            BelnovelOCRResultListener l = wResultListener.get();
            if(l != null) l.didCompleteReading(record, image, peripheral);
        }

    };

    public void setListener(final BelnovelOCRResultListener listener) {
        wResultListener = new WeakReference<BelnovelOCRResultListener>(listener);
    }


    /**
     * Restart OCR process
     */
    public void restartOCR(){
        mFragment.setPeripheral(mPeripheral, units);
        mFragment.restartOCR();
    }

	final Record getConvergedRecord(){
		return mFragment.getConvergedRecord();
	}

}
