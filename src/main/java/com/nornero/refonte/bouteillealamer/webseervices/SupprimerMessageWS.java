package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class SupprimerMessageWS extends BaseWS {

	private String messageId;

	public SupprimerMessageWS(ActivityBase parent, String messageId) {
		super(parent);
		mWsService = "SupprimerMessage.aspx";
		this.messageId = (messageId == null) ? "" : messageId;
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		addParameter("mid", this.messageId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// la bouteille supprimee ne doit plus apparaitre dans le cache local
		BouteillesDAO.deleteMessage(messageId);
		mActivity.onWSCompleted(this);
	}
}
