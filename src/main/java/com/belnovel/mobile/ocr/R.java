package com.belnovel.mobile.ocr;

public final class R {
    public static final class color {
        public static final int ocr_viewfinder_color=0x7f050076;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060050;
        public static final int activity_vertical_margin=0x7f060051;
        public static final int ocr_result_text_bottom_spacer=0x7f0600db;
        public static final int ocr_result_text_size=0x7f0600dc;
        public static final int ocr_viewfinder_default_padding=0x7f0600dd;
        public static final int ocr_viewfinder_line_width=0x7f0600de;
    }
    public static final class drawable {
        public static final int belnovel_ocr_viewfinder=0x7f0700c3;
    }
    public static final class id {
        public static final int background_texture=0x7f080044;
        public static final int debugPreview=0x7f08007e;
        public static final int ocr_container=0x7f0800fc;
        public static final int overlay=0x7f0800fd;
        public static final int preview_bounds=0x7f08010e;
        public static final int texture=0x7f08015b;
        public static final int viewfinder=0x7f08017a;
        public static final int viewfinder_container=0x7f08017b;
    }
    public static final class layout {
        public static final int activity_ocr=0x7f0a0023;
        public static final int fragment_belnovel_ocr=0x7f0a0055;
    }
    public static final class string {
        public static final int APIErrorCodeInvalidRecordType=0x7f0c0000;
        public static final int APIErrorCodeInvalidRecords=0x7f0c0001;
        public static final int APIErrorCodeMismatchedRecordTypes=0x7f0c0002;
        public static final int APIErrorCodeMissingRecord=0x7f0c0003;
        public static final int APIErrorCodeMissingRecordID=0x7f0c0004;
        public static final int BelnovelOCROverlayContentDescription=0x7f0c0013;
        public static final int app_name=0x7f0c0035;
    }
}
