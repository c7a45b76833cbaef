/*
 * Uploads a photo as a new bottle. Identification fields, the optional account name, category,
 * group and language go as text fields, and the file goes as a posted part. Completion is reported
 * without reading the response.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Envoi d'une bouteille photo (multipart : les champs texte ne sont pas encodes).
 */
public class UploadPhotoWS extends BaseWS {

	public UploadPhotoWS(ActivityBase parent, File photo, String categorieId, String groupeId) {
		super(parent);
		mWsService = "UploadPhoto.aspx";
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			addParameter("ua", compte);
		}
		// photo postee dans un groupe : aucune categorie choisie, on prend la categorie des groupes
		String categorie = categorieId;
		// A null, empty or blank category id such as "  " is replaced by the groups category id,
		// so a photo posted to a group is still sent with a category.
		if(categorie == null || categorie.trim().length() == 0){
			categorie = String.valueOf(Categories.categorieIdGroupes);
		}
		addParameter("cat", categorie);
		addParameter("groupe", groupeId);
		addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
		addPostParameter("photo", photo);
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		mActivity.onWSCompleted(this);
	}
}
