package com.dravaren.featurepack;

public final class R {
    private R() {}

    public static final class id {
        public static int webview = 2131099788;

        private id() {}
    }
    public static final class layout {
        public static int internalbrowser = 2131230723;

        private layout() {}
    }
    public static final class mipmap {
        public static int icon = 2131296256;

        private mipmap() {}
    }
    public static final class style {
        public static int InternalBrowser = 2131492870;

        private style() {}
    }
}
