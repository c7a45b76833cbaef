package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Derniers groupes crees.
 */
public class DerniersGroupesCreesWS extends BaseWS {

	public ArrayList<GroupeMessages> groupesMessages = new ArrayList<>();

	public DerniersGroupesCreesWS(ActivityBase parent) {
		super(parent);
		mWsService = "DerniersGroupesCrees.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		String langue = PreferencesFactory.sharedInstance().getLanguage();
		if(langue != null){
			addParameter("lang", langue);
		}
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
