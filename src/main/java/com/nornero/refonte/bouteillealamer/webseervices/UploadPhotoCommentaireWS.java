/*
 * Uploads a photo as a comment on one message. The device's user id and signature, the account
 * name when logged in and the message id go as text fields, and the file goes as a posted part.
 * Success is reported to the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Envoi d'un commentaire photo (multipart : les champs texte ne sont pas encodes).
 */
public class UploadPhotoCommentaireWS extends BaseWS {

	public UploadPhotoCommentaireWS(ActivityBase parent, File photo, String messageId) {
		super(parent);
		mWsService = "UploadPhotoCommentaire.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		// Without an account, no ua field is sent at all, rather than an empty one.
		if(compte != null){
			addParameter("ua", compte);
		}
		addParameter("mid", messageId);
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
