/*
 * Shows the current song's collab session and drives it through RequestService calls to the
 * "collab" service. Every call that answers the whole session uses SessionCallback: it reloads the
 * session from the XML, then redraws the screen and schedules the next silent poll, so loading,
 * posting, locking, unlocking and activating all restart the polling cycle. onResume loads the
 * session, and onPause stops the poll and cancels this activity's tasks, so no finished request
 * redraws a paused room. The lists show copies of the session's members and messages, taken on
 * each updateUI.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Collab.ModelCollabMember;
import net.pellaro.android.Models.Collab.ModelCollabMessage;
import net.pellaro.android.Models.Collab.ModelCollabSession;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheImage;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Room of a collab song: members, messages, the lock (turn) and the way into the song editor. For
 * a song that is not a collab yet, it offers to turn it into one.
 */
public class CollabRoomAct extends Activity
{
	/**
	 * Messages asked for on a full view; older ones come in pages as the list reaches its end.
	 */
	private static final int MESSAGES_PAGE = 20;

	private TextView textTitle;
	private TextView textAction;
	private ImageView imageProfileLock;
	private Button bAction;
	private View linearActions;
	private View linearActivate;
	private ListView listMessages;
	private RowsAdapter<ModelCollabMessage> listMessagesAdapter;
	private View progressMessages;
	private ListView listMembers;
	private RowsAdapter<ModelCollabMember> listMembersAdapter;
	private TextView textMembersTitle;
	private Button bInvite;
	private Button bEdit;

	/**
	 * onScroll is also called without the user scrolling; keeping the last state lets those calls,
	 * made while idle, skip loading a page.
	 */
	private int listMessagesLastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * True from the start of a page request until its post or onError, so onScroll cannot start a
	 * second page in the meantime.
	 */
	private boolean loadingMessages = false;

	/**
	 * Created with the activity on its thread, so the poll runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable refresher = new Runnable() {
		public void run() {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.setFullscreen(this);
		super.onCreate(savedInstanceState);

		// With no current song the activity ends before any view is set, and onResume finishes it
		// again.
		if (song() == null) {
			finish();
			return;
		}
		setContentView(R.layout.collab_room);

		textTitle = (TextView) findViewById(R.id.TextTitle);
		textAction = (TextView) findViewById(R.id.TextAction);
		imageProfileLock = (ImageView) findViewById(R.id.ImageProfileLock);
		linearActions = findViewById(R.id.LinearCollabActions);
		linearActivate = findViewById(R.id.LinearCollabActivate);
		textMembersTitle = (TextView) findViewById(R.id.ListMembersTitle);
		progressMessages = findViewById(R.id.ProgressMessages);

		bAction = (Button) findViewById(R.id.ButtonAction);
		bAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Free turn: take it. My turn: commit the changes and give it back.
				if (collab().isLockedByMe()) {
					commit();
				} else if (!collab().isLocked()) {
					lock();
				}
			}
		});

		listMessages = (ListView) findViewById(R.id.ListMessages);
		listMessagesAdapter = new RowsAdapter<ModelCollabMessage>(R.layout.collab_room_message_row) {
			void bind(View view, ModelCollabMessage message) {
				((TextView) view.findViewById(R.id.TextAuthor)).setText(message.author);
				((TextView) view.findViewById(R.id.TextDate)).setText(message.date);
				((TextView) view.findViewById(R.id.TextMessage)).setText(message.message);
				view.findViewById(R.id.TextUpdate).setVisibility(message.isUpdate ? View.VISIBLE : View.GONE);
			}
		};
		listMessages.setAdapter(listMessagesAdapter);
		listMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listMessagesLastScrollState = scrollState;
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Older messages are asked for when the user scrolls to the end of the list.
				if (listMessagesLastScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& firstVisibleItem + visibleItemCount == totalItemCount
						&& song() != null && song().isCollab() && collab().moreMessages() && !loadingMessages) {
					loadMoreMessages();
				}
			}
		});

		listMembers = (ListView) findViewById(R.id.ListMembers);
		listMembersAdapter = new RowsAdapter<ModelCollabMember>(R.layout.collab_room_member_row) {
			void bind(View view, ModelCollabMember member) {
				((TextView) view.findViewById(R.id.TextName)).setText(member.name);
				((ImageView) view.findViewById(R.id.ImageStatusActive)).setImageResource(member.active ? R.drawable.status_online : R.drawable.status_offline);
			}
		};
		listMembers.setAdapter(listMembersAdapter);

		findViewById(R.id.ButtonNewMessage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new CollabRoomMessageDialog(CollabRoomAct.this).show();
			}
		});

		bInvite = (Button) findViewById(R.id.ButtonInvite);
		bInvite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CollabRoomAct.this, CollabRoomInviteAct.class));
			}
		});

		bEdit = (Button) findViewById(R.id.ButtonEdit);
		bEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editSong();
			}
		});

		findViewById(R.id.ButtonActivate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activate();
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	protected App app() {
		return (App) getApplication();
	}

	protected ModelBankSong song() {
		return app().modelContainer().getCurrentSong();
	}

	protected ModelCollabSession collab() {
		return song().collab;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (song() == null) {
			finish();
		} else if (song().isCollab()) {
			// Also after the song editor or the invitations: the session may have changed there.
			load();
		} else {
			updateUI();
		}
	}

	@Override
	protected void onPause() {
		// No polling while the room is not shown.
		handler.removeCallbacks(refresher);
		// The poll is removed first so it cannot start a new request after the running ones are
		// cancelled.
		Task.cancelAll(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collab_room_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemUpdate) {
			// For a song that is not a collab, the item is consumed without doing anything.
			if (song().isCollab()) {
				load();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback of the session requests that answer the whole session (view, post, lock, unlock).
	 */
	private abstract class SessionCallback extends RequestServiceCallback {
		public Object execute(Request request) throws XmlPullParserException, IOException {
			// The whole session, members and messages included, is replaced from the reply.
			collab().loadFromXml(request.getContentAsXml());
			// The song list's count comes from get_my_banks; the invitation limit reads it here.
			collab().setCountMembers(collab().members.size());
			return null;
		}

