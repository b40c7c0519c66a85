package com.huawei.hms.baselegacyapi;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }
        public static int emui_color_gray_1 = 2131034163;
        public static int emui_color_gray_10 =  2131034164;
        public static int emui_color_gray_7 =  2131034165;
    }

    public static final class id {
        private id() {
        }

        public static int enable_service_text = 2131230906;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_endisable_service = 2131427356;
    }

    public static final class string {
        private string() {
        }

        public static int hms_apk_not_installed_hints = 2131689972;
        public static int hms_bindfaildlg_message = 2131689973;
        public static int hms_bindfaildlg_title = 2131689974;
        public static int hms_confirm = 2131689979;
        public static int hms_is_spoof = 2131689989;
        public static int hms_spoof_hints = 2131689992;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Translucent = 2131755173;
    }


}
