/*
 * Registers or unregisters the device push token with the server. The first constructor signs the
 * call with the current account and remembers the token it sends. The second takes the account and
 * user id as arguments and signs with uid and sig instead. On success, a registration with a
 * non-blank token is stored in the preferences as the token last sent, and the activity is then
 * notified.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class InscritPush extends BaseWS {

	// jeton envoye pour une inscription, null pour une desinscription
	private String tokenInscrit = null;

	// inscription du jeton push pour le compte courant
	public InscritPush(ActivityBase parent) {
		super(parent);
		mWsService = "InscritPush.aspx";
		tokenInscrit = PreferencesFactory.sharedInstance().getTokenPush();
		addIdentification();
		try {
			addParameter("token", URLEncoder.encode(tokenInscrit, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("push", "1");
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	// desinscription : construit avant Account.removeAccount() a la deconnexion, qui oublie l'identifiant signe ici
	public InscritPush(ActivityBase parent, String compte, String userId) {
		super(parent);
		mWsService = "InscritPush.aspx";
		// Identity goes as uid plus sig rather than through addIdentification, and the account is
		// sent URL-encoded as ua.
		addParameter("uid", userId);
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		try {
			addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			addParameter("token", URLEncoder.encode(PreferencesFactory.sharedInstance().getTokenPush(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("push", "0");
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// The unregistering constructor leaves tokenInscrit null, so only a registration stores
		// the token, and a blank token is not stored either.
		if(tokenInscrit != null && tokenInscrit.trim().length() > 0){
			PreferencesFactory.sharedInstance().setLaskTokenRegisteredToWs(tokenInscrit);
			PreferencesFactory.sharedInstance().setTokenSentToBalmServer(true);
		}
		mActivity.onWSCompleted(this);
	}
}
