package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Groupes auxquels le compte est abonne.
 */
public class MesGroupesWS extends BaseWS {

	public ArrayList<GroupeMessages> groupesMessages = new ArrayList<>();

	public MesGroupesWS(ActivityBase parent) {
		super(parent);
		mWsService = "MesGroupes.aspx";
		addIdentification();
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		NodeList nodes = doc.getElementsByTagName("GROUPE");
		groupesMessages.clear();
		for(int i = 0; i < nodes.getLength(); i++){
			groupesMessages.add(getGroupeMessagesFromNode(nodes.item(i), null));
		}
		mActivity.onWSCompleted(this);
	}
}
