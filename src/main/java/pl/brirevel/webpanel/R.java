package pl.brirevel.webpanel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_accent = 2130968578;
        public static int app_background = 2130968579;
        public static int app_text = 2130968580;
        public static int app_text_secondary = 2130968581;
        public static int launcher_background = 2130968595;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131099675;
        public static int ic_launcher_monochrome = 2131099676;
        public static int ic_notification = 2131099677;
    }

    public static final class id {
        private id() {}
        public static int error_message = 2131165231;
        public static int error_panel = 2131165232;
        public static int page_progress = 2131165249;
        public static int retry_button = 2131165251;
        public static int web_view = 2131165278;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131296256;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class raw {
        private raw() {}
        public static int nexo_bridge_local_ca = 2131427329;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
        public static int certificate_address_mismatch = 2131492873;
        public static int certificate_date_invalid = 2131492874;
        public static int certificate_error = 2131492875;
        public static int certificate_expired = 2131492876;
        public static int certificate_invalid = 2131492877;
        public static int certificate_not_yet_valid = 2131492878;
        public static int certificate_untrusted = 2131492879;
        public static int channel_doorbell = 2131492880;
        public static int channel_doorbell_description = 2131492881;
        public static int channel_general = 2131492882;
        public static int channel_general_description = 2131492883;
        public static int channel_system = 2131492884;
        public static int channel_system_description = 2131492885;
        public static int connection_error = 2131492904;
        public static int download_blocked = 2131492905;
        public static int download_failed = 2131492906;
        public static int download_permission_denied = 2131492907;
        public static int download_started = 2131492908;
        public static int error_title = 2131492909;
        public static int gcm_defaultSenderId = 2131492911;
        public static int google_api_key = 2131492912;
        public static int google_app_id = 2131492913;
        public static int google_crash_reporting_api_key = 2131492914;
        public static int google_storage_bucket = 2131492915;
        public static int http_error = 2131492916;
        public static int no_matching_app = 2131492917;
        public static int notifications_disabled = 2131492918;
        public static int notifications_unavailable = 2131492919;
        public static int project_id = 2131492920;
        public static int qr_invalid = 2131492921;
        public static int qr_scanner_failed = 2131492922;
        public static int qr_untrusted_page = 2131492923;
        public static int retry = 2131492924;
        public static int web_app_url = 2131492926;
    }

    public static final class style {
        private style() {}
        public static int Theme_NexoWeb = 2131558405;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131689472;
        public static int network_security_config = 2131689473;
    }
}
