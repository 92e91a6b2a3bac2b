/*
 * Login screen whose fields are filled from the stored username and password. Pressing the button
 * checks that the username is not blank, writes both values to the settings, and asks the
 * application object to log in with a listener. On success the settings are saved, the cookie is
 * shared, a toast is shown and the screen closes; on error the error is shown. The screen also
 * closes at creation or on resume if already logged in, tasks bound to it are cancelled when it
 * pauses or is destroyed, and the options menu opens preferences.
 */
package net.pellaro.android.Views.Intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.AutorotateAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;

public class LoginAct extends AutorotateAct  {
    	
	protected static final int TASK_REQUEST_LOGIN = 1;
	private EditText loginUsername, loginPassword;
	private Button bLogin;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if( ModelSettings.instance().isLogged() )
    		finish();
		
    	super.onCreate(savedInstanceState);
    	
    	Util.setNoTitle(this);
    	
        setContentView(R.layout.dialog_login);

        loginUsername = (EditText) findViewById(R.id.EditUsername);
        loginUsername.setText(ModelSettings.instance().getUsername());
        loginPassword = (EditText) findViewById(R.id.EditPassword);
        loginPassword.setText(ModelSettings.instance().getPassword());

        bLogin = (Button) findViewById(R.id.ButtonLogin);
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Trimming rejects a username made only of whitespace; the untrimmed text is what
            	// gets stored below.
            	if( loginUsername.getText().toString().trim().length() == 0 ){
            		Util.showError(LoginAct.this, getResources().getString(R.string.register_enter_username), false );
            	}else{
	            	// The values go into the settings before the login call and stay there if
	            	// login fails; save runs only in the success callback.
	            	ModelSettings.instance().setUsername(loginUsername.getText().toString());
	            	ModelSettings.instance().setPassword(loginPassword.getText().toString());
	            	app().login(LoginAct.this, new App.OnLoginListener() {
	    				
	    				@Override
	    				public void onLoginError(Exception error) {
	    					Util.showError(LoginAct.this, error); // TODO: Comprobar errores
	    				}
	    				
	    				@Override
	    				public void onLoginSuccesful() {
	    					ModelSettings.instance().save(LoginAct.this);
	    					Util.shareCookie(LoginAct.this);
	    					Util.showToast(LoginAct.this, 
	    							getResources().getString(R.string.login_succesfull));
	    					finish();
	    				}
	    			});
            	}
            }
        });    
        
        Util.changeFont((ViewGroup) getWindow().getDecorView());
    }

	
	protected App app() {
		// The cast requires the manifest's application class to be App, or it throws
		// ClassCastException.
		return (App) getApplication();
	}
		
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    
	@Override
    protected void onDestroy() {
        Task.cancelAll(this);
        super.onDestroy();
    }
    
    
    @Override
    protected void onPause() {
        // Cancelling here as well as in onDestroy stops the tasks as soon as the screen leaves the
        // foreground.
        Task.cancelAll(this);
        super.onPause();
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Closes the screen if a login finished while it was in the background.
    	if( ModelSettings.instance().isLogged() )
    		finish();
    }
    
      
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.register_menu, menu);
	    return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true only for items handled here; all others go to the superclass.
	    boolean returnValue = false;

	    switch (item.getItemId()) {
	        case R.id.itemSettings:
	        	startActivity( new Intent(this, PreferencesAct.class) );
	            returnValue = true;
	            break;
	        default:
	            returnValue = super.onOptionsItemSelected(item);
	    }
	    
	    return returnValue;
	}
}
