package com.dravaren.featurepack.google.account;

public final class R {
    private R() {}

    public static final class string {
        public static int GOOGLE_PLAY_APP_ID = 2131427328;
        public static int default_web_client_id = 2131427355;

        private string() {}
    }
}
