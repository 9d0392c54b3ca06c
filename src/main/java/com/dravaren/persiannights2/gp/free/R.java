package com.dravaren.persiannights2.gp.free;

/*
 * The resources wrapper definition.
 */

/* Wrapper class that suppresses warnings in generated files. */
@SuppressWarnings("all")
public final class R
{
    private R()
    {
        // empty
    }

    public static final class drawable
    {

        public static int splashscreen = 0x7f05002d;

        private drawable()
        {
            // empty
        }
    }

    public static final class mipmap
    {
        public static int icon = 0x7f090000;
        public static int icon_background = 0x7f090001;
        public static int icon_foreground = 0x7f090002;

        private mipmap()
        {
            // empty
        }
    }

    public static final class string
    {
        public static int app_name = 0x7f0b0005;
        public static int firebase_database_url = 0x7f0b0020;
        public static int gcm_defaultSenderId = 0x7f0b0021;
        public static int google_api_key = 0x7f0b0022;
        public static int google_app_id = 0x7f0b0023;
        public static int google_crash_reporting_api_key = 0x7f0b0024;
        public static int google_storage_bucket = 0x7f0b0027;
        public static int main_expansion_file_size = 0x7f0b002a;
        public static int main_expansion_version_code = 0x7f0b002b;
        public static int project_id = 0x7f0b0034;

        private string()
        {
            // empty
        }
    }

    public static final class style
    {
        public static int ApplicationTheme = 0x7f0c0000;
        public static int GameActivityTheme = 0x7f0c0005;

        private style()
        {
            // empty
        }
    }
}
