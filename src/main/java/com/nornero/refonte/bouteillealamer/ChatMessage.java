package com.nornero.refonte.bouteillealamer;

/**
 * Un message de la chatbox (BaseWS.getChatMessageFromNode).
 */
public class ChatMessage {

	/**
	 * Every field starts as an empty string rather than null.
	 */
	public String id = "";
	public String pseudo = "";
	public String content = "";
	public String date = "";
	public String idSender = "";
	public String statutSender = "";
}
