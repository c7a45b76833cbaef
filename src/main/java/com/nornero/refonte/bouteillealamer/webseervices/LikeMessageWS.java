package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class LikeMessageWS extends BaseWS {

	public LikeMessageWS(ActivityBase parent, String messageId) {
		super(parent);
		mWsService = "LikeMessage.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		addParameter("mid", (messageId == null) ? "" : messageId);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
