package net.pellaro.android.Views.Main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Advert of another app of ours, sent by the server with the song list: its page (url) and a
 * button to get it from the store (app, its package).
 */
public class MainAdDialog extends Dialog {

	private Activity act;
	private String app;
	private String url;

	public MainAdDialog(Activity act, String app, String url) {
		super(act, R.style.PellaroThemeDialog);
		this.act = act;
		this.app = app;
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView: once the window has content, requesting a feature
		// throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_ad_dialog);

		((WebView) findViewById(R.id.webview)).loadUrl(url);
		findViewById(R.id.ButtonOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the store for app with "app_ad" as the source tag; both buttons close the
				// advert.
				Util.showMarket(act, app, "app_ad");
				dismiss();
			}
		});
		findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
