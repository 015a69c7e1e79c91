package jp.co.melvinor.android.mhxr;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int shape = 0x7f020001;
	}

	public static final class id {
		public static final int defaultconsoleandroid_LinearLayout = 0x7f070000;
		public static final int defaultconsoleandroid_buttonCancel = 0x7f070001;
		public static final int defaultconsoleandroid_buttonOK = 0x7f070002;
		public static final int defaultconsoleandroid_editText = 0x7f070003;
		public static final int defaultconsoleandroidphone_LinearLayout = 0x7f070004;
		public static final int defaultconsoleandroidphone_buttonCancel = 0x7f070005;
		public static final int defaultconsoleandroidphone_buttonOK = 0x7f070006;
		public static final int defaultconsoleandroidphone_editText = 0x7f070007;
		public static final int defaultconsoleandroidphonetextview_LinearLayout = 0x7f070008;
		public static final int defaultconsoleandroidphonetextview_buttonCancel = 0x7f070009;
		public static final int defaultconsoleandroidphonetextview_buttonOK = 0x7f07000a;
		public static final int defaultconsoleandroidphonetextview_editText = 0x7f07000b;
		public static final int defaultconsoleandroidtextview_LinearLayout = 0x7f07000c;
		public static final int defaultconsoleandroidtextview_buttonCancel = 0x7f07000d;
		public static final int defaultconsoleandroidtextview_buttonOK = 0x7f07000e;
		public static final int defaultconsoleandroidtextview_editText = 0x7f07000f;
		public static final int defaultlayout_LinearLayout = 0x7f070010;
		public static final int defaultlayout_buttonCancel = 0x7f070013;
		public static final int defaultlayout_buttonOK = 0x7f070012;
		public static final int defaultlayout_editText = 0x7f070011;
		public static final int webView = 0x7f070014;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f060000;
	}

	public static final class layout {
		public static final int defaultconsoleandroid = 0x7f030000;
		public static final int defaultconsoleandroidphone = 0x7f030001;
		public static final int defaultconsoleandroidphonetextview = 0x7f030002;
		public static final int defaultconsoleandroidtextview = 0x7f030003;
		public static final int defaultlayout = 0x7f030004;
		public static final int webview = 0x7f030005;
	}

	public static final class raw {
		public static final int dummy = 0x7f040000;
	}

	public static final class string {
		public static final int app_id = 0x7f050008;
		public static final int app_name = 0x7f050007;
		public static final int art_url_scheme = 0x7f050014;
		public static final int btn_Cancel = 0x7f050005;
		public static final int btn_OK = 0x7f050004;
		public static final int btn_Send = 0x7f050006;
		public static final int gamehelper_app_misconfigured = 0x7f050001;
		public static final int gamehelper_license_failed = 0x7f050002;
		public static final int gamehelper_sign_in_failed = 0x7f050000;
		public static final int gamehelper_unknown_error = 0x7f050003;
		public static final int smart_api_key = 0x7f050015;
		public static final int webViewButtonBack = 0x7f05000a;
		public static final int webViewButtonClose = 0x7f050009;
		public static final int webViewButtonHeightMinus = 0x7f050010;
		public static final int webViewButtonHeightPlus = 0x7f05000f;
		public static final int webViewButtonLeftMinus = 0x7f05000e;
		public static final int webViewButtonLeftPlus = 0x7f05000d;
		public static final int webViewButtonTopMinus = 0x7f05000c;
		public static final int webViewButtonTopPlus = 0x7f05000b;
		public static final int webViewButtonWidthMinus = 0x7f050012;
		public static final int webViewButtonWidthPlus = 0x7f050011;
		public static final int webViewTextView = 0x7f050013;
	}
}
