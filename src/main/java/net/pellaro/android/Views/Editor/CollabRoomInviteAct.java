/*
 * An Android tab screen for inviting collaborators to the current song's collaboration session:
 * the user can invite one of their bands, or a selection of people found by search, and can view
 * and delete invitations already sent. Each server exchange goes through RequestService with a
 * callback: prepare writes the request XML, execute parses the reply into the ModelCollabSession
 * lists, and post refreshes the three list adapters and calls updateUI. All state lives in the
 * session's lists (invitationsMyBands, invitationsPeople, invitationsSent) and their per-item
 * selected flags. The adapters read those lists, the row listeners change the flags, and updateUI
 * turns the flags into tab and button visibility. The screen needs a current song: onCreate and
 * onResume finish the activity when there is none.
 */
package net.pellaro.android.Views.Editor;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;

import net.pellaro.android.App;
import net.pellaro.android.Models.Collab.ModelCollabSession;
import net.pellaro.android.Models.Collab.ModelCollabStatus;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Common.ListsAdapter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CollabRoomInviteAct
	extends
		TabActivity
{

	/**
	 * Holds the three tabs in the order they are added: band at index 0, then people, then sent.
	 * updateUI relies on that order when it hides child 0 of the tab widget.
	 */
	private TabHost		tabHost;
	// tab bands
	ListView			listBands;
	BandsListAdapter	listBandsAdapter;
	Button				bBandNext;
	// tab people
	ListView			listPeople;
	PeopleListAdapter	listPeopleAdapter;
	Button				bPeopleNext;
	Button				bSearchName;
	Button				bSearchContacted;
	Button				bSearchSimilarStyles;
	TextView			textManageStyles;

	/**
	 * Starts false so the people result list stays hidden. A finished search sets it to true, and
	 * updateUI then shows LinearPeopleList.
	 */
	boolean				isPeopleListExpanded	= false;
	EditText			editName;
	// tab sent invitations
	ListView			listSent;
	SentListAdapter		listSentAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.setFullscreen(this);
		super.onCreate(savedInstanceState);

		// Without a current song, collab() would dereference null, so the activity closes before
		// any view is built.
		if(this.app().modelContainer().getCurrentSong() == null) {
			finish();
		}
		else {
			this.tabHost = getTabHost();
			// The shared layout is inflated into the tab content view first, so the TabBand,
			// TabPeople and TabSent ids exist when each addTab calls setContent.
			LayoutInflater.from(this).inflate(R.layout.collab_room_invite, this.tabHost.getTabContentView(), true);
			this.tabHost
					.addTab(this.tabHost.newTabSpec("band")
							.setIndicator(getResources().getString(R.string.collab_invite_band), null)
							.setContent(R.id.TabBand));
			this.tabHost.addTab(this.tabHost
					.newTabSpec("people")
					.setIndicator(getResources().getString(R.string.collab_invite_people), null)
					.setContent(R.id.TabPeople));
			this.tabHost.addTab(this.tabHost.newTabSpec("sent")
					.setIndicator(getResources().getString(R.string.collab_invite_sent), null)
					.setContent(R.id.TabSent));

			// The adapters and buttons must be created here, before updateUI and before any
			// request's post callback, because both use them without a null check.
			initTabBand();
			initTabPeople();
			initTabSent();

			// refresh
			updateUI(true);
			Util.changeTabs(this);
			Util.changeFont((ViewGroup)getWindow().getDecorView());
		}
	}


	protected App app() {
		return (App)this.getApplication();
	}


	/**
	 * Reads the session through the current song with no null check. Callers depend on onCreate
	 * and onResume having already finished the activity when there is no song.
	 */
	protected ModelCollabSession collab() {
		return this.app().modelContainer().getCurrentSong().collab;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The invitations reload every time the screen comes to the front. Passing initial as true
		// makes updateUI pick the default tab again once the data arrives.
		if(this.app().modelContainer().getCurrentSong() == null) {
			finish();
		}
		else {
			refresh(true);
		}
	}

	/**
	 * Counts the people currently ticked and checks whether one more invitation still fits under
	 * the session's member limit. If it does not, a toast is shown and false is returned.
	 */
	private boolean checkPeopleInvitationsLeft() {
		int checkedCount = 0;
		for(int i = 0; i < this.collab().invitationsPeople.size(); i++) {
			if(this.collab().invitationsPeople.get(i).selected) {
				checkedCount++;
			}
		}
		// Existing members, ticked people and already sent invitations must stay strictly below
		// the maximum, leaving room for the one being added. For example, with 2 members, 1 ticked
		// and 1 sent against a maximum of 5, 4 < 5 passes and the new tick brings the total to 5.
		// The next attempt gives 5 < 5, which fails.
		boolean valid = this.collab().getCountMembers() + checkedCount + this.collab().invitationsSent.size() < this.collab().getMaxMembers();
		if(!valid) {
			Util.showLongToast(this,getString(R.string.collab_invite_left_limit));
		}
		return valid;
	}

	/**
	 * Runs only when there is a session. The initial flag is passed on to updateUI after loading,
	 * so that only the first load chooses the default tab.
	 */
	private void refresh(final boolean initial) {
		if(this.collab() != null) {
			RequestService rest = new RequestService(this, R.string.loading);
			// This request loads invitations. The false flag tells the loader that this is the plain
			// view, as opposed to search results.
			rest.execute("collab", App.TASK_REQUEST_COLLAB_GET_INVITATIONS, new RequestServiceCallback() {

				@Override
				public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
					CollabRoomInviteAct.this.collab().prepareServiceViewInvitations(s);
				}


				@Override
				public Object execute(Request request) throws XmlPullParserException, IOException {
					// Stays FALSE when the reply body is null or empty. In that case the lists are
					// not reloaded, but post still notifies the adapters and updates the UI.
					Object result = Boolean.FALSE;
					String xml = request.getContentAsString();

					if((xml != null) && (xml.length() > 0)) {
						XmlPullParser r = Xml.newPullParser();
						r.setInput(new StringReader(xml));
						CollabRoomInviteAct.this.collab().loadInvitationsFromXml(r, false);
						result = Boolean.TRUE;
					}
					return result;
				}


				@Override
				public void post(Task<Object> task) {
					CollabRoomInviteAct.this.listBandsAdapter.notifyDataSetChanged();
					CollabRoomInviteAct.this.listPeopleAdapter.notifyDataSetChanged();
					CollabRoomInviteAct.this.listSentAdapter.notifyDataSetChanged();
					// Runs after any load, including an empty one, so the button visibility always
					// reflects the current selected flags.
					updateUI(initial);
				}
			});
		}
	}


	/**
	 * The isContacted and styles flags select which search the server runs. Each of the three
	 * buttons passes at most one of them as true, and the name button passes both as false.
	 */
	private void search(final boolean isContacted, final boolean styles) {
		RequestService rest = new RequestService(this, R.string.loading);
		// The same invitations request is sent with search options. The name is read from editName when the
		// request is prepared, not when the button is clicked.
		rest.execute("collab", App.TASK_REQUEST_COLLAB_GET_INVITATIONS, new RequestServiceCallback() {

			@Override
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				CollabRoomInviteAct.this.collab().prepareServiceViewInvitations(s, true, isContacted, styles, editName.getText().toString());
			}


			@Override
			public Object execute(Request request) throws XmlPullParserException, IOException {
				Object result = Boolean.FALSE;
				String xml = request.getContentAsString();

				if((xml != null) && (xml.length() > 0)) {
					XmlPullParser r = Xml.newPullParser();
					r.setInput(new StringReader(xml));
					CollabRoomInviteAct.this.collab().loadInvitationsFromXml(r, true);
					result = Boolean.TRUE;
				}
				return result;
			}


			@Override
			public void post(Task<Object> task) {
				listBandsAdapter.notifyDataSetChanged();
				listPeopleAdapter.notifyDataSetChanged();
				listSentAdapter.notifyDataSetChanged();
				// Search results are what reveal the people list. A plain refresh never sets this,
				// so before the first search the list stays hidden.
				isPeopleListExpanded = true;
				updateUI(false);
			}
		});
	}


	protected void initTabBand() {
		this.listBands = (ListView)findViewById(R.id.ListBands);
		this.listBandsAdapter = new BandsListAdapter();
		this.listBands.setAdapter(this.listBandsAdapter);
		this.bBandNext = (Button)findViewById(R.id.ButtonBandNext);
		this.bBandNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The band tab allows only one selection, so the loop stops at the first selected
				// band and hands its name to the message dialog. With no band selected the dialog
				// gets an empty string, but the Next button is hidden in that state.
				String toName = "";
				for(int i = 0; i < collab().invitationsMyBands.size(); i++) {
					if(collab().invitationsMyBands.get(i).selected) {
						toName += collab().invitationsMyBands.get(i).name;
						break;
					}
				}
				// The true flag marks this as a band invitation. The same flag is later passed to
				// sendInvitation and from there to getInvitationTo.
				CollabRoomInviteMessageDialog d = new CollabRoomInviteMessageDialog(CollabRoomInviteAct.this, toName, true);
				d.show();
			}
		});
	}


	protected void initTabPeople() {
		this.listPeople = (ListView)findViewById(R.id.ListPeople);
		this.listPeopleAdapter = new PeopleListAdapter();
		this.listPeople.setAdapter(this.listPeopleAdapter);
		this.bPeopleNext = (Button)findViewById(R.id.ButtonPeopleNext);
		this.bPeopleNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a display list of the ticked people's names joined by ", ". For example,
				// names A and C out of A, B, C give "A, C". The lastChecked flag keeps a separator
				// from appearing before the first name.
				String toName = "";
				boolean lastChecked = false;
				for(int i = 0; i < collab().invitationsPeople.size(); i++) {
					if(collab().invitationsPeople.get(i).selected) {
						if(lastChecked) {
							// not the first
							toName += ", ";
						}
						toName += collab().invitationsPeople.get(i).name;
						lastChecked = true;
					}
				}
				CollabRoomInviteMessageDialog d = new CollabRoomInviteMessageDialog(CollabRoomInviteAct.this, toName, false);
				d.show();
			}
		});
		this.bSearchName = (Button)findViewById(R.id.ButtonSearch);
		this.bSearchName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check minimum length
				if(editName.getText().toString().trim().length() < 4) {
					Util.showError(CollabRoomInviteAct.this, getResources().getString(R.string.register_username_min), false);
				}
				else {
					search(false, false);
				}
			}
		});
		this.bSearchContacted = (Button)findViewById(R.id.ButtonSearchContacted);
		this.bSearchContacted.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(true, false);
			}
		});
		this.bSearchSimilarStyles = (Button)findViewById(R.id.ButtonSearchStyles);
		this.bSearchSimilarStyles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(false, true);
			}
		});
		this.textManageStyles = (TextView)findViewById(R.id.TextManageStyles);
		// The whole text is underlined so that it looks like a link.
		SpannableString content = new SpannableString(getText(R.string.manage_styles));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textManageStyles.setText(content);
		textManageStyles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the signed-in user's profile page, built from the username stored in
				// ModelSettings, through an intent that Util builds.
				Intent launchBrowser = Util.getOpenUrlIntent(CollabRoomInviteAct.this,  ModelSettings.instance().getProfileUrl(ModelSettings.instance().getUsername()));
				startActivity(launchBrowser);
			}
		});
		this.editName = (EditText)findViewById(R.id.EditName);
		// Pressing the keyboard's search action hides the keyboard and then goes through the
		// search button's click handler. The length check therefore applies to keyboard searches
		// as well.
		this.editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
					bSearchName.performClick();
					handled = true;
				}
				return handled;
			}
		});
	}


	protected void initTabSent() {
		this.listSent = (ListView)findViewById(R.id.ListSent);
		this.listSentAdapter = new SentListAdapter();
		this.listSent.setAdapter(this.listSentAdapter);
		// The sent list provides the long-press menu that onCreateContextMenu and
		// onContextItemSelected handle.
		registerForContextMenu(listSent);
	}


	/**
	 * Turns the session lists into visibility. The band tab appears only when the user has bands,
	 * each Next button appears only while something is selected, and firstTime decides whether the
	 * default tab is reselected.
	 */
	protected void updateUI(boolean firstTime) {
		if(!this.collab().invitationsMyBands.isEmpty()) {
			// show tab band
			this.tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
			if(firstTime) {
				// first tab by default
				this.tabHost.setCurrentTabByTag("band");
			}
			boolean isBandSelected = false;
			for(int i = 0; i < this.collab().invitationsMyBands.size(); i++) {
				if(this.collab().invitationsMyBands.get(i).selected) {
					isBandSelected = true;
					break;
				}
			}
			if(isBandSelected) {
				this.bBandNext.setVisibility(View.VISIBLE);
			}
			else {
				this.bBandNext.setVisibility(View.GONE);
			}
			// check band status (availability)
			if(this.collab().isBandAssociated()) {
				this.listBands.setEnabled(false);
				this.bBandNext.setVisibility(View.GONE);
			}
			else {
				this.listBands.setEnabled(true);
			}
		}
		else {
			// do not show tab band
			this.tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
			// With no bands, the people tab becomes the default, but only on the first update so
			// that the user's current tab is not changed later.
			if(firstTime) {
				// first tab by default
				this.tabHost.setCurrentTabByTag("people");
			}
		}

		// The people list is shown only once a search has set isPeopleListExpanded.
		this.findViewById(R.id.LinearPeopleList).setVisibility(this.isPeopleListExpanded ? View.VISIBLE : View.GONE);
		boolean isPeopleSelected = false;
		for(int i = 0; i < this.collab().invitationsPeople.size(); i++) {
			if(this.collab().invitationsPeople.get(i).selected) {
				isPeopleSelected = true;
				break;
			}
		}
		if(isPeopleSelected) {
			this.bPeopleNext.setVisibility(View.VISIBLE);
		}
		else {
			this.bPeopleNext.setVisibility(View.GONE);
		}
	}


	/**
	 * Shows the user's bands as radio rows. The check listener enforces that at most one band is
	 * selected at a time.
	 */
	public class BandsListAdapter
			extends
				ListsAdapter
	{

		private LayoutInflater	inflater	= LayoutInflater.from(CollabRoomInviteAct.this);


		@Override
		public int getCount() {
			// Returns 0 when the song is gone, so the list can still be measured after the session
			// has disappeared.
			return CollabRoomInviteAct.this.app().modelContainer().getCurrentSong() == null
					? 0
					: CollabRoomInviteAct.this.collab().invitationsMyBands.size();
		}


		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View inflated = this.inflater.inflate(R.layout.collab_room_invite_row_band, null);
			ViewHolder holder = new ViewHolder();
			holder.checkName = (RadioButton)inflated.findViewById(R.id.CheckName);
			inflated.setTag(holder);
			Util.changeFont((ViewGroup)inflated);

			// initialize
			holder.checkName.setText(CollabRoomInviteAct.this.collab().invitationsMyBands.get(position).name);
			// The checked state is set before the listener is attached, so building a selected
			// band's row does not fire it and rebuild the list.
			holder.checkName.setChecked(CollabRoomInviteAct.this.collab().invitationsMyBands.get(position).selected);
			// Checking a row clears every band's flag and sets only this one, giving single
			// selection across rows. Unchecking clears only this one. The list is then rebuilt and
			// updateUI shows or hides Next.
			holder.checkName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						// deselect all
						for(int i = 0; i < CollabRoomInviteAct.this.collab().invitationsMyBands.size(); i++) {
							CollabRoomInviteAct.this.collab().invitationsMyBands.get(i).selected = false;
						}
						// select this
						CollabRoomInviteAct.this.collab().invitationsMyBands.get(position).selected = true;
					}
					else {
						CollabRoomInviteAct.this.collab().invitationsMyBands.get(position).selected = false;
					}
					notifyDataSetChanged();
					updateUI(false);
				}
			});
			// Rows follow the list's enabled state, which updateUI turns off when a band is
			// already associated.
			holder.checkName.setEnabled(CollabRoomInviteAct.this.listBands.isEnabled());
			Util.changeFont(parent);

			return inflated;
		}


		class ViewHolder {

			RadioButton	checkName;
		}
	}

	/**
	 * Shows the people from the last load or search as checkbox rows, with an online or offline
	 * icon and a status icon.
	 */
	public class PeopleListAdapter
			extends
				ListsAdapter
	{

		private LayoutInflater	inflater	= LayoutInflater.from(CollabRoomInviteAct.this);


		@Override
		public int getCount() {
			return CollabRoomInviteAct.this.app().modelContainer().getCurrentSong() == null
					|| CollabRoomInviteAct.this.collab() == null
							? 0
							: CollabRoomInviteAct.this.collab().invitationsPeople.size();
		}


		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View inflated = this.inflater.inflate(R.layout.collab_room_invite_row_person, null);
			ViewHolder holder = new ViewHolder();
			holder.checkName = (CheckBox)inflated.findViewById(R.id.CheckName);
			holder.textName = (TextView)inflated.findViewById(R.id.TextName);
			holder.imageActive = (ImageView)inflated.findViewById(R.id.ImageStatusActive);
			holder.imageStatus = (ImageView)inflated.findViewById(R.id.ImageCollabStatus);
			holder.linearRow = (RelativeLayout)inflated.findViewById(R.id.LinearRow);
			inflated.setTag(holder);
			Util.changeFont((ViewGroup)inflated);

			// Rows at positions beyond the current list size are left as an empty inflated row
			// instead of indexing past the end.
			if(position < this.getCount()) {
				final ModelCollabSession.ModelInvitationPerson currentPerson = CollabRoomInviteAct.this.collab().invitationsPeople.get(position);
				holder.textName.setText(currentPerson.name);
				// Only READY_TO_COLLAB shows an icon, and the drawable is looked up for that same status.
				if(currentPerson.collabStatus == ModelCollabStatus.READY_TO_COLLAB) {
					holder.imageStatus.setVisibility(View.VISIBLE);
					holder.imageStatus.setImageResource(ModelCollabStatus.getDrawable(ModelCollabStatus.READY_TO_COLLAB));
				}
				else {
					holder.imageStatus.setVisibility(View.GONE);
				}
				if(currentPerson.active) {
					holder.imageActive.setImageResource(R.drawable.status_online);
				}
				else {
					holder.imageActive.setImageResource(R.drawable.status_offline);
				}
				// The checked state is set before the listener is attached, so binding a selected
				// row does not run onRowChecked.
				holder.checkName.setChecked(currentPerson.selected);
				holder.checkName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onRowChecked(currentPerson);
					}
				});
				// Tapping anywhere on the row has the same effect as tapping the checkbox.
				holder.linearRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRowChecked(currentPerson);
					}
				});
			}
			Util.changeFont(parent);

			return inflated;
		}


		/**
		 * Unticking is always allowed. Ticking requires checkPeopleInvitationsLeft to pass,
		 * otherwise the flag is left unchanged.
		 */
		private void onRowChecked(ModelCollabSession.ModelInvitationPerson currentPerson) {
			if(currentPerson.selected || checkPeopleInvitationsLeft()) {
				// toggle
				currentPerson.selected = !currentPerson.selected;
			}
			// The rebuild runs even when the toggle is refused, so a checkbox the user just ticked
			// is redrawn unticked from the model.
			notifyDataSetChanged();
			updateUI(false);
		}


		class ViewHolder {

			CheckBox		checkName;
			TextView		textName;
			ImageView		imageActive;
			ImageView		imageStatus;
			RelativeLayout	linearRow;
		}
	}

	/**
	 * Shows one row per sent invitation with its recipient, its sender prefixed by the "by"
	 * string, and its moment text.
	 */
	public class SentListAdapter
			extends
				ListsAdapter
	{

		private LayoutInflater	inflater	= LayoutInflater.from(CollabRoomInviteAct.this);


		@Override
		public int getCount() {
			return CollabRoomInviteAct.this.app().modelContainer().getCurrentSong() == null
					|| CollabRoomInviteAct.this.collab() == null
							? 0
							: CollabRoomInviteAct.this.collab().invitationsSent.size();
		}


		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ModelCollabSession.ModelInvitationSent currentSent = CollabRoomInviteAct.this.collab().invitationsSent.get(position);
			View inflated = this.inflater.inflate(R.layout.collab_room_invite_row_sent, null);
			ViewHolder holder = new ViewHolder();
			holder.textTo = (TextView)inflated.findViewById(R.id.TextNameTo);
			holder.textFrom = (TextView)inflated.findViewById(R.id.TextNameFrom);
			holder.textDate = (TextView)inflated.findViewById(R.id.TextDate);
			inflated.setTag(holder);
			Util.changeFont((ViewGroup)inflated);

			holder.textTo.setText(currentSent.to);
			holder.textFrom.setText(getString(R.string.by)+" "+currentSent.from);
			holder.textDate.setText(currentSent.moment);
			Util.changeFont(parent);

			return inflated;
		}


		class ViewHolder {

			TextView	textTo;
			TextView	textFrom;
			TextView	textDate;
		}
	}


	/**
	 * This request sends the invitation. No response body is parsed. When it finishes, the view
	 * moves to the sent tab and reloads the lists so the new invitation appears.
	 */
	public void sendInvitation(final String message, final boolean isBand) {
		// Uses the processing message as the loading text. The recipient string is built only when
		// the request is prepared, so it uses the selection at that moment.
		RequestService rest = new RequestService(this, R.string.processing);
		rest.execute("collab", App.TASK_REQUEST_COLLAB_SEND_INVITATION, new RequestServiceCallback() {

			@Override
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				CollabRoomInviteAct.this.collab().prepareServiceSendInvitation(s, message, getInvitationTo(isBand), isBand);
			}


			@Override
			public Object execute(Request request) throws XmlPullParserException, IOException {
				// no response
				return null;
			}


			@Override
			public void post(Task<Object> task) {
				Util.showToast(CollabRoomInviteAct.this, R.string.collab_invite_done);
				// The sent tab is selected before reloading, so the new invitation appears there
				// once refresh finishes.
				tabHost.setCurrentTabByTag("sent");
				refresh(false);
			}
		});
	}

	/**
	 * The position is passed unchanged to prepareServiceRemoveInvitation, so it must still match
	 * the index in invitationsSent when the request is prepared.
	 */
	private void removeInvitation(final int position) {
		RequestService rest = new RequestService(this, R.string.deleting);
		// This request removes the invitation at the given position in invitationsSent, then reloads
		// the lists.
		rest.execute("collab", App.TASK_REQUEST_COLLAB_REMOVE_INVITATIONS, new RequestServiceCallback() {

			@Override
			public void prepare(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
				CollabRoomInviteAct.this.collab().prepareServiceRemoveInvitation(s, position);
			}


			@Override
			public Object execute(Request request) throws XmlPullParserException, IOException {
				// no response
				return null;
			}


			@Override
			public void post(Task<Object> task) {
				Util.showToast(CollabRoomInviteAct.this, R.string.removed);
				refresh(false);
			}
		});
	}


	/**
	 * Returns the ids of the recipients as the server expects them. For a band it is the id of the
	 * first selected band; for people it is every ticked id joined by commas, for example ids 7
	 * and 12 give "7,12". With nothing selected the result is an empty string.
	 */
	protected String getInvitationTo(boolean band) {
		String result = "";
		if(band) {
			for(int i = 0; i < collab().invitationsMyBands.size(); i++) {
				if(collab().invitationsMyBands.get(i).selected) {
					// The loop stops at the first selected band, the same choice the band Next
					// button uses for the displayed name.
					result += collab().invitationsMyBands.get(i).id;
					break;
				}
			}
		}
		else {
			boolean lastChecked = false;
			for(int i = 0; i < collab().invitationsPeople.size(); i++) {
				if(collab().invitationsPeople.get(i).selected) {
					if(lastChecked) {
						// not the first
						result += ",";
					}
					// Unlike the displayed names, the ids are joined with a bare comma and no
					// space.
					result += collab().invitationsPeople.get(i).id;
					lastChecked = true;
				}
			}
		}
		return result;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Uses the menu info id as the index into invitationsSent to title the menu with that
		// invitation's recipient.
		menu.setHeaderTitle(collab().invitationsSent.get((int)info.id).to);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.collab_invitation_contextual, menu);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The same id-based index is kept for removeInvitation. The final local lets the dismiss
		// listener capture it.
		final int position = (int)info.id;

		if(item.getItemId() == R.id.ItemDelete) {
			final DialogAlert deleteAlert =
					new DialogAlert(CollabRoomInviteAct.this, getResources().getString(R.string.collab_delete_invitation), getResources()
							.getString(R.string.collab_delete_invitation_confirm), "confirm");
			// The dialog's outcome is read when it is dismissed. Only a confirmed dismissal posts
			// the removal to the UI thread, and any other close does nothing.
			deleteAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(deleteAlert.confirmed) {
						CollabRoomInviteAct.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								removeInvitation(position);
							}
						});
					}
				}
			});
			deleteAlert.show();
			// Returns true only for the delete item, marking the menu selection as handled. Other
			// items fall through with false.
			result = true;
		}
		return result;
	}

}
