/*
 * Registration screen that collects a username, password and email, plus two agreement checkboxes,
 * then registers the account through a background Task. Typing in the username field posts delayed
 * handler messages tagged with a running counter, so only the last edit in a one second pause
 * triggers a server availability check. The register button validates the form, stores the trimmed
 * values in ModelSettings and calls doRegister. With the "registerLater" intent extra, the three
 * input rows are hidden, a random password is filled in, and success refreshes the account instead
 * of saving settings. The screen closes itself whenever ModelSettings reports a logged-in user,
 * both in onCreate and in onResume.
 */
package net.pellaro.android.Views.Intro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.App.OnRefreshAccountListener;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.GoogleAccount;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Task.TaskListener;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.AutorotateAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;

/**
 * User registration
 */
public class RegisterAct extends AutorotateAct implements OnCheckedChangeListener {
	/**
	 * Ids passed to Task.getOrCreate to pick the register task and the username check task
	 * respectively.
	 */
	protected static final int TASK_REQUEST_REGISTER = 0;
	protected static final int TASK_REQUEST_CHECK_USERNAME = 1;

	private EditText registerUsername;
	private EditText registerPassword;
	private EditText registerEmail;
	private CheckBox checkTerms;
	private CheckBox checkTermsHeaphones;
	private Button bRegister;
	private ImageView imageArrow1, imageArrow2;
	private TextView textUsernameTip;
	/**
	 * Read from the intent in onCreate and checked in validation, UI setup, the dialog title, the
	 * request and the success path.
	 */
	private boolean registerLater = false;

	private int lastCheckId = 0; // counter to start check for username (delay) writing in the text view

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// If already logged in, close this screen
		if (ModelSettings.instance().isLogged()) {
			// finish only schedules the close, so the rest of onCreate still runs and builds the
			// layout.
			finish();
		}

		super.onCreate(savedInstanceState);

		Util.setNoTitle(this);
		setContentView(R.layout.dialog_register);

		registerLater = getIntent().getBooleanExtra("registerLater",
				registerLater);

