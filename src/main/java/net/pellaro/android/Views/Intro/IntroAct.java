/*
 * Welcome screen shown before sign-in, and it closes whenever settings say the user is logged in,
 * both on creation and on each resume. That way it closes after the user signs in on a screen
 * opened from it and comes back. The title puts the application label into a welcome string. Both
 * buttons open RegisterAct, and one of them also sets a registerLater flag.
 */
package net.pellaro.android.Views.Intro;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.AutorotateAct;

public class IntroAct extends AutorotateAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if( ModelSettings.instance().isLogged() ){
			// finish() only asks for the activity to close, so the setup below still runs.
			finish();
		}

		super.onCreate(savedInstanceState);
		
		Util.setNoTitle(this);
		
		setContentView(R.layout.dialog_intro);

		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		PackageManager manager = getPackageManager();
		try
		{
		    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
		    // This reads the app label's string resource id and uses it to put the app name into
		    // the welcome title.
		    int labelRes = info.applicationInfo.labelRes;	
		    textTitle.setText( getString( R.string.welcome, getString(labelRes) ) );
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    e.printStackTrace();
		}
		
		TextView buttonRegisterLater = (TextView) findViewById(R.id.ButtonRegisterLater);
		buttonRegisterLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntroAct.this, RegisterAct.class);
				// Only this button sends the boolean extra "registerLater" as true.
				intent.putExtra( "registerLater", true );
				IntroAct.this.startActivity(intent); 
			}
		});
		
		Button buttonNewAccount = (Button) findViewById(R.id.ButtonNewAccount);
		buttonNewAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntroAct.this, RegisterAct.class);
				IntroAct.this.startActivity(intent); 
			}
		});
		
		// Runs after the layout and listeners are in place so the font reaches the whole view
		// tree.
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( ModelSettings.instance().isLogged() ){
			finish();
		}
	}
}
