package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.ResultatsRecherche;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SearchWS extends BaseWS {

	public SearchWS(ActivityBase parent, String motsRecherche) {
		super(parent);
		mWsService = "Search.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		try {
			if(compte != null){
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			}
			addParameter("search", URLEncoder.encode((motsRecherche == null) ? "" : motsRecherche.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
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
		NodeList nodes = doc.getElementsByTagName("MESSAGE");
		ArrayList<BALMMessage> resultats = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			resultats.add(getMessageFromNode(nodes.item(i)));
		}
		ResultatsRecherche.getInstance().setResultats(resultats);
		mActivity.onWSCompleted(this);
	}
}
