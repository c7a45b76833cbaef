package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Envoi d'un message prive photo (multipart : les champs texte ne sont pas encodes).
 */
public class UploadPhotoMpWs extends BaseWS {

	public UploadPhotoMpWs(ActivityBase parent, File photo, String destinataireId, String conversationId) {
		super(parent);
		mWsService = "UploadPhotoMp.aspx";
		// The sender's id travels as did, not uid, yet sig signs it the same way.
		addParameter("did", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		// A null destinataireId leaves rid out entirely, while a null conversationId still sends
		// an empty groupe.
		if(destinataireId != null){
			addParameter("rid", destinataireId);
		}
		// conversation vide : le serveur cree (ou retrouve) la conversation
		addParameter("groupe", (conversationId == null) ? "" : conversationId);
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
		addPostParameter("photo", photo);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
