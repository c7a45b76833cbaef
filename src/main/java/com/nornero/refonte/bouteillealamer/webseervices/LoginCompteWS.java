/*
 * Logs an account in with the account name and an md5 hash of the password, then stores the
 * premium status when the reply carries one. On a refusal it only reads the error message, to set
 * compteVerrouille before the error callback runs.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoginCompteWS extends BaseWS {

	/**
	 * True when the refusal message, trimmed and lower-cased, starts with "verrouill", e.g.
	 * "Verrouillé"; stays false on success or on other errors.
	 */
	public boolean compteVerrouille = false;

	public LoginCompteWS(ActivityBase parent, String compte, String motDePasse) {
		super(parent);
		mWsService = "LoginCompte.aspx";
		// CreerCompteActivity envoie le compte tel que saisi : on le normalise comme Account.setAccount
		String compteNormalise = compte.trim().toLowerCase();
		try {
			addParameter("a", URLEncoder.encode(compteNormalise, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("u", UserId.getInstance().getUserId(mActivity));
		// The password itself is not sent here, only md5(motDePasse).
		addParameter("p", md5(motDePasse));
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			// BaseWS.call appelle onWSError ensuite : on lit seulement la cause du refus
			try {
				NodeList listeMessages = doc.getElementsByTagName("ERROR_MESSAGE");
				if(listeMessages.getLength()>0){
					compteVerrouille = listeMessages.item(0).getTextContent().trim().toLowerCase().startsWith("verrouill");
				}
			} catch (Exception e) {
			}
			return;
		}
		// statut premium facultatif dans la reponse
		NodeList nodePremium = doc.getElementsByTagName("PREMIUM");
		if(nodePremium.getLength()>0){
			// Any text starting with "1", e.g. "1" or "10", means premium; without a PREMIUM tag
			// the stored status is left unchanged.
			PreferencesFactory.sharedInstance().setPremium(nodePremium.item(0).getTextContent().trim().startsWith("1"));
		}
		mActivity.onWSCompleted(this);
	}
}
