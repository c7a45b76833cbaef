/*
 * Sends a private message through the EnvoiMessagePrive service, either inside an existing
 * conversation or as the start of a new one, and reads back the status and the conversation id the
 * server returns.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.IPGetter;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;

public class EnvoiMessagePriveWS extends BaseWS {
	String newConversationId =null;
	public String codeRetour =null;
	public EnvoiMessagePriveWS(ActivityBase parent, String idDest, String shout, String conversationId, Boolean withStatusSender, String pseudo) {
		super(parent);
		mWsService = "EnvoiMessagePrive.aspx";
		addParameter("did", UserId.getInstance().getUserId(mActivity));
		addParameter("rid",  idDest);
		// lang, groupe and msg share this try, so an encoding failure drops all of them along with
		// p.
		try {
			addParameter("p", URLEncoder.encode(pseudo, "UTF-8"));
			addParameter("lang", PreferencesFactory.sharedInstance().getLanguage());
			//la conversation est définie si c'est un MP dans une conversation en cours, sinon c'est null, conversation sera renvoyée en réponse
			if(conversationId!= null){
				addParameter("groupe", conversationId);
			}
			String origine ="";
			// A new conversation, with a null or empty id, quotes the origin message in a
			// blockquote before the text; an empty id still sends an empty groupe.
			if(conversationId ==null || conversationId.isEmpty()){
				origine ="<blockquote>"+ parent.getResources().getString(R.string.suite_a) + Conversations.getInstance().messageOrigineNewMp +"</blockquote>";
			}
			addParameter("msg", URLEncoder.encode(origine + shout, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		addParameter("ip", IPGetter.getInstance().getIP());
		addParameter("with_statut_sender", withStatusSender ? "1" : "0");
	}
	@Override
	public void parseWSResponse(Document doc) {
		if(mFailed){
			return;
		}
		// STATUS may start with "OK" or "KO2" here, since call() accepts both; the first GROUPE
		// element gives the conversation id.
		codeRetour =  doc.getElementsByTagName("STATUS").item(0).getTextContent();
		newConversationId =  doc.getElementsByTagName("GROUPE").item(0).getTextContent();
		mActivity.onWSCompleted(this);
	}
	public String getNewConversationId(){
		return newConversationId;
	}
	
	
}
