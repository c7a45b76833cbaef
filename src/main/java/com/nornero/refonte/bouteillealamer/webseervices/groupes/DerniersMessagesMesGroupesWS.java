/*
 * Requests the latest bottles posted in the identified account's groups. On success it parses them
 * into messages and loads them into the shared Messages buffer before the activity is told the
 * call completed.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Dernieres bouteilles publiees dans les groupes du compte, lues ensuite via
 * Messages.getGroupesMessages().
 */
public class DerniersMessagesMesGroupesWS extends BaseWS {

	public DerniersMessagesMesGroupesWS(ActivityBase parent) {
		super(parent);
		mWsService = "DerniersMessagesMesGroupes.aspx";
		addIdentification();
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		ArrayList<BALMMessage> messagesGroupes = getMessagesFromDoc(doc);
		// Filling the buffer first means the activity finds the new list when its onWSCompleted
		// runs.
		Messages.getInstance().peuplerGroupesMessages(messagesGroupes, true);
		mActivity.onWSCompleted(this);
	}
}
