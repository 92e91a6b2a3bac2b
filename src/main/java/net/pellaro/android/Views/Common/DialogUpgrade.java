/*
 * Shows a full-screen upgrade prompt when a limited feature is used, naming that feature and
 * offering ways to buy the full version. The constructor only stores the activity, feature key and
 * extra text, and onCreate builds the views from them. Which purchase buttons are shown depends on
 * whether the build is the Amazon version; every button except Amazon's closes the dialog after
 * acting.
 */
package net.pellaro.android.Views.Common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;

/**
 * Custom dialog to show if the limitation is exceeded for the feature
 */
public class DialogUpgrade extends Dialog {
	/**
	 * Activity that opened the dialog
	 */
	Activity act;
	/**
	 * Feature that is limited
	 */
	String feature;
	/**
	 * Extra info related to the feature limitations
	 */
	String extra = "";
	SeekBar seekDepth;

	/**
	 * Default constructor
	 * @param Activity context
	 * @param String feature
	 * @param String extra
	 */
	public DialogUpgrade(Activity context, String feature, String extra) {
		super(context, R.style.PellaroThemeDialog);

		// The activity is kept so the PayPal result returns to it through startActivityForResult.
		this.act = context;
		this.feature = feature;
		// Must not be null, because onCreate reads its length.
		this.extra = extra;

		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws when
		// content is already added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_upgrade);

		// search name
		TextView textFeature = (TextView) findViewById(R.id.TextFeature);
		String[] features = act.getResources().getStringArray(R.array.features);
		try {
			// If getFeatureIndex throws ExceptionLoopsError, the trace is printed and the feature
			// text keeps its layout default.
			textFeature.setText(features[ModelFeatures.instance().getFeatureIndex(feature)]);
		} catch (ExceptionLoopsError e) {
			e.printStackTrace();
		}

		TextView textFeatureExtra = (TextView) findViewById(R.id.TextFeatureExtra);
		textFeatureExtra.setVisibility(View.GONE);
		// A non-empty extra replaces the upgrade title text.
		if (extra.length() > 0) {
			TextView text = (TextView) findViewById(R.id.TextUpgradeTitle);
			text.setText(extra);
			textFeatureExtra.setText(extra);
		} else {
			textFeatureExtra.setVisibility(View.GONE);
		}

		// Only "recorder" changes the layout here, by revealing the recorder image; "restrictions"
		// and any other key keep the default views.
		if (feature.equals("restrictions"))
	    {
	    }
	    else if (feature.equals("recorder"))
	    {
	    	findViewById(R.id.ImageRecorder).setVisibility(View.VISIBLE);
	    }

		// external link
		Button bUpgradePaypal = (Button) findViewById(R.id.ButtonUpgradePaypal);
		bUpgradePaypal.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Request code 3 is passed back to the activity's onActivityResult when the opened
				// page returns.
				act.startActivityForResult(Util.getOpenUrlIntent(getContext(), ModelSettings.instance().getBuyUrl()),3);
				dismiss();
			}
		});

		// link market
		Button bUpgradeMarket = (Button) findViewById(R.id.ButtonUpgradeMarket);
		bUpgradeMarket.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse("market://details?id=net.pellaro.android_full");
				intent.setData(data);
				try {
					// Without an app that handles the market: scheme this throws; the error is
					// only printed and the dialog still closes.
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				dismiss();
			}
		});

		// link amazon
		Button bUpgradeAmazon = (Button) findViewById(R.id.ButtonUpgradeAmazon);
		bUpgradeAmazon.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Always requests the "restrictions" item, whatever feature opened the dialog, and
				// leaves the dialog open.
				PurchasingManager.initiatePurchaseRequest("restrictions");
			}
		});

		// Amazon builds show only the Amazon button; other builds hide it and keep the PayPal and
		// market buttons.
		if (ModelSettings.instance().isAmazonVersion()) {
			bUpgradeMarket.setVisibility(View.GONE);
			bUpgradePaypal.setVisibility(View.GONE);
		} else {
			bUpgradeAmazon.setVisibility(View.GONE);
		}

		// continue
		Button bContinue = (Button) findViewById(R.id.ButtonContinue);
		bContinue.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();
			}
		});
	}
}
