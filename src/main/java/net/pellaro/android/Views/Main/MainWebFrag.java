/*
 * Hosts a WebView that shows the site's pages and lets the page's JavaScript drive native features
 * through two bridge objects. One bridge controls a streaming MusicPlayerMP; the other handles
 * upgrades, photo changes, remixing, exploring and downloading songs. shouldOverrideUrlLoading
 * filters navigation: the two support mailto links open a mail chooser, mp3 links go to an
 * external app, off-site URLs go to ACTION_VIEW, and site URLs stay in the view. Player events
 * flow back into the page through callJavascript, which injects a kernel.evts.disparar call on the
 * UI thread unless a page field has reported focus. setUrl must run before loadUrl, and each
 * completed load resets the focus, facebox and cache state.
 */
package net.pellaro.android.Views.Main;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class MainWebFrag extends Fragment {

	/**
	 * Null until onCreateView runs; getUrl, loadUrl, forceReload and onBackKeyPressed check for
	 * that before using it.
	 */
	protected WebView webview;
	/**
	 * A new player is made on each onCreateView; the WebPlayHandler bridge uses it, and onStop and
	 * forceReload stop it.
	 */
	protected MusicPlayerMP player;

	private ProgressBar progress;

	/**
	 * Set by setUrl and loaded by loadUrl, which also compares it with the current URL to decide
	 * whether a forced reload is needed.
	 */
	private String originalUrl;

	/**
	 * Written by onPageStarted and read by onPageFinished, both only when debug is on, to log how
	 * long a page took.
	 */
	private long loadStartTime;

	/**
	 * Default cache mode.
	 */
	protected int defaultCache = WebSettings.LOAD_DEFAULT;

	/**
	 * True while the page's facebox overlay is open, as reported by the bridge; the back key then
	 * closes the overlay instead of navigating, and each completed page load clears it.
	 */
	protected boolean faceboxOpened = false;
	
	/**
	 * Written from the JavaScript bridge by edit_onfocus and edit_onblur and read on other
	 * threads, hence atomic; while true, callJavascript sends nothing to the page, and a completed
	 * load resets it.
	 */
	private AtomicBoolean editOnFocus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView registers the bridge and chrome client that read and
		// write it.
		editOnFocus = new AtomicBoolean(false);
	}

	/**
	 * Returns null once the fragment is detached, so callers such as the onLoadSong listener check
	 * the result.
	 */
	protected App app() {
		return getActivity() != null ? (App)getActivity().getApplication() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View mainView = inflater.inflate(R.layout.main_web, container, false);

		player = new MusicPlayerMP();

		progress = (ProgressBar)mainView.findViewById(R.id.LoadProgress);
		progress.setProgress(0);

		webview = (WebView)mainView.findViewById(R.id.webview);
		webview.setBackgroundColor(0xFFFFFFFF);

		webview.setWebViewClient(new WebViewClient() {
			
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
            	// Errors can arrive after the fragment is detached, when getActivity is null and
            	// no toast can be built.
            	if (getActivity() != null) {
                    Toast toast = Toast.makeText(getActivity(), errorCode + ": " + description, Toast.LENGTH_SHORT);
                    if (toast != null)
                    	toast.show();
            	}
            }

            public void onLoadResource (WebView view, String url) {
            	if (ModelSettings.debug)
            		Log.v("load_resource", url);
                // Once any resource from that host loads, zoom controls are on for the rest of
                // this view's life, since this class never turns them off.
                if (url.contains("www.paypal.com"))
                	webview.getSettings().setBuiltInZoomControls(true);
                
                super.onLoadResource(view, url);
            }
            
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	if (ModelSettings.debug) {
            		Log.v("LOAD STARTED", url);
            		// Recorded only in debug mode, matching its only reader in onPageFinished.
            		loadStartTime = SystemClock.elapsedRealtime();
            	}
            	super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
            	if (ModelSettings.debug) {
            		// For example, 1530 ms elapsed gives 1.53 seconds.
            		float seconds = (SystemClock.elapsedRealtime() - loadStartTime) / 1000.0f;
            		Log.v("LOAD FINISHED", Conversions.floatToString(seconds, 2) + "s");
            	}
            	super.onPageFinished(view, url);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only these two exact mailto URLs are handled here; any other mailto link falls
            	// through to the later checks.
            	boolean isInfo = url.equals("mailto:info@webhost.example");
            	boolean isSupport = url.equals("mailto:support@webhost.example");
              	boolean result;

            	// Returning true in each handled branch stops the WebView from loading the URL
            	// itself.
            	if (isInfo || isSupport) {
            		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            		emailIntent.setType("text/plain");
            		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
            				new String[]{  isInfo ? "info@webhost.example" : "support@webhost.example" }); 
            		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Question");
            		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            		result = true;
            	} else if (url.contains(".mp3")) {
            		
            		// Any URL containing ".mp3" anywhere, even in a query string, is handed to an
            		// external app instead of the page's own player.
            		Intent intent = new Intent(Intent.ACTION_VIEW);
            		Uri uri = Uri.parse(url);
            		intent.setDataAndType(uri, "audio/mp3");
            		intent.setData(uri);
            		try {
                		startActivity(Intent.createChooser(intent, "Download Mp3 file..."));
            		} catch (ActivityNotFoundException ex) {
            			ex.printStackTrace();
            		}
            		result = true;
            	} else if (!url.startsWith(ModelSettings.instance().getSiteUrl())) {
            		// Only the site's own pages open here, where they reach the app's handlers.
            		try {
            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            		} catch (ActivityNotFoundException ex) {
            			ex.printStackTrace();
            		}
            		result = true;
            	} else {
            		// Site URLs fall back to the default behavior, which leaves loading to the
            		// WebView.
            		result = super.shouldOverrideUrlLoading(view, url);
            	}

            	return result;
            }
        });
		// Page script reaches these objects by these names; their @JavascriptInterface methods run
		// on a background thread, which is why several of them post work with runOnUiThread, and
		// why renaming a method breaks the page's calls to it.
		webview.addJavascriptInterface(new WebPlayHandler(), "umc_player");
		webview.addJavascriptInterface(new GenericHandler(), "umc_handler");
		webview.getSettings().setJavaScriptEnabled(true);
		// defaultCache is also restored after each completed load, undoing the no-cache mode set
		// by forceReload.
		webview.getSettings().setCacheMode(defaultCache);
		webview.getSettings().setSaveFormData(false);
		webview.getSettings().setSavePassword(false);
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// A load counts as done at 100: a new page starts with no focused field or open
				// overlay, so both flags reset, the bar hides and the cache mode is restored.
				if (newProgress >= 100) {
					editOnFocus.set(false);
					faceboxOpened = false;
					progress.setVisibility(View.GONE);
					webview.getSettings().setCacheMode(defaultCache);
				} else {
					progress.setProgress(newProgress);
					// Shows again the bar that the last completed load hid, once a new load
					// starts.
					if (progress.getVisibility() == View.GONE) progress
					.setVisibility(View.VISIBLE);
				}
			}
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {
				return super.onCreateWindow(view, dialog, userGesture, resultMsg);
			}
		});
		webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Gives the WebView focus on touch if it lacks it; returning false still
					// passes the event on to the WebView's own handling.
					if (!v.hasFocus()) v.requestFocus();
					break;
				}
				return false;
			}
		});

		// The link bar shows only when the arguments set showLinks; otherwise it is hidden and the
		// WebView's margins are cleared.
		if (getArguments() != null && getArguments().getBoolean("showLinks")) {
			if (ModelSettings.instance().isAmazonVersion())
				((ImageView)mainView.findViewById(R.id.ImageMarket)).setImageResource(R.drawable.amazon);
			LinearLayout linearMarket = 
				(LinearLayout)mainView.findViewById(R.id.LinearMarket);
			linearMarket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentMarket = new Intent(android.content.Intent.ACTION_VIEW);
					// With no app to open the store link, the click does nothing beyond printing
					// the stack trace.
					Uri marketUri = Uri.parse(ModelSettings.instance().getMarketLink());
					intentMarket.setData(marketUri);
					try {
						MainWebFrag.this.startActivity(intentMarket);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			LinearLayout linearFeedback = (LinearLayout)mainView.findViewById(R.id.LinearFeedback);
			linearFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the forum page in this same WebView rather than in another app.
					webview.loadUrl(ModelSettings.instance().getForumUrl() + "/viewforum.php?f=8");
				}
			});
			ImageView imageTwitter = (ImageView)mainView.findViewById(R.id.ImageTwitter);
			imageTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any failure here, including no app for the link, is shown through
						// Util.showError.
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://twitter.com/exampleband"));
						startActivity(i);
					} catch (Exception ex) {
						Util.showError(getActivity(), ex);
					}
				}
			});
			ImageView imageFacebook = (ImageView)mainView.findViewById(R.id.ImageFacebook);
			imageFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampleband"));
						startActivity(i);
					} catch (Exception ex) {
						Util.showError(getActivity(), ex);
					}
				}
			});
		} else {
			((LinearLayout)mainView.findViewById(R.id.LinearLinks)).setVisibility(View.GONE);
			// The cast requires the WebView's parent in main_web to be a RelativeLayout;
			// setLayoutParams applies the cleared margins.
			RelativeLayout.LayoutParams layoutParams = 
				(RelativeLayout.LayoutParams)webview.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			webview.setLayoutParams(layoutParams);
		}
		
		return mainView;
	}

	/**
	 * Only stores the URL; nothing loads until loadUrl is called.
	 */
	public void setUrl(String url) {
		originalUrl = url;
	}

	public String getUrl() {
		return (webview != null) ? webview.getUrl() : null;
	}

	/**
	 * Loads originalUrl when the view shows nothing yet; with forceReload it also loads it after
	 * the view has moved to another page, but not when already on originalUrl. Nothing happens
	 * before setUrl or onCreateView.
	 */
	public void loadUrl(boolean forceReload) {
		if (originalUrl != null && webview != null)
			if (webview.getUrl() == null || (forceReload && !webview.getUrl().equals(originalUrl)))
				webview.loadUrl(originalUrl);
	}

	/**
	 * Opens the page now shown in another app through ACTION_VIEW, with the in-app marker removed
	 * and extra appended as a query parameter.
	 */
	public void openInExternalBrowser(String extra) {
		try {
			String url = webview.getUrl();
			if (url != null && url.length() != 0) {
				// Removes each "umc=1" but keeps its separators, so "page?umc=1&x=2" becomes
				// "page?&x=2".
				url = url.replace("umc=1", "");

				// With extra "change_photo=1", "page?a=1" becomes "page?a=1&change_photo=1" and
				// "page" becomes "page?change_photo=1"; a null extra throws and is reported by the
				// catch below.
				if (extra.length() > 0) {
					if (url.contains("?")) url += "&" + extra;
					else url += "?" + extra;
				}

				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		} catch (NullPointerException nullPointerException) {
			Util.showError(getActivity(), nullPointerException);
		} catch (Exception exception) {
			Util.showError(getActivity(), exception);
		}
	}

	/**
	 * Stops playback and reloads without the cache; onProgressChanged restores the default cache
	 * mode when the load completes.
	 */
	public void forceReload() {
		if (webview == null) return;
		if (player != null) player.stop();
		if (webview.getUrl() != null) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.reload();
		}
	}

	/**
	 * Call javascript using javascript:kernel.evts.disparar.
	 * @param method Method to dispatch
	 * @param params Event data
	 */
	private void callJavascript(String method, String params) {
		// Events are dropped, not queued, while detached or while a page field has focus.
		if (getActivity() == null || editOnFocus.get()) return;
		// params is inserted raw between braces, so callers pass "key: value" text;
		// ("core.isPaused", "") gives javascript:kernel.evts.disparar('core.isPaused', {});
		final String js = "javascript:kernel.evts.disparar('" + 
		method + "', {" + params + "});";

		if (ModelSettings.debug) Log.v("MainWebFrag", "Calling  " + js);
		
		// Callers include bridge methods running off the UI thread, while WebView.loadUrl must run
		// on it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl(js);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops playback whenever the fragment stops.
		if (player != null) player.stop();
	}

	/**
	 * Returns true when the key was used: an open facebox is closed first, then history goes back;
	 * false leaves the key to the activity.
	 */
	public boolean onBackKeyPressed() {
		if (webview == null) return false;
		else {
			if (ModelSettings.debug) 
				Log.v("MainWebFrag", "Back button pressed. Can go back: " + Boolean.toString(webview.canGoBack()));
			if (faceboxOpened)
				webview.loadUrl("javascript: $.facebox.close()");
			else if (webview.canGoBack())
				webview.goBack();
			else 
				return false;
			return true;
		}
	}
	
	private void downloadMp3(final String url, final String name, 
			final String author) throws ExceptionLoopsInfo {
		
		// Any existing file with the same encoded name is deleted first, so a new download of the
		// song replaces the earlier one.
		final File file = new File(Util.getPath(getActivity()) + "/saved/" + Util.encodeFilename(name) + ".mp3");
		
		file.mkdirs();
		if (file.exists()) file.delete();
		
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getResources().getString(R.string.processing));

		// Reports a failure through Util.showError, or shows the saved path in a long toast.
		Task.TaskListener<Uri> callback = new Task.TaskListener<Uri>() {
			@Override
			public void onTaskFinished(Task<Uri> task) {
				if (task.failed()) {
					Util.showError(getActivity(), task.getError());
				} else {
					Util.showLongToast(getActivity(), 
							getResources().getString(R.string.saved_as) + "\n"
							+ file.getAbsolutePath());
				}
			}
		};

		@SuppressWarnings("unchecked")
		Task<Uri> taskRequest = Task.getOrCreate(getActivity(), callback, 19);
		taskRequest.setProgressDialog(dialog, 0);
		// The Callable downloads url into file, then passes it to Util.addToMedia with the name
		// and author and returns the resulting Uri as the task result.
		taskRequest.run(getActivity(), new Callable<Uri>() {
			@Override
			public Uri call() throws Exception {
				FileRequest req = new FileRequest(getActivity(), url);
				req.run();
				req.getContentAsFile(file);
				return Util.addToMedia(getActivity(), file, name, author, 0, 0);
			}
		});
	}

	public class GenericHandler {
		
		@JavascriptInterface
	    public void show_upgrade() {
			ModelFeatures.showUpgrade(getActivity(), "restrictions", getString(R.string.buy_full));
		}
		
		@JavascriptInterface
		public void change_photo() {
			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openInExternalBrowser("change_photo=1");
				}
			});
		}
		
		@JavascriptInterface
		public void showMarket(String appName) {
			Util.showMarket(getActivity(), appName, "webview");
		}
		
		/**
		 * Only these two bridge calls and a completed page load change faceboxOpened.
		 */
		@JavascriptInterface
		public void facebox_opened() {
			faceboxOpened = true;
		}
		
		@JavascriptInterface
		public void facebox_closed() {
			faceboxOpened = false;
		}
		
		@JavascriptInterface
		public void song_remix(final String idSong) {
			if (ModelSettings.debug)
				Log.v("umc_handler", "Remix " + idSong);
			// Remixing needs MainAct's cloneBank; idSong is parsed as a long, so "42" becomes 42.
			if (getActivity() instanceof MainAct) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainAct)getActivity()).cloneBank(Long.parseLong(idSong), 0);
					}
				});
			} else {
				Util.showError(getActivity(), R.string.remix_not_available);
			}
		}
		
		@JavascriptInterface
		public void song_explore(final String songId) {
			if (ModelSettings.debug)
				Log.v("umc_handler", "Explore " + songId);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ModelBankSong song = 
						app().modelContainer().createNewSong(false, getActivity());
					song.id = Long.parseLong(songId);

					// Get requested device, if any, and only explore song with such device. 
					int unitType = 0;
					
					// The launching intent's unitType decides the explore mode: a nonzero value
					// limits exploring to that device, while zero or no extras uses
					// setExploreOnlyMode(0) inside MainAct and the no-argument form elsewhere.
					if (getActivity().getIntent() != null && 
							getActivity().getIntent().getExtras() != null) {
						unitType = getActivity().getIntent().getExtras().getInt("unitType", 0);
						if (ModelSettings.debug)
							Log.v("MainWebFrag", "Requested import device. UnitType: " + unitType);
						song.setExploreOnlyMode(unitType);
					} 
					if (unitType == 0) {
						if (getActivity() instanceof MainAct) 
							song.setExploreOnlyMode(unitType);
						else 
							song.setExploreOnlyMode();
					}

					// Stored before loadSong runs; the listener then starts the activity from
					// app().getIntent(0) with a result expected under ACT_IMPORT_EXPLORE.
					app().modelContainer().setExploreSong(song);

					App.OnLoadSongListener listener = new App.OnLoadSongListener() {
						@Override
						public void onLoadSong() {
							if (app() != null) {
								Intent intent = app().getIntent(0);
								getActivity().startActivityForResult(intent, App.ACT_IMPORT_EXPLORE);
							}
						}
					};
					
					app().loadSong(getActivity(), listener);
				}
			});
		}
		
		@JavascriptInterface
		public void download_song(String url, String name, 
				String bandAuthor, String personAuthor) {
			if (ModelSettings.debug)
				Log.v("umc_handler", "Downloading Song " + url);
			
			// Joins the credits with ", ": "A" and "B" give "A, B", while an empty band gives just
			// "B".
			String authors = bandAuthor;
			if (personAuthor.length() > 0) {
				if (authors.length() > 0) authors += ", ";
				authors += personAuthor;
			}
			
			try {
				downloadMp3(url, name, authors);
			} catch (ExceptionLoopsInfo exception) {
				Util.showError(getActivity(), exception);
			}
		}
		
		@JavascriptInterface
		public void edit_onfocus() {
			if (ModelSettings.debug)
				Log.v("umc_handler", "OnFocus ON");
			// Blocks callJavascript until edit_onblur or a completed page load clears the flag.
			editOnFocus.set(true);
		}
		
		@JavascriptInterface
		public void edit_onblur() {
			if (ModelSettings.debug)
				Log.v("umc_handler", "OnFocus OFF");
			editOnFocus.set(false);
		}
	}

	/**
	 * Each control forwards to the shared player; pause and resume confirm the new state to the
	 * page through callJavascript.
	 */
	public class WebPlayHandler {
		@JavascriptInterface
		public void play(String mp3, String duration) {
			if (ModelSettings.debug) 
				Log.v("umc_player", "Play called : " + mp3 + ". Duration: " + duration);
			
			// Without a duration nothing plays; duration is seconds as text, so "12.5" sets 12500
			// ms.
			if (duration == null || duration.length() == 0) return;

			final float sec = Float.parseFloat(duration);
			player.setDuration((int)(sec * 1000));
			
			// Listeners are replaced on every play call, so only the latest track reports; each
			// progress event sends position and duration.
			player.setOnPlayerProgressListener(new MusicPlayer.OnPlayerProgressListener() {
				@Override
				public void onPlayerProgressChange(float progress) {
					callJavascript("core.progressPosition", "position: " + player.getCurrentPosition() + 
							", duration: " + player.getDuration());
					if (ModelSettings.debug) 
						Log.v("umc_player", "Progress : " + progress);
				}
				@Override public int getProgressPoints() { return 0; }
			});
			
			player.setOnPlayerStopListener(new MusicPlayer.OnPlayerStopListener() {
				@Override
				public void onPlayerStop() {
					if (ModelSettings.debug) 
						Log.v("umc_player", "Stopped");
					callJavascript("core.isStopped", "");
				}
			});
			
			try {
				// Any current track is stopped before the new one starts; exceptions are only
				// printed, so the page gets no event for them.
				if (player.isPlaying()) player.stop();
				player.play(mp3, new MusicPlayerMP.OnPlayerStreamingListener() {
					@Override
					public void startPlaying() {
						if (ModelSettings.debug) 
							Log.v("umc_player", "Start playing");
						callJavascript("core.isPlaying", "");
					}
					@Override
					public void onBufferingUpdate(int percent) {
						if (ModelSettings.debug) 
							Log.v("umc_player", "Buffering " + percent + "%");
						// Buffering below 100 is sent as a fraction, so 40 becomes position: 0.4;
						// at 100 the page gets soundLoaded with the duration.
						if (percent >= 100) {
							callJavascript("core.soundLoaded", "duration: " + player.getDuration());
						} else {
							callJavascript("core.progressLoading", "position: " + percent / 100.0f);
						}
					}
					
					@Override
					public void onError() {
						if (ModelSettings.debug) 
							Log.v("umc_player", "onError!");
						callJavascript("core.isStopped", "");
					}
				});
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		/**
		 * Pause music player.
		 */
		@JavascriptInterface
		public void pause() {
			if (ModelSettings.debug) 
				Log.v("umc_player", "Pause called");
			player.pause();
			callJavascript("core.isPaused", "");
		}

		/**
		 * Resume music player.
		 */
		@JavascriptInterface
		public void resume() {
			if (ModelSettings.debug)  
				Log.v("umc_player", "Resume called");
			player.resume();
			callJavascript("core.isPlaying", "");
		}

		/**
		 * Stop music player.
		 */
		@JavascriptInterface
		public void stop() {
			if (ModelSettings.debug) 
				Log.v("umc_player", "Stop called");
			// Sends no event itself; the stop listener set in play sends core.isStopped if the
			// player calls it.
			player.stop();
		}

		@JavascriptInterface
		public void seek(float to) {
			if (ModelSettings.debug) 
				Log.v("umc_player", "Seek to " + to);
			player.seek(to);
		}
		
		@JavascriptInterface
		public void seek_volume(float to) {
			if (ModelSettings.debug) 
				Log.v("umc_player", "Change volume to " + to);
			// The page sends volume as a percentage, so 50 becomes 0.5.
			player.setVolume(to / 100f);
		}
	}
}
