/*
 * Publishes a new bottle, optionally dedicated to an email address or posted in a group. getIdCree
 * exposes the id the server assigns, once onWSCompleted fires. A reply without an ID element goes
 * to onWSFailed instead, and the id stays null.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PublierMessageWS extends BaseWS {

	/**
	 * Null until parseWSResponse reads an ID element.
	 */
	protected String idCree = null;

	public PublierMessageWS(ActivityBase parent, String categorieId, String message, Boolean withStatusSender, String pseudo, String emailDedicace, String groupeId) {
		super(parent);
		mWsService = "PublierMessage.aspx";
		addIdentification();
		try {
			addParameter("msg", URLEncoder.encode(message, "UTF-8"));
			addParameter("pseudo", URLEncoder.encode(pseudo, "UTF-8"));
			addParameter("dedicace", URLEncoder.encode(emailDedicace, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// bouteille de groupe : aucune categorie choisie, on prend la categorie des groupes
		String categorie = categorieId;
		// A null, empty or blank categorieId such as "  " falls back to
		// Categories.categorieIdGroupes.
		if(categorie == null || categorie.trim().length() == 0){
			categorie = String.valueOf(Categories.categorieIdGroupes);
		}
		addParameter("cat", categorie);
		// Null is treated like FALSE and sends "0".
		addParameter("with_statut_sender", Boolean.TRUE.equals(withStatusSender) ? "1" : "0");
		addParameter("groupe", groupeId);
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// l'id de la bouteille creee sert de parent aux commentaires de suite
		NodeList nodesId = doc.getElementsByTagName("ID");
		if(nodesId.getLength() == 0){
			mActivity.onWSFailed(this);
			return;
		}
		idCree = nodesId.item(0).getTextContent().trim();
		mActivity.onWSCompleted(this);
	}

	public String getIdCree(){
		return idCree;
	}
}
