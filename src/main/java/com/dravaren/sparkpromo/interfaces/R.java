package com.dravaren.sparkpromo.interfaces;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int icon = 0x7f090000;
        public static int notif_icon = 0x7f090003;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0005;
    }
}
