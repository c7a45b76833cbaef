package com.nornero.refonte.bouteillealamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Une conversation privee : ses messages, le dernier ajoute en tete.
 */
public class Conversation {

	private String mId;
	private List<MessagePrive> mMessages = new ArrayList<MessagePrive>();

	public Conversation(String conversationId) {
		mId = conversationId;
	}

	public String getId() {
		return mId;
	}

	public void addMessage(MessagePrive mp) {
		// Inserting at index 0 keeps the newest addition first, at the cost of shifting the whole
		// list on each insert.
		mMessages.add(0, mp);
	}

	public void clearMessages() {
		mMessages.clear();
	}

	// le dernier ajoute (le resume de la liste des conversations), null si la conversation est vide
	public MessagePrive getFirstMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(0);
	}

	// une copie : l'adapter garde et modifie la liste recue
	public List<MessagePrive> getMessages() {
		return new ArrayList<MessagePrive>(mMessages);
	}

	// date (yyyy-MM-dd HH:mm:ss) du MP le plus recent, cle de tri de la liste des conversations
	public String getDateDernierMPId() {
		// Starting from "" lets any non-empty date win. An empty conversation, or one with only
		// blank dates, returns "".
		String date = "";
		for (MessagePrive mp : mMessages) {
			// String comparison orders dates correctly only because "yyyy-MM-dd HH:mm:ss" is
			// fixed-width.
			if (mp.mDate.compareTo(date) > 0)
				date = mp.mDate;
		}
		return date;
	}
}
