package com.dravaren.sparkpromo.google.store;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int GOOGLE_PLAY_APP_ID = 0x7f0b0000;
    }
}
