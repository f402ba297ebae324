package com.zalretro.zapis;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492892;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_mic = 2131099749;
        public static int ic_launcher_foreground = 2131099748;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class style {
        private style() {}
        public static int Theme_Zapis = 2131558670;
    }

    public static final class color {
        private color() {}
        public static int window_background = 2130968667;
        public static int ic_launcher_background = 2130968628;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131689472;
    }
}
