/*
 * Drives the editor page of the main screen: it lists the songs held by the app's model container,
 * pages in more songs as the user scrolls, and lets the user create, open, clone, delete or leave
 * songs, change their collaboration status and review invitations. onCreateView binds every widget
 * and listener, and updateList, updateStatus and updateImageProfile later redraw those widgets
 * from the model, so they need the view to exist first. Network work goes through
 * Task.getOrCreate, with a Callable that builds and runs a Request and a TaskListener that
 * refreshes the UI or shows the error. The adapter's moreSongs flag is shared with the scroll
 * listener to keep pagination to one request at a time.
 */
package net.pellaro.android.Views.Main;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Collab.ModelCollabStatus;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheImage;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.HelpOverlay;
import net.pellaro.android.Views.Common.HelpTip;
import net.pellaro.android.Views.Common.ListsAdapter;
import net.pellaro.android.Views.Editor.CollabRoomAct;

/**
 * The host activity must be a MainAct, because app() and getMainAct() cast getActivity() to it.
 */
public class MainEditorFrag
	extends Fragment
{
	private TextView textVersion;
	private TextView textAccount;
	private ImageView imageProfile;
	private Button bCreateSong;
	private Button bCreateCollab;
	private Button bBuy;
	private ListView listSongs;
	private ProgressBar progressSongs;
	private ImageView imageStatus;
	private TextView textStatus;
	private ProgressBar progressStatus;
	private TextView textInvitations;
	private HelpOverlay helpTutorial;
	private HelpOverlay helpCreateNew;
	/**
	 * Written by onScrollStateChanged and read by onScroll. It starts at 0, which is
	 * SCROLL_STATE_IDLE, so onScroll calls made during layout, before any user scroll, never
	 * trigger pagination.
	 */
	protected int listSongsLastScrollState;
	private ListSongsAdapter listSongsAdapter;
	protected TextView textAd;
	protected LinearLayout linearAd;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 *	Retrieves the App instance of the main activity,
	 *	or null if the fragment is not attached.
	 */
	protected App app()
	{
		// Callers that can run after the fragment is detached check this for null before using it.
		return (getActivity() == null ? null : (((MainAct)getActivity()).app()));
	}
	
	
	/**
	 *	Retrieves the MainAct.
	 */
	protected MainAct getMainAct()
	{
		// Returns null when the fragment is detached, because a null reference casts to null.
		return ((MainAct)getActivity());
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the view returned from this
		// method.
		View mainView = inflater.inflate(R.layout.main_editor, container,false);
		
		// Version label
		textVersion = (TextView) mainView.findViewById(R.id.TextVersion);
		
		// Account label
		textAccount = (TextView) mainView.findViewById(R.id.TextAccount);
		
		// Profile image
		imageProfile = (ImageView) mainView.findViewById(R.id.ImageProfile);
		imageProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the profile image switches MainAct to page index 1.
				getMainAct().selectPage(1,true);
			}
		});
		
		// Song list		
		listSongsAdapter = new ListSongsAdapter();
		listSongs = (ListView) mainView.findViewById(R.id.ListSongs);
		listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(
				AdapterView<?> parent, View view, int position, long id)
			{
				// List positions match the model container's song order, because the adapter draws
				// each row with the same getSongByPosition lookup.
				ModelBankSong song =
					app().modelContainer().getSongByPosition(position);
				editSong(song);
			}
		});
		
		// Pagination.
		listSongs.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				listSongsLastScrollState = scrollState;
			}
			
			@Override
			public void onScroll(
				AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Example: with firstVisibleItem 20, visibleItemCount 10 and totalItemCount 30,
				// lastInScreen is 30 and equals the total, so the last row is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (listSongsLastScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
					(lastInScreen == totalItemCount) &&
					listSongsAdapter.moreSongs.get())
				{
					// The flag is cleared before the load is requested so that the many onScroll
					// calls during one fling ask only once. updateList sets it again from
					// modelContainer().moreSongs() once the list is refreshed.
					listSongsAdapter.moreSongs.set(false);
					getMainAct().loadMoreSongs();
				}					
			}
		});
		
		progressSongs = (ProgressBar) mainView.findViewById(R.id.ProgressLoadingSongs);
			
		// Long presses on rows are then handled by onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listSongs);
		listSongs.setAdapter(listSongsAdapter);			
		
		bCreateSong = (Button) mainView.findViewById(R.id.ButtonNew);
		bCreateSong.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				createNewSong(false);
			}			
		});
		
		bCreateCollab = (Button) mainView.findViewById(R.id.ButtonNewCollab);
		bCreateCollab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				createNewSong(true);
			}			
		});
		
		bBuy = (Button) mainView.findViewById(R.id.ButtonBuy);
		bBuy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The upgrade goes through the in-app purchasing library in the store build and
				// through ModelFeatures.showUpgrade in the other builds.
				if (ModelSettings.instance().isAmazonVersion())
				{
					PurchasingManager.initiatePurchaseRequest("restrictions");
				}
				else
				{
					ModelFeatures.showUpgrade(
						getMainAct(), "restrictions", getString(R.string.buy_full));			
				}
			}			
		});
		
		// Show/hide cloud animation
		progressStatus = (ProgressBar) mainView.findViewById(R.id.ImageProgress);
		
		// Cloud icon
		imageStatus = (ImageView) mainView.findViewById(R.id.ImageStatus);		
		
		// Text of cloud status
		textStatus = (TextView) mainView.findViewById(R.id.TextStatus);
		
		// Status selector
		LinearLayout linearStatus = (LinearLayout) mainView.findViewById(R.id.LinearStatus);
		linearStatus.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				String[] labels = ModelCollabStatus.getLabels(getActivity());
				String current =
					getString(
						ModelCollabStatus.getStatusLabel(
							app().modelContainer().collabStatus.getStatus()));
				
				// If no label matches the current status, the dialog preselects the first entry.
				// If several labels match, the last match wins.
				int selection = 0;
				for (int i = 0; i < labels.length; i++)
				{
					if (labels[i].equals(current))
					{
						selection = i;
					}
				}
				
				DialogList list = 
					new DialogList(
						getActivity(), 
						getString(R.string.invitation_status),
						labels,
						selection);
				list.setIcons(ModelCollabStatus.getDrawables());
				list.setListener(
					new DialogList.DialogListListener()
					{						
						public void onOptionSelected(int number)
						{
							// The dialog returns a row index, which getLabelPosition turns into
							// the status value that setStatus sends.
							setStatus(ModelCollabStatus.getLabelPosition(number));
						}
					});
				list.show();
			}
		});
		
		
		// Invitations label
		textInvitations = (TextView) mainView.findViewById(R.id.TextInvitations);
		textInvitations.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				showInvitationsDialog();
			}
		});
		
		textAd = (TextView) mainView.findViewById(R.id.TextAd);
		// The touch listener only swaps the background to give press feedback. It returns false so
		// the click listener below still gets the tap.
		textAd.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.tip_background_click);
				}
				if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					v.setBackgroundResource(R.drawable.tip_background);
				}
				return false;
			}
		});
		textAd.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v)
			{
				// The store build shows the upgrade screen. The other builds open adUrl in a
				// viewer, and they do nothing when adUrl is empty.
				if (ModelSettings.instance().isAmazonVersion())
				{
					ModelFeatures.instance();
					ModelFeatures.showUpgrade(getActivity(), "restrictions", "");
				}
				else if (app().adUrl.length() > 0)
				{
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri uri = Uri.parse(app().adUrl);
					intent.setData(uri);
					try
					{
						// When no installed app can handle the URI, the ActivityNotFoundException
						// is caught and only printed.
						startActivity(intent);				
					}
					catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		linearAd = (LinearLayout) mainView.findViewById(R.id.LinearAd);
		
		
		return mainView;
	}
	
	
	public void onUpdateBanksSuccesfull()
	{
		// Only the profile image is refreshed here, and only once the app and its model container
		// exist.
		if (app() != null && app().modelContainer() != null)
		{
			updateImageProfile();
		}
	}
	
	
	public void showInvitationsDialog()
	{
		if (getMainAct() != null)
		{
			// The invitation list comes from the model container. The dismiss listener redraws the
			// status line and invitation count, since answering invitations can change them.
			MainCollabInvitationDialog dialog =
				new MainCollabInvitationDialog(
					getMainAct(), app().modelContainer().getInvitations());
			
			// Refresh the status and invitations label when closed.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				
				public void onDismiss(DialogInterface dialog)
				{
					updateStatus();					
				}
			});
			
			dialog.show();
		}
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
			
		if (helpTutorial != null)
		{
			// Stops any tutorial overlay that was still running when the user left the page.
			helpTutorial.stop();
		}
		
		updateList();
		updateImageProfile();		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first fill of the list once the activity exists. updateList does nothing while the
		// fragment is not added.
		updateList();
	}
	
	
	@Override
	public void onCreateContextMenu(
		ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu info id is used as the song's position, in the same way as in
		// onContextItemSelected.
		menu.setHeaderTitle(
			app().modelContainer().getSongByPosition((int)info.id).getName());
		
		getActivity().getMenuInflater().
			inflate(R.menu.main_song_contextual, menu);

		int position = (int)info.id;
		ModelBankSong song =
			app().modelContainer().getSongByPosition(position);
		// The menu is inflated first and then emptied, so a song locked for publish shows no
		// actions.
		if (song.isLockedForPublish())
		{
			// Do not show menu
			menu.clear();
		}
		else
		{
			int title = R.string.delete_song;
			// For collab songs, delete means leave.
			if (song.isCollab() && song.collab.getCountMembers() > 1)
			{
				title = R.string.leave_collab;
			}
			menu.findItem(R.id.ItemDelete).setTitle(title);
			
			// Can't clone collab songs.
			if (song.isCollab() && song.collab.getCountMembers() > 1)
			{
				menu.removeItem(R.id.ItemClone);
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// Get the song selected
		final int position = (int)info.id;
		boolean result = false;
		// The position is checked against the current count because the list can change between
		// opening the menu and choosing an item. An out-of-range position is only logged, and the
		// method returns false.
		if (position >= 0 &&
			position < app().modelContainer().getCountSongs())
		{
			final ModelBankSong song =
				app().modelContainer().getSongByPosition(position);
			
			if (item.getItemId() == R.id.ItemEdit)
			{
				editSong(song);
				result = true;
			}
			else if (item.getItemId() == R.id.ItemClone)
			{
				// A song with a negative id shows an error instead of being cloned. Otherwise the
				// clone runs only when controlLeft allows one more song under "songs_left".
				if (song.id >= 0)
				{
					if (ModelFeatures.instance().
						controlLeft(getActivity(), "songs_left"))
					{
						app().cloneBank(getActivity(),getMainAct(),song.getId(),song.getType(), -1L);
					}
				}
				else
				{
					Util.showError(getActivity(),R.string.song_clone_save_first);
				}				
				result = true;
			}
			else if (item.getItemId() == R.id.ItemDelete)
			{				
				int title = R.string.delete_song;
				int body = R.string.bank_delete_confirm;
				// For collab songs, delete means leave.
				if (song.isCollab() && song.collab.getCountMembers() > 1)
				{
					title = R.string.leave_collab;
					body = R.string.confirm;
				}
				final DialogAlert deleteAlert =
					new DialogAlert(
						getActivity(),
						getResources().getString(title),
						getResources().getString(body),
						"confirm");
				// The delete or leave happens only when the alert is dismissed with its confirmed
				// flag set.
				deleteAlert.setOnDismissListener(
					new DialogInterface.OnDismissListener()
					{						
						public void onDismiss(DialogInterface dialog)
						{
							if (deleteAlert.confirmed)
							{
								// A positive id goes through app().deleteSong. An id of zero or
								// below is only removed from the local container, by position.
								if (song.id > 0)
								{
									app().deleteSong(
										getActivity(),
										song, 
										new App.OnDeleteListener()
										{
											public void onDeleteFinished()
											{
												// The delete callback can arrive after the fragment
												// is detached, so the activity is checked before
												// posting the refresh. runOnUiThread is used because
												// the adapter must be notified on the UI thread.
												if (getActivity() != null &&
													listSongsAdapter != null )
												{
													getActivity().runOnUiThread(
														new Runnable()
														{
									        				public void run()
									        				{
									        					listSongsAdapter.notifyDataSetChanged();
									        				}
														});
												}
											}
										});									
								}
								else
								{
									app().modelContainer().removeSong(position);
									getActivity().runOnUiThread(
										new Runnable()
										{
			        						public void run()
			        						{
			        							listSongsAdapter.notifyDataSetChanged();
			        						}
										});
								}
							}
						}
					});
				deleteAlert.show();
				result = true;
			}
		}
		else
		{
			Log.e("PellaroActMain", "Unknow song number " + position);
		}
		return result;
	}
	
	
	/**
	 * Opens a song from the list. setCurrentSong must run before loadSong, because loadSong takes
	 * no song argument and works on the current song. Collab songs and songs already loaded open
	 * at once. Other songs open from the load listener.
	 */
	public void editSong(final ModelBankSong song)
	{
		if (app() != null && app().modelContainer() != null)
		{			
			// Block if the song is being published.
			if (song.isLockedForPublish())
			{
				DialogAlert dialog = 
					new DialogAlert(
						getActivity(),
						getString(R.string.please_wait),
						getResources().getString(R.string.song_publish_pending));
				dialog.show();
			}
			else
			{
				app().modelContainer().setCurrentSong(song);
				
				// For collabs, go directly to editing the song.
				if (song.isCollab())
				{
					editSong();
				}
				else if (song.isLoaded()) // Is the song currently available?
				{
					editSong();
				}
				else
				{
					// If not, load steps.
					App.OnLoadSongListener listener =
						new App.OnLoadSongListener()
						{
							public void onLoadSong()
							{
								editSong();
							}
						};
					app().loadSong(getActivity(),listener);
				}
			}
		}		
	}
	
	
	/**
	 * Tells the tutorial overlay about the change, then opens CollabRoomAct for collab songs or
	 * the intent from app().getIntent(0) for other songs. Nothing opens when there is no current
	 * song.
	 */
	protected void editSong()
	{
		if (helpTutorial != null)
		{
			helpTutorial.makeChange();			
		}
		if (app() != null && app().modelContainer().getCurrentSong() != null)
		{
			if (app().modelContainer().getCurrentSong().isCollab())
			{
				startActivity(new Intent(getActivity(),CollabRoomAct.class));				
			}
			else
			{
				startActivity(app().getIntent(0));
			}
		}
	}
	
	
	public void setStatus(final int newStatus)
	{
		// The change goes ahead only when no task is running for this activity. Otherwise it is
		// dropped without any message. The spinner replaces the icon and label until the callback
		// restores them.
		if (Task.getTaskCount(getActivity()) <= 0)
		{
			progressStatus.setVisibility(View.VISIBLE);
			imageStatus.setVisibility(View.GONE);
			textStatus.setVisibility(View.INVISIBLE);
			
			// The previous status is saved because call() writes the new status into the model
			// before the request is sent. On failure it is rolled back to this value.
			final int currentStatus =
				app().modelContainer().collabStatus.getStatus();
			Task.TaskListener<Boolean> callback =
				new Task.TaskListener<Boolean>()
				{
					@Override
					public void onTaskFinished(Task<Boolean> task)
					{
						if (task.failed())
						{
							app().modelContainer().
								collabStatus.setStatus(currentStatus);
							task.getError().printStackTrace();
							Util.showError(getActivity(), task.getError());
						}
						else
						{
							updateStatus();
						}
						progressStatus.setVisibility(View.GONE);
						imageStatus.setVisibility(View.VISIBLE);
						textStatus.setVisibility(View.VISIBLE);						
					}					
				};
			Task<Boolean> request =
				Task.getOrCreate(getActivity(),callback,App.TASK_REQUEST_COLLAB_STATUS);			
			request.run(
				getActivity(), new Callable<Boolean>()
				{
					@Override
					public Boolean call() throws Exception
					{						
						// The model is updated before toXml so that the request carries the new
						// status.
						app().modelContainer().collabStatus.setStatus(newStatus);
						Request request = new Request(getActivity(), app());
						request.addParameters(
							app().modelContainer().collabStatus.toXml());
						request.run();
						
						return true;
					}
				});
		}
	}
	
	
	public void updateStatus()
	{
		if (app() != null)
		{
			// The icon and label are taken from the current status value.
			ModelCollabStatus status = app().modelContainer().collabStatus; 
			imageStatus.setImageResource(ModelCollabStatus.getDrawable(status.getStatus()));
			textStatus.setText(ModelCollabStatus.getStatusLabel(status.getStatus()));
			
			int countInvitations = app().modelContainer().getCountInvitationsWithoutResolution();
			
			// The invitations label is hidden when the user's status is invisible or when no
			// invitations are open. Example: a count of 1 shows the singular text, and a count of
			// 3 formats the plural string with 3.
			if (app().modelContainer().collabStatus.isInvisible() ||
				countInvitations <= 0)
			{
				textInvitations.setVisibility(View.GONE);
			}
			else
			{										
				if (countInvitations == 1)
				{				
					textInvitations.setText(
						getResources().getString(R.string.invitation));
				}
				else
				{					
					textInvitations.setText(
						getResources().getString(
							R.string.invitations, countInvitations));
				}
				textInvitations.setVisibility(View.VISIBLE);
			}
		}				
	}
	
	
	public void updateList()
	{
		// In debug builds the fragment's lifecycle flags are logged, to trace why a refresh was
		// skipped.
		if (ModelSettings.debug)
		{
			Log.v("dettached", Boolean.toString(isDetached()));
			Log.v("inlayout", Boolean.toString(isInLayout()));
			Log.v("ishidden", Boolean.toString(isHidden()));
			Log.v("isresumed", Boolean.toString(isResumed()));
			Log.v("isvisible", Boolean.toString(isVisible()));
			Log.v("isremoving", Boolean.toString(isRemoving()));
			Log.v("isadded", Boolean.toString(isAdded()));
		}		
		
		// isAdded guards every step below, since each one uses the activity, the app or the views.
		if (isAdded())
		{
			listSongsAdapter.notifyDataSetChanged();
			// The pagination flag is reloaded from the model, which turns scrolling pagination
			// back on after a page is loaded.
			listSongsAdapter.moreSongs.set(
				app().modelContainer().moreSongs());
			// Fast scroll is turned on only above 30 songs. A list of 30 songs has it off, and a
			// list of 31 has it on.
			if (app().modelContainer().getCountSongs() > 30)
			{
				listSongs.setFastScrollEnabled(true);
			}
			else
			{
				listSongs.setFastScrollEnabled(false);
			}
			
			if (helpCreateNew != null)
			{
				// The create-new hint runs while the container has no songs and stops once it has
				// one.
				if (app().modelContainer().isEmpty())
				{
					helpCreateNew.start();
				}
				else
				{
					helpCreateNew.stop();					
				}
			}
			
			// Debug builds show the edition, version id and username in place of the version name.
			if (ModelSettings.debug)
			{			
				textVersion.setText(
					((ModelSettings.instance().isProVersion() ? "Pro" : "Lite") + 
					" - " +
					ModelSettings.instance().getVersionId() +
					": " + ModelSettings.instance().getUsername()));			
			}
			else
			{
				textVersion.setText(
					(getString(R.string.version) + 
					" " + getString(R.string.version_name)));
			}
			
			// Owning the "restrictions" feature marks the account as full and hides the buy
			// button.
			if (ModelFeatures.instance().
					hasFeature("restrictions"))
			{
				textAccount.setText(R.string.account_full);
				bBuy.setVisibility(View.GONE);
			}
			else
			{
				textAccount.setText(R.string.free_account);
				bBuy.setVisibility(View.VISIBLE);
			}
			
			updateStatus();
			
			// The ad banner appears only when adText is not empty, and its text is rendered as
			// HTML.
			if (app().adText.length() > 0)
			{
				textAd.setText(Html.fromHtml(app().adText));
				linearAd.setVisibility(View.VISIBLE);
			}
			else
			{
				linearAd.setVisibility(View.GONE);
			}
			
			if (app().adApp.length() > 0)
			{
				// Does the App ad needs to be shown?
				if (app().shouldShowAppAd(getActivity(), app().adApp))
				{
					app().setAppAdShowed();
					MainAdDialog dialog =
						new MainAdDialog(getActivity(), app().adApp, app().adAppUrl);
					dialog.show();
				}
			}
		}
	}
	
	
	/**
	 * Stores no song list of its own. The count and every row are read from the app's model
	 * container on each call. moreSongs is an AtomicBoolean read and cleared by the scroll
	 * listener and set by updateList.
	 */
	public class ListSongsAdapter extends ListsAdapter
	{
		private LayoutInflater inflater;
		public AtomicBoolean moreSongs; 
		
		
		/**
		 * Constructor for song list adapter.
		 */
		public ListSongsAdapter()
		{
			// Initialize inflater.
			this.inflater = LayoutInflater.from(getActivity());
			this.moreSongs = new AtomicBoolean(false);
		}
		
		
		/**
		 * Returns 0 while the fragment is detached or before the container exists, so an empty
		 * list is drawn.
		 */
		public int getCount()
		{
			int result = 0;
			if (app() != null && app().modelContainer() != null)
			{
				result = app().modelContainer().getCountSongs();
			}
			return result;
		}

		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Constructs the view only if there's songs to show
			if (app().modelContainer() != null)
			{
				final int currentPosition = position;
				// A row is filled only when the position is below the current song count.
				// Otherwise convertView is returned as it was passed in.
				if (app().modelContainer().getCountSongs() > currentPosition)
				{
					final ModelBankSong currentSong =
						app().modelContainer().getSongByPosition(currentPosition);
					final ViewHolder holder;
					// A new row is inflated once and its child views are cached in a ViewHolder
					// tag. Recycled rows reuse that holder and skip findViewById.
					if (convertView == null)
					{
						convertView = inflater.inflate(R.layout.main_editor_song_row, null);
						
						holder = new ViewHolder();
						holder.textName =
							(TextView)convertView.findViewById(R.id.TextName);
						holder.imageLock = 
							(ImageView)convertView.findViewById(R.id.ImageLock);
						holder.imageTutorial =
							(ImageView)convertView.findViewById(R.id.ImageTutorial);
						holder.imageSongType =
							(ImageView)convertView.findViewById(R.id.ImageSongType);
						holder.textCountCollab = 
							(TextView)convertView.findViewById(R.id.TextCountCollab);
						holder.textDate =
							(TextView)convertView.findViewById(R.id.TextDate);
						holder.textProfileLock =
							(TextView)convertView.findViewById(R.id.TextProfileLock);
						
						convertView.setTag(holder);
						Util.changeFont((ViewGroup)convertView);
					}
					else
					{
						holder = (ViewHolder)convertView.getTag();
					}
					
					// Set Song name.
					holder.textName.setText(currentSong.getName());					
					// Date
					holder.textDate.setText(currentSong.getLastModified());
					
					// Lock icon.
					holder.imageLock.setVisibility(View.GONE);
					holder.textProfileLock.setVisibility(View.GONE);
					
					// Show collab info if song is collab
					if (currentSong.isCollab())
					{
						holder.textCountCollab.setVisibility(View.INVISIBLE);
						holder.imageSongType.setVisibility(View.VISIBLE);						
						// A locked collab shows the unlocked icon when the current user holds the
						// lock and the locked icon otherwise. The holder's name is HTML-encoded
						// before Html.fromHtml, so characters in the name are not read as markup.
						if (currentSong.collab.isLocked())
						{
							holder.imageLock.setVisibility(View.VISIBLE);
							if (currentSong.collab.isLockedByMe())
							{
								holder.imageLock.setImageResource(R.drawable.unlocked);
							}
							else
							{
								holder.imageLock.setImageResource(R.drawable.locked);
							}
							
							// Show who holds the lock.
							String lockedMsg =
								getString(
									R.string.collab_locked_by_turn,
									TextUtils.htmlEncode(currentSong.collab.getLockedBy()));
							holder.textProfileLock.setText(Html.fromHtml(lockedMsg));
							holder.textProfileLock.setVisibility(View.VISIBLE);
							
							// With no image hash, a placeholder is shown. Otherwise the image is
							// fetched through the cache under the key username plus "_" plus hash.
							// For example, user "u1" with hash "h1" gives "u1_h1", so a new hash
							// leads to a new download.
							String hash = currentSong.collab.getLockPersonImg(); 
							if (hash == null)
							{
								holder.imageSongType.setImageResource(R.drawable.unknown_person_small);
							}
							else
							{
								String username =
									currentSong.collab.getLockedBy();
								String url =
									ModelSettings.instance().getSiteUrl() +
									"person/img/" +
									Util.encodeUrlParam(username);
								try
								{
									app().getImageCache().loadImageFromUrl(
										username + "_" + hash,
										url,
										new CacheImage.OnCacheLoadedListener()
										{
											@Override
											public void onCacheLoaded(File file)
											{
												Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
												holder.imageSongType.setImageBitmap(bmImg);
											}
										});
								}
								catch (ExceptionLoops e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							// An unlocked collab shows the collab icon and a symbol followed by
							// its member count.
							holder.imageSongType.setImageResource(R.drawable.ico_song_collab);
							holder.textCountCollab.setVisibility(View.VISIBLE);
							holder.textCountCollab.setText("\u2715" + currentSong.collab.getCountMembers());
						}
					}
					else // If not, is a regular solo song.
					{
						// The type icon is hidden, and it is also reset so that a recycled row
						// does not keep a person image from a collab row.
						holder.imageSongType.setVisibility(View.INVISIBLE);
						holder.imageSongType.setImageResource(R.drawable.ico_song_collab);
						holder.textCountCollab.setVisibility(View.INVISIBLE);
					}
					
					// Show loading lock.
					if (currentSong.isLockedForPublish())
					{
						// A song locked for publish shows the locked icon, which overrides any
						// collab lock icon set above.
						holder.imageLock.setImageResource(R.drawable.locked);
						holder.imageLock.setVisibility(View.VISIBLE);
					}
					
					// Demo icon
					if (currentSong.isDemoSong())
					{
						holder.imageTutorial.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.imageTutorial.setVisibility(View.GONE);						
					}
				}
			}
			// The font is applied to the whole list on every row draw, not only to rows that were
			// just inflated.
			Util.changeFont(parent);
			return convertView;
		}
		
		class ViewHolder
		{
			TextView textName;
			TextView textDate;
			TextView textDescription;
			ImageView imageTutorial;
			ImageView imageLock;
			ImageView imageSongType;
			TextView textCountCollab;
			TextView textProfileLock;
		}
	}
	
	
	public void setLoadingSongs(boolean loading)
	{
		// MainAct shows or hides the song-loading spinner through this method.
		progressSongs.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	
	public void startTutorial()
	{
		if (app() != null)
		{
			// Tutorial mode is set on the app before the overlay starts. createNewSong reads that
			// mode to name the new song.
			app().setTutorialMode(true);
			
			helpTutorial = new HelpOverlay(getActivity(), getTutorialTips());
			// The overlay is built from getTutorialTips. editSong and createNewSong report user
			// actions to it through makeChange.
			helpTutorial.setWaitOnAllTips();
			helpTutorial.start();
		}
	}
	
	
	/**
	 * Tips that are displayed on tutorial.
	 */
	public HelpTip[] getTutorialTips()
	{
		int top = 0;
		if (Util.isScreenXlarge(getActivity()))
		{
			// Extra large screens shift both tips by 15, so their last offsets become 55 and 60
			// instead of 40 and 45.
			top += 15;
		}
		HelpTip[] tips = new HelpTip[2];
		tips[0] =
			new HelpTip(
				-1,
				R.string.tips_tuto_song_create,
				90,	Gravity.BOTTOM,
				Gravity.RIGHT,
				0,
				top + 40);
		tips[1] =
			new HelpTip(
				-1,
				R.string.tips_tuto_song_selec,
				90,	Gravity.BOTTOM,
				Gravity.CENTER_HORIZONTAL,
				-120,
				top + 45);
		return tips;
	}
	
	
	protected void createNewSong(final boolean isCollab)
	{
		// Creation needs ModelFeatures.controlLeft to allow one more song under "songs_left".
		if (ModelFeatures.instance().
			controlLeft(getActivity(), "songs_left"))
		{
			if (app() != null && app().modelContainer() != null)
			{
				// The song is created in the local container first, and the list is refreshed so
				// that it shows before the server replies.
				final ModelBankSong song =
					app().modelContainer().createNewSong(true,getActivity());
								
				if (helpCreateNew != null)
				{
					helpCreateNew.makeChange();
				}
				
				if (app().isTutorialMode())
				{
					// Tutorial songs get a fixed name.
					song.setName("Tutorial");
				}
				
				if (helpTutorial != null)
				{
					helpTutorial.makeChange();
				}
				
				listSongsAdapter.notifyDataSetChanged();
				listSongs.invalidate();
				ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle(getResources().getString(R.string.processing));
				
				// Server messages are handled first. On failure the error is shown. On success
				// MainAct reloads the banks, which in turn refreshes this page.
				Task.TaskListener<Request> callback =
					new Task.TaskListener<Request>()
					{
						@Override
		        		public void onTaskFinished(final Task<Request> task)
						{
							if (app() != null)
							{
								app().handleMessages(getActivity());								
		        				if (task.failed())
		        				{
									task.getError().printStackTrace();
									Util.showError(getActivity(), task.getError());
		        				}
		        				else
		        				{
		        					getMainAct().updateBanks();
		        				}
							}
						}			
					};
									
				// getOrCreate works with the task id TASK_REQUEST_SONG_CREATE, and the progress
				// dialog is attached before run is called.
				Task<Request> createRequest =
					Task.getOrCreate(getActivity(), callback, App.TASK_REQUEST_SONG_CREATE);
				
				createRequest.setProgressDialog(progressDialog);				
				createRequest.run(
					getActivity(),
					new Callable<Request>()
				{
					public Request call() throws Exception
					{
						Request request = new Request(getActivity(), app());
						// createSongRemotely supplies the request parameters for the locally
						// created song, with the collab flag passed through.
						request.addParameters(
							app().modelContainer().createSongRemotely(song, isCollab));							
						request.run();
						
						return request;
					}
				});
			}
		}
	}	
	
	
	protected void deleteSong(final ModelBankSong song)
	{
		// Sends a "save_bank" request carrying the song's type name and id. The song is removed
		// from the local list only after the task succeeds.
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getResources().getString(R.string.deleting));
		Task.TaskListener<Boolean> callback =
			new Task.TaskListener<Boolean>()
			{
				public void onTaskFinished(Task<Boolean> task)
				{
					app().handleMessages(getActivity());
					if (task.failed())
					{
						task.getError().printStackTrace();
						Util.showError(getActivity(), task.getError());
					}
					else
					{
						app().modelContainer().removeSong(song);
						// The refresh is posted to the UI thread because the adapter must be
						// notified there.
						getActivity().runOnUiThread(
							new Runnable()
							{
		    					public void run()
		    					{
		    						listSongsAdapter.notifyDataSetChanged();
		    					}
							});				
					}
				}
			};
		
		Task<Boolean> deleteRequest =
			Task.getOrCreate(getActivity(), callback, App.TASK_REQUEST_BANK_DELETE);
		
		deleteRequest.setProgressDialog(progressDialog);
		deleteRequest.run(
			getActivity(),
			new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					Request request = new Request(getActivity(), app());
					HashMap<String, String> map =
						new HashMap<String, String>();
					map.put("service", "save_bank");
					String xml =
						"<?xml version='1.0' encoding='utf-8' standalone='yes' ?><banks><bank device='" + 
						song.getTypeName() + "' id='" + song.getId() + "' status='3'/></banks>";
					map.put("parameters", xml);
					request.addParameters(map);					
					request.run();
					
					return new Boolean(true);
				}
			});
	}	
	
	
	public void updateImageProfile()
	{
		// Update the Profile image.
		if (app() != null && app().modelContainer() != null)
		{		
			// A null image hash shows a placeholder. Otherwise the image is loaded through the
			// cache under the key username plus "_" plus hash, so a changed hash fetches the image
			// again.
			String hash = app().modelContainer().getPersonImg();
			if (hash == null)
			{
				imageProfile.setImageResource(R.drawable.unknown_person_small);				
			}
			else
			{
				String username = ModelSettings.instance().getUsername();
				String url =
					ModelSettings.instance().getSiteUrl() +
					"person/img/" +
					Util.encodeUrlParam(username);
				try
				{
					app().getImageCache().loadImageFromUrl(
						username + "_" + hash,
						url,
						new CacheImage.OnCacheLoadedListener()
					{
						public void onCacheLoaded(File file)
						{
							// The cache callback checks the image view for null before decoding
							// the file into it.
							if (imageProfile != null)
							{
								Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
								imageProfile.setImageBitmap(bmImg);								
							}
						}
					});
				}
				catch (ExceptionLoops e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
