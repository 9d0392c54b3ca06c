package com.dravaren.downloader;

public final class R {
    private R() {}

    public static final class attr {
        public static int force_lines = 2130771984;

        private attr() {}
    }
    public static final class drawable {
        public static int button = 2131034112;
        public static int button_disabled = 2131034113;
        public static int button_focused = 2131034114;
        public static int button_normal = 2131034115;
        public static int button_pressed = 2131034116;
        public static int custom_error_progress_bar_horizontal = 2131034136;
        public static int custom_pause_progress_bar_horizontal = 2131034137;
        public static int custom_progress_bar_horizontal = 2131034138;
        public static int notify_panel_notification_icon_bg = 2131034155;
        public static int splash_am = 2131034156;

        private drawable() {}
    }
    public static final class id {
        public static int appIcon = 2131099690;
        public static int cancel_download_button = 2131099701;
        public static int description = 2131099709;
        public static int error_progress_bar = 2131099713;
        public static int logo = 2131099727;
        public static int notificationLayout = 2131099731;
        public static int pause_cancel_buttons = 2131099735;
        public static int pause_download_button = 2131099736;
        public static int pause_progress_bar = 2131099737;
        public static int progress_bar = 2131099738;
        public static int progress_bar_frame = 2131099739;
        public static int progress_bar_left_spacing = 2131099740;
        public static int progress_bar_right_spacing = 2131099741;
        public static int progress_bar_row = 2131099742;
        public static int progress_bar_row_bottom_spacing = 2131099743;
        public static int progress_bar_row_middle_spacing = 2131099744;
        public static int progress_bar_row_top_spacing = 2131099745;
        public static int progress_text = 2131099746;
        public static int progress_time_remaining = 2131099747;
        public static int retry_buttons = 2131099748;
        public static int retry_download_button = 2131099749;
        public static int root = 2131099753;
        public static int status_group = 2131099759;
        public static int status_text = 2131099760;
        public static int status_text_bottom_spacing = 2131099761;
        public static int status_text_row = 2131099762;
        public static int status_text_row_left_spacing = 2131099763;
        public static int status_text_row_right_spacing = 2131099764;
        public static int status_text_top_spacing = 2131099765;
        public static int time_remaining = 2131099782;
        public static int title = 2131099783;

        private id() {}
    }
    public static final class layout {
        public static int main = 2131230724;
        public static int status_bar_ongoing_event_progress_bar = 2131230741;

        private layout() {}
    }
    public static final class string {
        public static int allow = 2131427329;
        public static int application_error = 2131427334;
        public static int checking_license = 2131427335;
        public static int dont_allow = 2131427356;
        public static int google_licensing_salt = 2131427365;
        public static int google_licensing_store_key = 2131427366;
        public static int kilobytes_per_second = 2131427368;
        public static int main_expansion_file_size = 2131427370;
        public static int main_expansion_version_code = 2131427371;
        public static int notification_additional_data = 2131427372;
        public static int notification_download_complete = 2131427373;
        public static int notification_download_failed = 2131427374;
        public static int notification_time_remaining = 2131427375;
        public static int patch_expansion_file_size = 2131427376;
        public static int patch_expansion_version_code = 2131427377;
        public static int permission_retry_rationale = 2131427378;
        public static int permission_settings_rationale = 2131427379;
        public static int quit_button = 2131427381;
        public static int restore_access_button = 2131427382;
        public static int retry_button = 2131427383;
        public static int state_completed = 2131427384;
        public static int state_connecting = 2131427385;
        public static int state_downloading = 2131427386;
        public static int state_failed = 2131427387;
        public static int state_failed_cancelled = 2131427388;
        public static int state_failed_fetching_url = 2131427389;
        public static int state_failed_sdcard_full = 2131427390;
        public static int state_failed_unlicensed = 2131427391;
        public static int state_fetching_url = 2131427392;
        public static int state_idle = 2131427393;
        public static int state_paused_by_request = 2131427394;
        public static int state_paused_network_setup_failure = 2131427395;
        public static int state_paused_network_unavailable = 2131427396;
        public static int state_paused_roaming = 2131427397;
        public static int state_paused_sdcard_unavailable = 2131427398;
        public static int state_paused_wifi_disabled = 2131427399;
        public static int state_paused_wifi_unavailable = 2131427400;
        public static int state_unknown = 2131427401;
        public static int text_button_cancel = 2131427403;
        public static int text_button_pause = 2131427404;
        public static int text_button_resume = 2131427405;
        public static int text_button_resume_cellular = 2131427406;
        public static int text_button_retry = 2131427407;
        public static int text_button_settings = 2131427408;
        public static int text_button_wifi_settings = 2131427409;
        public static int text_paused_cellular = 2131427410;
        public static int text_paused_cellular_2 = 2131427411;
        public static int time_remaining = 2131427412;
        public static int unlicensed_dialog_body = 2131427413;
        public static int unlicensed_dialog_retry_body = 2131427414;
        public static int unlicensed_dialog_title = 2131427415;

        private string() {}
    }
    public static final class style {
        public static int ButtonBackground = 2131492865;
        public static int CustomErrorProgressBar = 2131492866;
        public static int CustomPauseProgressBar = 2131492867;
        public static int CustomProgressBar = 2131492868;
        public static int GameActivityTheme = 2131492869;
        public static int NotificationText = 2131492871;
        public static int NotificationTextSecondary = 2131492872;
        public static int NotificationTextShadow = 2131492873;
        public static int NotificationTitle = 2131492874;
        public static int general = 2131492892;

        private style() {}
    }
    public static final class styleable {
        public static int[] AutoResizeTextView = {
            2130771984
        };
        public static int AutoResizeTextView_force_lines = 0;

        private styleable() {}
    }
}
