package com.nornero.refonte.bouteillealamer.webseervices.groupes;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Dernieres bouteilles publiees dans les groupes du compte, lues ensuite via
 * Messages.getGroupesMessages().
 */
public class DerniersMessagesMesGroupesWS extends BaseWS {

	public DerniersMessagesMesGroupesWS(ActivityBase parent) {
		super(parent);
		mWsService = "DerniersMessagesMesGroupes.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		NodeList nodes = doc.getElementsByTagName("MESSAGE");
		List<BALMMessage> messagesGroupes = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			messagesGroupes.add(getMessageFromNode(nodes.item(i)));
		}
		Messages.getInstance().peuplerGroupesMessages(messagesGroupes, true);
		mActivity.onWSCompleted(this);
	}
}
