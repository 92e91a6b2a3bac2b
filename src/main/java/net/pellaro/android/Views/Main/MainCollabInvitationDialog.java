package net.pellaro.android.Views.Main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Models.Collab.ModelCollabInvitationReply;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;

import org.xmlpull.v1.XmlSerializer;

/**
 * Shows the collab invitations not answered yet, one at a time: accept or decline sends the
 * answer (collab reply_invitation) and reloads the list (an accepted invitation's song joins
 * it), later goes on to the next one.
 */
public class MainCollabInvitationDialog extends Dialog {

	private MainAct act;
	private ArrayList<ModelCollabInvitationReply> invitations;
	/** Position of the invitation on screen. */
	private int current = -1;
	private TextView textHeader;
	private TextView textMessage;

	public MainCollabInvitationDialog(MainAct act, ArrayList<ModelCollabInvitationReply> invitations) {
		super(act, R.style.PellaroThemeDialog);
		this.act = act;
		// A copy: each answer reloads the container's list in place.
		this.invitations = new ArrayList<ModelCollabInvitationReply>(invitations);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_collab_invitation_dialog);

		textHeader = (TextView) findViewById(R.id.TextInvitationHeader);
		textMessage = (TextView) findViewById(R.id.TextInvitationMessage);
		findViewById(R.id.ButtonAccept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reply(true);
			}
		});
		findViewById(R.id.ButtonDecline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reply(false);
			}
		});
		findViewById(R.id.ButtonLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});
		showNext();
	}

	/**
	 * Shows the next invitation without an answer after the current one, or closes.
	 */
	private void showNext() {
		// The increment comes first, so "later" leaves the one on screen behind, and answered ones
		// are skipped. After the last one, current equals the list's size.
		for (current++; current < invitations.size(); current++) {
			ModelCollabInvitationReply invitation = invitations.get(current);
			if (!invitation.resolved()) {
				textHeader.setText(act.getString(R.string.invitation_title,
					invitation.getUsername(), invitation.getSongName()));
				textMessage.setText(invitation.getMessage());
				return;
			}
		}
		// Also reached straight from onCreate when no invitation is unanswered or the list is
		// empty.
		dismiss();
	}

	private void reply(final boolean accepted) {
		// Taken before the request, since showNext in post moves current on.
		final ModelCollabInvitationReply invitation = invitations.get(current);
		new RequestService(act, R.string.processing).execute("collab",
			App.TASK_REQUEST_COLLAB_REPLY_INVITATION, new RequestServiceCallback() {
				@Override
				public void prepare(XmlSerializer out) throws IOException {
					invitation.toXml(out, accepted);
				}

				@Override
				public Object execute(Request request) {
					// The reply's content is not read; reaching post counts as done.
					return Boolean.TRUE;
				}

				@Override
				public void post(Task<Object> sender) {
					// Marked only in post, after the request. The copy holds the same invitation
					// objects as the list it was made from.
					if (accepted) {
						invitation.accept();
					} else {
						invitation.decline();
					}
					// The list, its invitations and their count come again from the server.
					act.updateBanks();
					// Moves on within this dialog's own copy, which the reload above leaves as it
					// is.
					showNext();
				}
			});
	}
}
