package com.dravaren.featurepack.google;

public final class R {
    private R() {}

    public static final class string {
        public static int GOOGLE_PLAY_APP_ID = 2131427328;

        private string() {}
    }
}
