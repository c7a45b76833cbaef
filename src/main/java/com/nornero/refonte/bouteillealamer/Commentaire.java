/*
 * Plain holder for one bottle comment: public fields default to empty, false or zero, and two
 * helpers read the content as an uploaded image path.
 */
package com.nornero.refonte.bouteillealamer;

import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

/**
 * Un commentaire de bouteille (GetCommentaireMessageWS, CommentairesDAO).
 */
public class Commentaire {

	public String id = "";
	public String contenu = "";
	public String pseudo = "";
	public String senderGroupId = "";
	public String idSender = "";
	public String statutSender = "";
	public String date = "";
	public boolean isFromMessageCreator = false;
	// numero affiche dans la liste
	public int num = 0;

	public boolean isPhoto() {
		return contenu.startsWith("/imgs/");
	}

	/**
	 * Keeps the text before the first ';', drops its first character and prepends the base URL:
	 * "/imgs/a.jpg;x" gives base + "imgs/a.jpg".
	 */
	public String getImagePath() {
		return BaseWS.getBaseUrl() + contenu.split(";")[0].substring(1);
	}
}
