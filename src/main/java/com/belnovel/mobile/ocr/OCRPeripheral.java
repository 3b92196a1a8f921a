/*
 * Describes one OCR-read peripheral and keeps the static catalogue of them. The catalogue is
 * parsed from the json/ocrdevices.json asset when BelnovelMobile reports initialisation, or on
 * first lookup while it is still null; disabled entries are dropped and an OCRPeripheralBuilder is
 * registered with PeripheralFactory. Lookups by id, OCR type or PeripheralType scan a copy of that
 * list after the access check. Deserialised instances refill their OCR fields from the catalogue
 * entry with the same id.
 */
package com.belnovel.mobile.ocr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.util.GsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;

/**
 * 表示OCR peripheral的POJO
 *
 */
public class OCRPeripheral extends Peripheral {
    
    /**
     * PNG文件后缀
     */
    private static final String PNG_FILE_SUFFIX = ".png";
    
    /**
     * 图片文件夹路径
     */
    private static final String OCR_PERIPHERAL_IMAGE_ASSET_FOLDER = "images/Overlays.xcassets/";
    
    /**
     * OCR外设图片子目录后缀
     */
    private static final String OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX = ".imageset/";

    /**
     * OCR device types
     */
    @SerializedName(value = "OCRPeripheralType")
    @Expose
    private int ocrPeripheralType;
    
    /**
     * 识别结果与记录属性的映射
     */
    @SerializedName(value = "ResultRecordPropMapping")
    @Expose
    private String[] resultMap;
    
    /**
     * 取景框图片名称
     */
    @SerializedName(value = "OverlayName")
    @Expose
    private String overlayImageName;
    
    /**
     * overlay scale
     * 取景框放缩比例
     */
    @SerializedName(value = "ScaleFactor")
    @Expose
    private float overlayScaleFactor;
    
    /**
     * 保存所有支持的OCR类设备
     */
    private static transient List<OCRPeripheral> peripherals;
    
    /**
     * 返回OCR类设备列表
     * @return 返回所有支持的OCR类设备
     */
    public static List<OCRPeripheral> getSupportedPeripherals() {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        // The lazy load covers lookups made before the init listener has fired.
        if (peripherals == null)
            loadPeripherals();
        // A copy is returned, so callers cannot change the shared list.
        return new ArrayList<OCRPeripheral>(peripherals);
    }
    
    /**
     * vm初始化监听对象
     */
    private static BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener() {
        @Override
        public void onInitialized()
        {
            loadPeripherals();
        }
    };
    
    static
    {
        //所有完成后加载peripheral列表
        {
            // Registered when the class is initialised, so the catalogue is rebuilt on each
            // onInitialized callback.
            BelnovelMobile.getInstance().addListener(initListener);
        }
    }
    
    /**
     * 根据assets下的ocrdevices.json文件加载所有OCR类设备
     */
    private static void loadPeripherals() {
        try {
            // Assigned before the asset is read: if parsing throws, the list stays empty rather
            // than null, so later lookups find nothing instead of retrying the load.
            peripherals = new ArrayList<OCRPeripheral>();
            //从ocrdevices.json文件中读取所有OCR类设备，并进行保存
            final InputStream is = BelnovelMobile.getApplicationContext().getAssets().open("json/ocrdevices.json");
            final JsonReader reader = GsonProvider.getGson().newJsonReader(new InputStreamReader(is));
            final OCRPeripheral[] list;
            try {
                // The asset must hold a JSON array of peripheral objects.
                list = GsonProvider.getGson().fromJson(reader, OCRPeripheral[].class);
            } finally {
                reader.close();
            }
            for (OCRPeripheral p : list) {
                if (!p.isDisabled())
                    peripherals.add(p);
            }
            //向PeripheralFactory添加OCRPeripheralBuilder实现builder函数
            PeripheralFactory.addPeripheralBuilder(ConnectionType.OCR.getName(), new OCRPeripheralBuilder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 若id非法返回null */
    public static OCRPeripheral getPeripheralForID(final int id) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        // Returns the first match; duplicate ids in the asset resolve to the earliest entry.
        for (OCRPeripheral p : getSupportedPeripherals())
            if (p.getPeripheralID() == id)
                return p;
        return null;
    }

    /**
     * 根据外设的类型获取外设
     * @param ocrPeripheralType 外设类型
     * @return 返回外设类型对应的外设，若无则返回null
     */
    public static OCRPeripheral getPeripheralForOCRPeripheralType(final int ocrPeripheralType) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        // The first matching entry wins when several share a type.
        for (OCRPeripheral p : getSupportedPeripherals())
            if (p.getOcrPeripheralType() == ocrPeripheralType)
                return p;
        return null;
    }

    /** 返回同PeripheralType类型的OCR类型外设列表 */
    public static List<OCRPeripheral> getPeripheralsForType(PeripheralType type) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
        // Works on the copy from getSupportedPeripherals and returns a new list, empty when
        // nothing matches.
        final List<OCRPeripheral> list = getSupportedPeripherals();
        final List<OCRPeripheral> ret = new ArrayList<OCRPeripheral>();
        for (OCRPeripheral p : list)
            if (p.getType() == type)
                ret.add(p);
        return ret;
    }

    public OCRPeripheral() {
        super(ConnectionType.OCR);
    }
    
    /** Used for serialization  */
    @Override
    protected void copy(Peripheral p) {
        // The cast throws ClassCastException if p is not an OCRPeripheral; resultMap ends up
        // sharing p's array.
        super.copy(p);
        OCRPeripheral dp = (OCRPeripheral)p;
        ocrPeripheralType = dp.ocrPeripheralType;
        resultMap = dp.resultMap;
        overlayImageName = dp.overlayImageName;
        overlayScaleFactor  = dp.overlayScaleFactor;
    }
    
    /**
     * Used for serialization
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        // Only the base fields come from the stream; the OCR fields are taken from the catalogue
        // entry with the same id, so the catalogue must contain that id.
        copy(getPeripheralForID(getPeripheralID()));
    }
    
    @Override
    public boolean equals(final Object o) {
        // Equality otherwise follows the base class; this only adds that o must be an
        // OCRPeripheral.
        return super.equals(o) && (o instanceof OCRPeripheral);
    }

    /** 返回OCR外设类型 */
    public int getOcrPeripheralType() {
        return ocrPeripheralType;
    }
    
    /** 返回识别结果与记录属性的映射数组 **/
    public String[] getRecordMap() {
        return resultMap;
    }

    /**  overlay image name */
    protected String getOverlayImageName() {
        return overlayImageName;
    }

    /** overlay scale factor */
    public float getOverlayScaleFactor() {
        return overlayScaleFactor;
    }
    
    /** 返回overlay的路径 */
    public String getOverlayImagePath() {
        String peripheralSubfolder = this.getOverlayImageName()
                + PNG_FILE_SUFFIX;

        // For an overlay name N the path is images/Overlays.xcassets/N.imageset/N.png.
        return OCR_PERIPHERAL_IMAGE_ASSET_FOLDER
                + this.getOverlayImageName()
                + OCR_PERIPHERAL_IMAGE_PERIPHERAL_SUBFOLDER_SUFFIX
                + peripheralSubfolder;
    }

}
