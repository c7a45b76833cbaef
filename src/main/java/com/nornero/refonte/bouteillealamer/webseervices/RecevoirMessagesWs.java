package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Recoit un lot de bouteilles a lire et remplit la file de reception (Messages.nextMessage).
 */
public class RecevoirMessagesWs extends BaseWS {

	public RecevoirMessagesWs(ActivityBase parent) {
		super(parent);
		mWsService = "RecevoirMessages.aspx";
		PreferencesFactory prefs = PreferencesFactory.sharedInstance();
		addIdentification();
		// identifiants des bouteilles deja vues, separes par des ;
		StringBuilder vues = new StringBuilder();
		// Example: seen ids 12 and 40 give "12;40". The order follows the map's key iteration.
		for(String idVu : prefs.getAllNbVuesMessages().keySet()){
			if(vues.length() > 0){
				vues.append(";");
			}
			vues.append(idVu);
		}
		try {
			// categories activees, de la forme ";3;5;12"
			addParameter("cats", URLEncoder.encode(Categories.getInstance().getEnabledCategoriesForWS(), "UTF-8"));
			// URLEncoder turns each ';' into %3B before sending.
			addParameter("vues", URLEncoder.encode(vues.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// Photos and texts are two separate switches; when both are off, the call still goes out.
		addParameter("photos", prefs.getRecevoirPhotos() ? "1" : "0");
		addParameter("textes", prefs.getRecevoirTextes() ? "1" : "0");
		addParameter("lang", prefs.getLanguage());
	}

	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		List<BALMMessage> messagesRecus = getMessagesFromDoc(doc);
		// une reponse vide relancerait la reception en boucle (ReceptionActivity.nextMessage)
		if(messagesRecus.isEmpty()){
			mActivity.onWSFailed(this);
			return;
		}
		// The queue is filled before the completion callback, so the activity finds it ready.
		Messages.getInstance().peuplerMessagesRecus(messagesRecus, true);
		mActivity.onWSCompleted(this);
	}
}
