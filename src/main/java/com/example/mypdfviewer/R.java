package com.example.mypdfviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020056;
        public static final int left_arrow=0x7f020059;
        public static final int right_arrow=0x7f02006a;
        public static final int zoom_in=0x7f02007b;
        public static final int zoom_out=0x7f02007c;
    }
    public static final class id {
        public static final int btExit=0x7f050065;
        public static final int btOK=0x7f050066;
        public static final int etPassword=0x7f050064;
        public static final int navigation_next=0x7f050054;
        public static final int navigation_page_position_label=0x7f050052;
        public static final int navigation_previous=0x7f050053;
        public static final int pagenum_edit=0x7f050037;
        public static final int pdf_image=0x7f050049;
        public static final int username_view=0x7f050036;
        public static final int zoom_in=0x7f050051;
        public static final int zoom_out=0x7f050050;
    }
    public static final class layout {
        public static final int dialog_pagenumber=0x7f030014;
        public static final int graphics_view=0x7f03001b;
        public static final int main=0x7f030021;
        public static final int navigation_overlay=0x7f030022;
        public static final int pdf_file_password=0x7f030027;
        public static final int scroll_layout=0x7f030028;
    }
    public static final class string {
        public static final int app_name=0x7f08001c;
        public static final int hello=0x7f08001d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090003;
        public static final int AppTheme=0x7f090004;
    }
}
