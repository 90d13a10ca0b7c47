package com.braronex.karpigames;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034183;
        public static int karpi_black = 2131034184;
        public static int karpi_cloud_under = 2131034185;
        public static int karpi_ink = 2131034186;
        public static int karpi_sky = 2131034187;
        public static int karpi_sky_deep = 2131034188;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int karpi_logo = 2131165304;
        public static int splash = 2131165318;
        public static int splash_icon = 2131165319;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131623997;
        public static int title_activity_main = 2131624000;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
    }
}
