package com.dravaren.spark.kernel;

public final class R {
	private R() {}

	public static final class drawable
	{
		public static int splashscreen = 0x7f05002d;

		private drawable() {}
	}

	public static final class id
	{
		public static int splashscreen = 0x7f06006a;
		public static int splashscreen_background = 0x7f06006b;
		public static int webview = 0x7f06008c;

		private id() {}
	}

	public static final class layout
	{
		public static int splashscreen = 0x7f080014;
		public static int webhost = 0x7f080016;

		private layout() {}
	}

	public static final class string
	{
		public static int app_name = 0x7f0b0005;
		public static int low_memory_warning = 0x7f0b0029;

		private string() {}
	}

	public static final class style
	{
		public static int SplashScreen = 0x7f0c000b;
		public static int WebHost = 0x7f0c0018;

		private style() {}
	}
}
