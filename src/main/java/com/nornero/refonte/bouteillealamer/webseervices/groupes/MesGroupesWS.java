/*
 * Requests the groups the identified account is subscribed to. On a successful response it
 * replaces the public groupesMessages list with the groups parsed from the document, then notifies
 * the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Groupes auxquels le compte est abonne.
 */
public class MesGroupesWS extends BaseWS {

	/**
	 * Empty until a successful response arrives.
	 */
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
		groupesMessages = getGroupesFromDoc(doc);
		mActivity.onWSCompleted(this);
	}
}
