/*
 * Creates an account through the CreerCompte service, sending the password as an MD5 hex digest,
 * and on an error answer keeps the server's first ERROR_MESSAGE for the caller.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreerCompteWS extends BaseWS {
	
	public String messageErreur ="";
	public CreerCompteWS(ActivityBase parent, String compte, String motDePasse, String mail, String pseudo) {
		super(parent);
		mWsService = "CreerCompte.aspx";
		addParameter("a",compte);
		addParameter("u",  UserId.getInstance().getUserId(mActivity));
		// Only the hex digest leaves the device, never the plain password.
		addParameter("p", md5( motDePasse ));
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
		// en cas d'échec de l'encodage, le compte est envoyé comme pseudo
		String pseudoEncode = compte;
		try {
			pseudoEncode = URLEncoder.encode(pseudo, "UTF-8");
		} catch (Exception e) {}
		addParameter("pseudo", pseudoEncode);
		// The e parameter is sent only when a mail is given.
		if(mail!=null){
			addParameter("e", mail);
		}
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			// Runs before call() fires onWSError, so messageErreur is already set when the
			// activity reads it; any exception, such as a null document, leaves it empty.
			try {
				NodeList listeMessages = doc.getElementsByTagName("ERROR_MESSAGE");
				if(listeMessages.getLength()>0){
					Node msg =  listeMessages.item(0);
					messageErreur =  msg.getTextContent();
				}
			} catch (Exception e) {
			}
			
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
