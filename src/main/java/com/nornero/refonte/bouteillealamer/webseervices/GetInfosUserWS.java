/*
 * Fetches the current user's details from GetInfosUser.aspx, sending the account, user id and
 * signature. The response must contain PREMIUM, INFOS_USER and EMAIL elements, checked in that
 * order. A missing element reports failure and stops parsing. The premium flag goes into the
 * preferences, while the profile text and email are kept in public fields for the activity.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetInfosUserWS extends BaseWS {
	
	/**
	 * Both fields keep their previous values (empty at first) if parsing stops early.
	 */
	public String infosUser = "";
    public String emailRecup = "";
	
	public GetInfosUserWS(ActivityBase activity) {
        super(activity);

        this.mWsService = "GetInfosUser.aspx";
        this.addParameter("a", Account.getInstance().getAccount());
        this.addParameter("u", UserId.getInstance().getUserId(activity));
        this.addParameter("sig", UserId.getInstance().getUidSignature(activity));
	}
	
	@Override
	public void parseWSResponse(Document root) {
        if (mFailed) return;

        // Verification du statut premium ou non
		NodeList nodePremium = root.getElementsByTagName("PREMIUM");
		if (nodePremium.getLength() == 0) {
			mActivity.onWSFailed(this);
			return;
		}

		Node premiumNode = nodePremium.item(0);
		
		// Premium is true when the text starts with "1". It is saved before the later checks, so
		// it stays set even if INFOS_USER or EMAIL is missing.
		PreferencesFactory.sharedInstance().setPremium(premiumNode.getTextContent().startsWith("1"));
		

		// recuperation des infos user profil
		NodeList nodesInfosUser = root.getElementsByTagName("INFOS_USER");

        // Si pas de balise information utilisateur, erreur (vide si pas d'info utilisateur)
		if (nodesInfosUser.getLength() == 0) {
			mActivity.onWSFailed(this);
			return;
		}
		else
		{
			Node nodeInfosUser = nodesInfosUser.item(0);
			this.infosUser = nodeInfosUser.getTextContent();
			
			
			// recuperation de l'email du compte utilisateur associe
			NodeList nodeEmail = root.getElementsByTagName("EMAIL");
			// When EMAIL is missing, failure is reported after infosUser has already been
			// assigned.
			if (nodeEmail.getLength() == 0) {
				mActivity.onWSFailed(this);
				return;
			}
			
			Node nEmailRecup = nodeEmail.item(0);
			this.emailRecup = nEmailRecup.getTextContent();
			
			mActivity.onWSCompleted(this);
		}
	}
}
