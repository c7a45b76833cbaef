package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Charge la liste complete des bouteilles suivies (commentees ou aimees), la persiste et remplit
 * le buffer lu par MesCommentairesActivity.
 */
public class GetMessagesSuivisWS extends BaseWS {

	public GetMessagesSuivisWS(ActivityBase parent) {
		super(parent);
		mWsService = "GetMessagesSuivis.aspx";
		addIdentification();
	}

	@Override
	public void parseWSResponse(Document doc) {
		// On failure neither the cache nor the buffer is touched, and no callback is sent from
		// here.
		if(mFailed){
			return;
		}
		ArrayList<BALMMessage> messagesSuivis = getMessagesFromDoc(doc);
		// la reponse donne la liste complete : le cache local des bouteilles suivies est remplace
		BouteillesDAO.deleteBouteillesSuivies();
		BouteillesDAO.persisteBouteillesSuivies(messagesSuivis);
		// The cache is replaced before the buffer is filled, so both hold the same list.
		Messages.getInstance().peuplerUserComments(messagesSuivis, true);
		// Completion is reported only after the buffer is filled, so the activity reads the new
		// list.
		mActivity.onWSCompleted(this);
	}
}
