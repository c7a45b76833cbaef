package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Charge la liste complete des bouteilles suivies (commentees ou aimees), la persiste et remplit
 * le buffer lu par MesCommentairesActivity.
 */
public class GetMessagesSuivisWS extends BaseWS {

	public GetMessagesSuivisWS(ActivityBase parent) {
		super(parent);
		mWsService = "GetMessagesSuivis.aspx";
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
		List<BALMMessage> messagesSuivis = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			messagesSuivis.add(getMessageFromNode(nodes.item(i)));
		}
		// la reponse donne la liste complete : le cache local des bouteilles suivies est remplace
		BouteillesDAO.deleteBouteillesSuivies();
		BouteillesDAO.persisteBouteillesSuivies(messagesSuivis);
		Messages.getInstance().peuplerUserComments(messagesSuivis, true);
		mActivity.onWSCompleted(this);
	}
}
