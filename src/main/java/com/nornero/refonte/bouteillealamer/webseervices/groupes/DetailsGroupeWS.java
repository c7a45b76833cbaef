package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Details d'un groupe (avec l'abonnement du compte) et ses dernieres bouteilles.
 */
public class DetailsGroupeWS extends BaseWS {

	/**
	 * Stays null when the call fails or the response holds no GROUPE.
	 */
	public GroupeMessages groupeMessages = null;

	public DetailsGroupeWS(ActivityBase parent, String groupeId) {
		super(parent);
		mWsService = "DetailsGroupe.aspx";
		addIdentification();
		addParameter("gid", groupeId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		NodeList nodesGroupe = doc.getElementsByTagName("GROUPE");
		// A reply without GROUPE goes to onWSFailed even though mFailed is not set.
		if(nodesGroupe.getLength() == 0){
			mActivity.onWSFailed(this);
			return;
		}
		// les bouteilles du groupe peuvent etre soeurs ou filles du noeud GROUPE
		NodeList nodesMessages = doc.getElementsByTagName("MESSAGE");
		// Only the first GROUPE is used; any others are ignored.
		groupeMessages = getGroupeMessagesFromNode(nodesGroupe.item(0), nodesMessages);
		mActivity.onWSCompleted(this);
	}
}
