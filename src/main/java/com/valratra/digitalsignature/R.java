package com.valratra.digitalsignature;

/**
 * Wrapper class for the resources
 * <p>
 * An R class is a generated wrapper class that contains static subclasses for all types of resources of your project.
 */
public final class R {
    private R() {
    } // not for instantiation..

    public static final class color {
        private color() {
        } // not for instantiation..

        public static final int app_color = 2131034141;
        public static final int black = 2131034146;
        public static final int purple_200 = 2131034737;
        public static final int purple_500 = 2131034738;
        public static final int purple_700 = 2131034739;
        public static final int teal_200 = 2131034752;
        public static final int teal_700 = 2131034753;
        public static final int transparent_black = 2131034756;
        public static final int white = 2131034757;
    }

    public static final class dimen {
        private dimen() {
        } // not for instantiation..

        public static final int margin_10 = 2131100099;
        public static final int margin_12 = 2131100100;
        public static final int margin_16 = 2131100101;
        public static final int margin_24 = 2131100102;
        public static final int size_24 = 2131100350;
    }

    public static final class drawable {
        private drawable() {
        } // not for instantiation..

        public static final int bg_buttons = 2131165306;
        public static final int digital_sign = 2131165320;
        public static final int ic_baseline_pause_24 = 2131165322;
        public static final int ic_baseline_play_arrow_24 = 2131165323;
        public static final int ic_launcher_background = 2131165327;
        public static final int ic_launcher_foreground = 2131165328;
        public static final int rounded_bg = 2131165408;
    }

    public static final class id {
        private id() {
        } // not for instantiation..

        public static final int btn_continue = 2131230818;
        public static final int cancelBtn = 2131230822;
        public static final int ed_location = 2131230892;
        public static final int grantBtn = 2131230923;
        public static final int progress_bar = 2131231060;
        public static final int relative_layout = 2131231066;
        public static final int textRequest = 2131231166;
        public static final int textStoragePermision = 2131231170;
        public static final int txt_banner = 2131231197;
        public static final int video_view = 2131231204;
        public static final int view = 2131231205;
    }

    public static final class layout {
        private layout() {
        } // not for instantiation..

        public static final int activity_main = 2131427356;
        public static final int activity_splash = 2131427357;
        public static final int custom_permission_dialog = 2131427359;
        public static final int layout_dialog_location = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {
        } // not for instantiation..

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        } // not for instantiation..

        public static final int app_name = 2131755036;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131755048;
        public static final int default_web_client_id = 2131755050;
        public static final int gcm_defaultSenderId = 2131755056;
        public static final int google_api_key = 2131755057;
        public static final int google_app_id = 2131755058;
        public static final int google_crash_reporting_api_key = 2131755059;
        public static final int google_storage_bucket = 2131755060;
        public static final int project_id = 2131755164;
        public static final int text_permission = 2131755172;
    }

    public static final class style {
        private style() {
        } // not for instantiation..

        public static final int Theme_DigitalSignature = 2131821080;
    }

    public static final class xml {
        private xml() {
        } // not for instantiation..

        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
    }
}