		public void post(Task<Object> task) {
			updateUI();
			// Each full answer restarts the timer, so the poll interval counts from the last
			// answer received.
			scheduleRefresh();
		}
	}

	private void load() {
		new RequestService(this, R.string.loading).execute("collab", App.TASK_REQUEST_COLLAB_LOAD, new SessionCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				collab().prepareServiceViewSession(s, MESSAGES_PAGE);
			}
		});
	}

	/**
	 * Silent poll: the server answers the whole session only when its revision moved.
	 */
	private void refresh() {
		// Counts every running task of this activity, such as a lock or a page of messages; the
		// poll then waits another full timeout.
		if (Task.getTaskExecuting(this) > 0) {
			// Another request of this room is running: try again on the next tick.
			scheduleRefresh();
			return;
		}
		// Built without a progress text, so the poll shows no dialog.
		new RequestService(this).execute("collab", App.TASK_REQUEST_COLLAB_REFRESH_LITE, new SessionCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				collab().prepareServiceRefreshViewSession(s);
			}
		});
	}

	private void scheduleRefresh() {
		// Removing first keeps at most one pending poll. When the song is not a collab, no poll is
		// scheduled.
		handler.removeCallbacks(refresher);
		if (song() != null && song().isCollab()) {
			handler.postDelayed(refresher, collab().getRefreshTimeout());
		}
	}

	private void loadMoreMessages() {
		// Set before the request goes out, so scroll events that arrive meanwhile are ignored.
		loadingMessages = true;
		progressMessages.setVisibility(View.VISIBLE);
		new RequestService(this).execute("collab", App.TASK_REQUEST_COLLAB_LOAD_MORE_MESSAGES, new RequestServiceCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				collab().prepareServiceLoadMoreMessages(s);
			}

			public Object execute(Request request) throws XmlPullParserException, IOException {
				collab().loadMoreMessagesFromXml(request.getContentAsXml());
				return null;
			}

			public void post(Task<Object> task) {
				// updateUI hides the spinner because the flag is now false. A page does not
				// reschedule the poll.
				loadingMessages = false;
				updateUI();
			}

			public void onError(Activity act, Exception e) {
				loadingMessages = false;
				// The spinner is hidden here because updateUI does not run after an error.
				progressMessages.setVisibility(View.GONE);
				super.onError(act, e);
			}
		});
	}

	/**
	 * Posts a message to the room; the caller has already refused a blank one.
	 */
	public void sendMessage(final String text) {
		// The reply is the whole session, so the redraw that follows already lists the new
		// message.
		new RequestService(this, R.string.processing).execute("collab", App.TASK_REQUEST_COLLAB_SEND_MESSAGE, new SessionCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				collab().prepareServicePostMessage(s, text);
			}
		});
	}

	private void lock() {
		new RequestService(this, R.string.processing).execute("collab", App.TASK_REQUEST_COLLAB_GET_LOCK, new SessionCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				collab().prepareServiceLock(s);
			}
		});
	}

	/**
	 * Asks for the commit message and releases the turn with it, as the song editor does on Back.
	 */
	private void commit() {
		final CollabRoomCommitDialog dialogCommit = new CollabRoomCommitDialog(this);
		dialogCommit.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// A cancelled dialog sends nothing and leaves the turn with this user.
				if (dialogCommit.ok) {
					final String message = dialogCommit.getMessage();
					// Uses the same task id as lock, with the unlock action and the commit
					// message.
					new RequestService(CollabRoomAct.this, R.string.processing).execute("collab", App.TASK_REQUEST_COLLAB_GET_LOCK, new SessionCallback() {
						public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
							collab().prepareServiceUnLock(s, message);
						}
					});
				}
			}
		});
		dialogCommit.show();
	}

	private void activate() {
		new RequestService(this, R.string.processing).execute("collab", App.TASK_REQUEST_COLLAB_ACTIVATE, new SessionCallback() {
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				song().prepareActionActiveCollab(s);
			}

			public Object execute(Request request) throws XmlPullParserException, IOException {
				// The song is marked as a collab before the session is read, so the updateUI and
				// scheduleRefresh that follow show the collab layout and start polling.
				song().setCollab(true);
				return super.execute(request);
			}
		});
	}

	/**
	 * Opens the song editor on the server's copy of the song: another member may have committed
	 * since it was loaded, so a loaded song is emptied and loaded again. From an editor, goes back
	 * to it.
	 */
	private void editSong() {
		// There is a calling activity only when this room was started for a result; finishing then
		// returns to that editor.
		if (getCallingActivity() != null) {
			finish();
			return;
		}
		// Only a loaded song is reset, so loadSong fetches it again from the server.
		if (song().isLoaded()) {
			song().reset();
		}
		app().loadSong(this, new App.OnLoadSongListener() {
			public void onLoadSong() {
				startActivity(app().getIntent(ModelBank.BANK_TYPE_SONG));
			}
		});
	}

	protected void updateUI() {
		if (song() == null) {
			return;
		}
		textTitle.setText(song().getName());
		boolean isCollab = song().isCollab();
		// A song that is not a collab shows only the activate panel, and the method stops there.
		linearActions.setVisibility(isCollab ? View.VISIBLE : View.GONE);
		linearActivate.setVisibility(isCollab ? View.GONE : View.VISIBLE);
		if (!isCollab) {
			return;
		}
		ModelCollabSession collab = collab();

		if (collab.isLockedByMe()) {
			textAction.setText(R.string.collab_commit_explain);
			bAction.setText(R.string.collab_commit);
			bAction.setVisibility(View.VISIBLE);
			bEdit.setText(R.string.collab_edit);
		} else if (collab.isLockedByOther()) {
			// The name is HTML-encoded before Html.fromHtml, so markup characters in a username
			// show as text.
			textAction.setText(Html.fromHtml(getString(R.string.collab_locked_by_turn, TextUtils.htmlEncode(collab.getLockedBy()))));
			bAction.setVisibility(View.GONE);
			bEdit.setText(R.string.collab_edit_view);
		} else {
			textAction.setText(R.string.collab_get_lock_explain);
			bAction.setText(R.string.collab_get_lock);
			bAction.setVisibility(View.VISIBLE);
			bEdit.setText(R.string.collab_edit_view);
		}
		updateLockImage(collab);

		textMembersTitle.setText(collab.getPendingMembers() > 0
				? getString(R.string.collab_members_title_pending, collab.getPendingMembers())
				: getString(R.string.collab_members_title));
		// Invitations only while the session has room for one more member.
		bInvite.setVisibility(collab.isLoaded() && collab.members.size() + collab.getPendingMembers() < collab.getMaxMembers()
				? View.VISIBLE : View.GONE);
		progressMessages.setVisibility(loadingMessages ? View.VISIBLE : View.GONE);
		// The adapters show copies: the requests replace or extend the session's lists off the UI
		// thread.
		listMessagesAdapter.rows = new ArrayList<ModelCollabMessage>(collab.messages);
		listMessagesAdapter.notifyDataSetChanged();
		listMembersAdapter.rows = new ArrayList<ModelCollabMember>(collab.members);
		listMembersAdapter.notifyDataSetChanged();
	}

	/**
	 * The lock holder's photo, as the song list shows it.
	 */
	private void updateLockImage(ModelCollabSession collab) {
		// With no one holding the turn, no photo is shown.
		if (!collab.isLocked()) {
			imageProfileLock.setVisibility(View.GONE);
			return;
		}
		imageProfileLock.setVisibility(View.VISIBLE);
		String hash = collab.getLockPersonImg();
		// Without an image hash, the placeholder is shown and nothing is fetched.
		if (hash == null || hash.length() == 0) {
			imageProfileLock.setImageResource(R.drawable.unknown_person_small);
			return;
		}
		String username = collab.getLockedBy();
		String url = ModelSettings.instance().getSiteUrl() + "person/img/" + Util.encodeUrlParam(username);
		try {
			// The cache key pairs the username with the hash, so a new hash fetches a new file. A
			// file that does not decode leaves the current image in place.
			app().getImageCache().loadImageFromUrl(username + "_" + hash, url, new CacheImage.OnCacheLoadedListener() {
				public void onCacheLoaded(File file) {
					Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bmImg != null) {
						imageProfileLock.setImageBitmap(bmImg);
					}
				}
			});
		} catch (ExceptionLoops e) {
			e.printStackTrace();
		}
	}

	/** A list of the room: each row inflated from the layout and filled by bind. */
	abstract class RowsAdapter<T> extends ListsAdapter
	{
		private LayoutInflater inflater = LayoutInflater.from(CollabRoomAct.this);
		private int layout;
		/**
		 * Replaced as a whole by updateUI with a copy of the session's list.
		 */
		private ArrayList<T> rows = new ArrayList<T>();

		RowsAdapter(int layout) {
			this.layout = layout;
		}

		abstract void bind(View view, T row);

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are only rebound; the font change runs once, when a row is inflated.
			if (view == null) {
				view = inflater.inflate(layout, null);
				Util.changeFont((ViewGroup) view);
			}
			bind(view, rows.get(position));
			return view;
		}
	}
}
