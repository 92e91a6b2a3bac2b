package net.pellaro.android.Views.Main;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Dialog;

import java.util.ArrayList;

import net.pellaro.android.Models.Collab.ModelCollabInvitationReply;

public class MainCollabInvitationDialog extends Dialog {
	public MainCollabInvitationDialog(MainAct act, ArrayList<ModelCollabInvitationReply> invitations) { super(act); }
}
