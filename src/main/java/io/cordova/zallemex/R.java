package io.cordova.zallemex;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int color_orange = 2131034164;
        public static int ic_launcher_background = 2131034234;
        public static int inner_container = 2131034235;
        public static int sabian_color = 2131034336;
        public static int splash_color = 2131034341;
        public static int title_color = 2131034350;
        public static int white = 2131034353;
    }
    public static final class drawable {
        private drawable() {}
        public static int gradient_bg = 2131165312;
        public static int ic_launcher = 2131165324;
        public static int ic_launcher_new = 2131165325;
        public static int launch_background = 2131165331;
        public static int notification_icon = 2131165359;
        public static int placeholder = 2131165368;
        public static int planetary_rounded_background = 2131165369;
        public static int playstore = 2131165370;
        public static int rounded_background = 2131165372;
    }
    public static final class id {
        private id() {}
        public static int asset_id = 2131230814;
        public static int degreeText = 2131230888;
        public static int frameLayout = 2131230939;
        public static int link1LL = 2131230990;
        public static int link2 = 2131230991;
        public static int link3 = 2131230992;
        public static int listView = 2131230994;
        public static int moonImage = 2131231032;
        public static int moonString = 2131231033;
        public static int nextLunarDate = 2131231064;
        public static int nextLunarFullTitle = 2131231065;
        public static int nextLunarImage = 2131231066;
        public static int nextMoonDate = 2131231067;
        public static int nextMoonFullTitle = 2131231068;
        public static int nextMoonImage = 2131231069;
        public static int oobString = 2131231084;
        public static int planetName = 2131231100;
        public static int planetTime = 2131231101;
        public static int planetaryText = 2131231102;
        public static int planetary_list_item_layout = 2131231103;
        public static int sabianText = 2131231130;
        public static int tvDegree = 2131231255;
        public static int tvSign = 2131231256;
        public static int tvType = 2131231257;
        public static int voidString = 2131231273;
    }
    public static final class layout {
        private layout() {}
        public static int app_widget = 2131427358;
        public static int planetary_list_items = 2131427446;
        public static int planetary_widget = 2131427447;
        public static int sabian_widget = 2131427464;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_back = 2131558401;
        public static int ic_launcher_adaptive_fore = 2131558402;
        public static int ic_launcher_background = 2131558403;
        public static int ic_launcher_foreground = 2131558404;
        public static int ic_launcher_monochrome = 2131558405;
        public static int ic_launcher_new = 2131558406;
        public static int ic_launcher_round = 2131558407;
        public static int launcher_icon = 2131558408;
    }
    public static final class raw {
        private raw() {}
        public static int dev_zallemex_org = 2131689474;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755041;
        public static int default_web_client_id = 2131755082;
        public static int gcm_defaultSenderId = 2131755092;
        public static int google_api_key = 2131755093;
        public static int google_app_id = 2131755094;
        public static int google_crash_reporting_api_key = 2131755095;
        public static int google_storage_bucket = 2131755096;
        public static int moon_phase_widget_description = 2131755117;
        public static int planetary_widget_description = 2131755176;
        public static int project_id = 2131755178;
        public static int sabian_widget_description = 2131755187;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131820777;
        public static int NormalTheme = 2131820788;
    }
    public static final class xml {
        private xml() {}
        public static int app_widget_info = 2131951616;
        public static int moon_widget_info = 2131951620;
        public static int planetary_widget_info = 2131951621;
        public static int sabian_widget_info = 2131951623;
    }
}