		// Button "Already have account"
		TextView buttonExistingAccount = (TextView) findViewById(R.id.ButtonExistingAccount);
		// LoginAct is opened without finishing this screen; onResume closes this screen on return
		// once a login has happened.
		buttonExistingAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterAct.this, LoginAct.class);
				RegisterAct.this.startActivity(intent);
			}
		});

		textUsernameTip = (TextView) findViewById(R.id.TextUsernamedTip);

		// username
		registerUsername = (EditText) findViewById(R.id.EditRegUsername);
		registerUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The old available or taken tip no longer matches the edited text, so it is
				// cleared right away.
				textUsernameTip.setText("");

				// The message's what is the counter value before the increment, and it is
				// delivered one second later.
				usernameHandler.sendEmptyMessageDelayed(lastCheckId, 1000);
				lastCheckId++; // this value helps us to check if we used a
								// new name during the one second
			}
		});

		// password
		registerPassword = (EditText) findViewById(R.id.EditRegPassword);
		registerPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// INVISIBLE rather than GONE keeps the tip's space, so the layout does not shift
				// when focus moves.
				findViewById(R.id.TextPasswordTip).setVisibility(
						hasFocus?View.VISIBLE:View.INVISIBLE);
			}
		});

		// email
		registerEmail = (EditText) findViewById(R.id.EditRegMail);
		registerEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.TextEmailTip).setVisibility(
						hasFocus?View.VISIBLE:View.INVISIBLE);
			}
		});
		// In registerLater mode the email row is hidden, so no autofill is done.
		if (!registerLater) {
			// Autofill user email from google account
			registerEmail.setText(getGoogleAccount());
		}

		bRegister = (Button) findViewById(R.id.ButtonRegister);
		bRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Basic Form Validations
				if (!registerLater) {
					// Checks run in order and stop at the first failure. Usernames are trimmed, so
					// "  ab " becomes "ab" and fails the four character minimum. The email "@"
					// test uses the untrimmed text.
					if (registerUsername.getText().toString().trim().length() == 0) {
							Util.showError(RegisterAct.this, getResources().getString(
									R.string.register_enter_username), false);
							return;
					}
					if (registerUsername.getText().toString().trim().length() <4) {
							Util.showError(RegisterAct.this, getResources().getString(
									R.string.register_username_min), false);
							return;
					}
					if (registerEmail.getText().toString().trim().length() == 0 ||
							!registerEmail.getText().toString().contains("@")) {
							Util.showError(RegisterAct.this, getResources().getString(
									R.string.register_enter_email), false);
							return;
					}
					if (registerPassword.getText().toString().trim().length() == 0) {
							Util.showError(RegisterAct.this, getResources().getString(
									R.string.register_enter_password), false);
							return;
					}
				}

				// The terms checkboxes are required even in registerLater mode. A missing tick
				// reveals the animated arrow next to that box, and refreshUI hides it again once
				// the box is checked.
				if (!checkTerms.isChecked()) {
					Util.showError(RegisterAct.this,
							getString(R.string.register_conditions_error),
							false);
					imageArrow1.setVisibility(View.VISIBLE);
					return;
				}
				if (!checkTermsHeaphones.isChecked()) {
					Util.showError(RegisterAct.this,
							getString(R.string.register_conditions_error),
							false);
					imageArrow2.setVisibility(View.VISIBLE);
					return;
				}

				// Save all settings
				ModelSettings.instance().setUsername(
						registerUsername.getText().toString().trim());
				ModelSettings.instance().setPassword(
						registerPassword.getText().toString().trim());
				ModelSettings.instance().setEmail(
						registerEmail.getText().toString().trim());
				doRegister();
			}
		});

		// button for view the User Conditions
		Button bTerms = (Button) findViewById(R.id.ButtonTerms);
		bTerms.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// "account/terms" is appended directly to the site URL with no separator added.
				startActivity(Util.getOpenUrlIntent(RegisterAct.this, ModelSettings
						.instance().getSiteUrl()
						+ "account/terms"));
			}
		});

		// checkbox for terms and services
		checkTerms = (CheckBox) findViewById(R.id.CheckTerms);
		// Both checkboxes report to this activity's onCheckedChanged, which calls refreshUI.
		checkTerms.setOnCheckedChangeListener(this);

		// checkbox for Headphones Safe Message
		checkTermsHeaphones = (CheckBox) findViewById(R.id.CheckTermsHeadphones);
		checkTermsHeaphones.setOnCheckedChangeListener(this);

		// animated arrows for indicate to the user what check boxes need to be
		// check
		imageArrow1 = (ImageView) findViewById(R.id.ImageArrow1);
		imageArrow2 = (ImageView) findViewById(R.id.ImageArrow2);
		// Arrows start invisible. Their animation is started in onWindowFocusChanged, because an
		// AnimationDrawable cannot run before the window is shown.
		imageArrow1.setBackgroundDrawable(Util.getAnimatedArrow(this, 270));
		imageArrow2.setBackgroundDrawable(Util.getAnimatedArrow(this, 270));
		imageArrow1.setVisibility(View.INVISIBLE);
		imageArrow2.setVisibility(View.INVISIBLE);

		// Hide some objects for post-login
		if (registerLater) {
			buttonExistingAccount.setVisibility(View.GONE);
			bRegister.setText(R.string.start);
			// The cast requires the button's parent to be a FrameLayout; any other parent throws
			// ClassCastException.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bRegister.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
			bRegister.setLayoutParams(layoutParams);
			// Fills the hidden password field with a random password, which the click handler then
			// saves like a typed one.
			registerPassword.setText(Util.generateRandomPassword());
			findViewById(R.id.LinearUsername).setVisibility(View.GONE);
			findViewById(R.id.LinearPassword).setVisibility(View.GONE);
			findViewById(R.id.LinearMail).setVisibility(View.GONE);
		}

		// At this point refreshUI only hides arrows for boxes that are already checked.
		refreshUI();

		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		refreshUI();
	}

	/**
	 * Refresh interface elements
	 */
	public void refreshUI() {
		// refreshUI only ever hides arrows; they are shown only by a failed register click.
		if (checkTerms.isChecked()) {
			imageArrow1.setVisibility(View.INVISIBLE);
		}

		if (checkTermsHeaphones.isChecked()) {
			imageArrow2.setVisibility(View.INVISIBLE);
		}
	}

	protected App app() {
		return (App) getApplication();
	}

	/**
	 * Get the user email from his google account
	 * 
	 * @return the account name, or an empty string if unavailable
	 */
	private String getGoogleAccount() {
		String emailName = "";

		// When no Google account is available, the empty default is returned and the email field
		// stays blank.
		if (ModelSettings.googleAccountAvailable) {
			GoogleAccount gmailAccount = new GoogleAccount(this);
			emailName = gmailAccount.getName();
		}

		return emailName;
	}

	/**
	 * Handler used to check if the username is available
	 */
	protected Handler usernameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the message from the latest edit passes this test. Typing "abc" quickly posts
			// messages 0, 1 and 2 and leaves lastCheckId at 3, so only message 2 starts a check,
			// one second after the last keystroke.
			if (msg.what == lastCheckId - 1) {
				doValidateUsername();
			}
		}
	};

	/**
	 * Make a request to the server to check is a username is available
	 */
	public void doValidateUsername() {
		// Captured on the UI thread before the background call. It is not trimmed, unlike the
		// saved username.
		final String username = registerUsername.getText().toString();
		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				app().handleMessages(RegisterAct.this);
				if (task.failed()) {
					// An ExceptionLoopsInfo error is shown as "username taken". Any other error
					// clears the tip and shows an error, and a successful request shows
					// "available".
					if (task.getError() instanceof ExceptionLoopsInfo) {
						textUsernameTip.setTextColor(Color.RED);
						textUsernameTip.setText(getResources().getString(
								R.string.username_taken));
					} else {
						textUsernameTip.setText("");
						Util.showError(RegisterAct.this, task.getError());
					}
				} else {
					textUsernameTip.setTextColor(Color.GREEN);
					textUsernameTip.setText(getResources().getString(
							R.string.username_available));
				}
			}
		};
		Task<Boolean> checkUsernameRequest = Task.getOrCreate(this, callback,
				TASK_REQUEST_CHECK_USERNAME);
		checkUsernameRequest.run(this, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Request request = new Request(RegisterAct.this, app());
				HashMap<String, String> paramCheck = new HashMap<String, String>();
				paramCheck.put("service", "check_username");
				paramCheck.put("username", username);
				request.addParameters(paramCheck);
				request.run();
				// The callback ignores this value; success or failure is judged only by
				// task.failed().
				return new Boolean(true);
			}
		});
	}

	/**
	 * Do the user sign on
	 */
	public void doRegister() {
		ProgressDialog progressDialog = new ProgressDialog(RegisterAct.this);
		// The dialog title differs between normal sign-up and registerLater processing.
		if (!registerLater) {
			progressDialog.setTitle(getResources().getString(
					R.string.signing));
		} else {
			progressDialog.setTitle(getResources().getString(
					R.string.processing));
		}
		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				app().handleMessages(RegisterAct.this);
				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(RegisterAct.this, task.getError());
				} else {
					// On success the cookie is shared first. In registerLater mode the screen
					// closes only after the account refresh calls back; otherwise settings are
					// saved and the screen closes at once.
					Util.shareCookie(RegisterAct.this);
					if (registerLater) {
						app().refreshAccount(RegisterAct.this, new OnRefreshAccountListener() {
							@Override
							public void onRefreshAccount() {
								RegisterAct.this.finish();
							}
						});

					} else {
						ModelSettings.instance().save(RegisterAct.this);
						RegisterAct.this.finish();
					}
				}
			}
		};
		Task<Boolean> registerRequest = Task.getOrCreate(this, callback,
				TASK_REQUEST_REGISTER);
		// Attached before run so the dialog is in place when the request starts.
		registerRequest.setProgressDialog(progressDialog);
		registerRequest.run(this, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Request request = new Request(RegisterAct.this, app(), true);
				request.setWaitMoreTime();
				request.register(registerLater);
				// The request is built with the extra true argument and a longer wait, and
				// register receives registerLater.
				return new Boolean(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Task.cancelAll is called in both onPause and onDestroy, so a pending check or
		// registration is cancelled whenever the screen pauses.
		Task.cancelAll(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Task.cancelAll(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen if a login completed while it was in the background, for example in
		// LoginAct.
		if (ModelSettings.instance().isLogged()) {
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Both casts require the arrow backgrounds set in onCreate to be AnimationDrawable
		// instances; start is repeated each time focus returns.
		if (hasFocus) {
			((AnimationDrawable) imageArrow1.getBackground()).start();
			((AnimationDrawable) imageArrow2.getBackground()).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here; other items go to the superclass.
		if (item.getItemId() == R.id.itemSettings) {
			startActivity(new Intent(this, PreferencesAct.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
