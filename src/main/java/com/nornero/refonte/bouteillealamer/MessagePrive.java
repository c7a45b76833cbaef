/*
 * Plain holder for one private message, every field defaulting to an empty string; getImagePath
 * turns an image content into a server URL.
 */
package com.nornero.refonte.bouteillealamer;

import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

/**
 * Un message prive (BaseWS.getMPFromNode, MessagesPrivesDAO, ConversationsDAO).
 */
public class MessagePrive {

	public String mId = "";
	public String mContent = "";
	public String pseudo = "";
	public String statutSender = "";
	public String mCompteSender = "";
	public String mCompteDest = "";
	public String mIdSender = "";
	public String mIdReceiver = "";
	public String mDate = "";
	public String mConversationId = "";
	public String supprime = "";
	public String mLu = "";

	/**
	 * Expects content like "/imgs/a.jpg;x": the text before the first ';', minus its first
	 * character, is appended to the base URL.
	 */
	public String getImagePath() {
		return BaseWS.getBaseUrl() + mContent.split(";")[0].substring(1);
	}
}
