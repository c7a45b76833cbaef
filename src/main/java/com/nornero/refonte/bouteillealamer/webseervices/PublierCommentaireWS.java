/*
 * Posts a comment on a bottle, with the text and pseudo URL-encoded, and keeps the trimmed text of
 * the first STATUS element in codeRetour, for the caller to read once onWSCompleted fires.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class PublierCommentaireWS extends BaseWS {

	// texte du STATUS : "KO2" = l'auteur de la bouteille a filtre l'utilisateur
	public String codeRetour = "";

	public PublierCommentaireWS(ActivityBase parent, String messageId, String commentaire, Boolean withStatusSender, String pseudo) {
		super(parent);
		mWsService = "PublierCommentaire.aspx";
		addIdentification();
		try {
			addParameter("msg", URLEncoder.encode(commentaire, "UTF-8"));
			addParameter("pseudo", URLEncoder.encode(pseudo, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("mid", messageId);
		// Null and FALSE both send "0"; only TRUE sends "1".
		addParameter("with_statut_sender", Boolean.TRUE.equals(withStatusSender) ? "1" : "0");
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// Set before onWSCompleted so the callback already sees it.
		codeRetour = doc.getElementsByTagName("STATUS").item(0).getTextContent().trim();
		mActivity.onWSCompleted(this);
	}
}
