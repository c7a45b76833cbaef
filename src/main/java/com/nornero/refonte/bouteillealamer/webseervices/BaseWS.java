/*
 * Base for web service calls that build a parameter map, send it to a server endpoint over HTTP,
 * parse the XML answer and report back to an ActivityBase. A subclass sets mWsService and its
 * parameters in its constructor. call() then either appends the sorted parameters to a GET query
 * or, after addPostParameter, posts them as multipart form fields with one file. The answer's
 * STATUS decides between parseWSResponse, which subclasses override to read their fields, and the
 * activity's onWSError; transport failures go to onWSFailed instead. All instances share one
 * OkHttpClient and a static error counter, and the static helpers turn MESSAGE, GROUPE and private
 * message nodes into model objects.
 */
package com.nornero.refonte.bouteillealamer.webseervices;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.ChatMessage;
import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.WSStatusErrorException;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class BaseWS {
	
	/**
	 * The endpoint root can be replaced with the balm.baseUrl system property; the service name is
	 * appended directly, so a replacement root needs its trailing slash.
	 */
	static public String getBaseUrl(){
		return System.getProperty("balm.baseUrl", "https://balm.cmog-service.com/");
	}
	
	
	private final static String TAG = "BalmWS";
	/**
	 * call() resets this to false at the start of each request.
	 */
	public static boolean cancelAllCalls = false;

	private static final String baseUrl = "/balm.cmog-service.com/";

	protected ActivityBase mActivity;
	/**
	 * A TreeMap keeps keys sorted, so query and form fields always go out in alphabetical key
	 * order; adding a key twice keeps the last value.
	 */
	TreeMap<String,String> mParams;
	/**
	 * Full request URL of the last call(), with the query included for GET requests.
	 */
	public String url;
	/**
	 * The same URL with the root removed, such as "AddShout.aspx?lng=fr&", returned by
	 * getFullUrl().
	 */
	String fullUrlAppel ="";
	protected static final int MULTIPART_ENTITY =1;
	protected static final int STRING_ENTITY =2;
	MultipartUtility mMultipart =null;
	/**
	 * Shared by every GET request; incCompteurAppelsErreurs replaces it with a fresh client after
	 * each counted error.
	 */
	public static OkHttpClient client = new okhttp3.OkHttpClient();
	protected String mWsService =null;
	/**
	 * Set when the transport or the STATUS check fails; subclasses test it in parseWSResponse to
	 * tell an error answer from a success.
	 */
	protected boolean mFailed = false;
	/**
	 * Selects the request branch in call(): STRING_ENTITY, set by the constructor, or
	 * MULTIPART_ENTITY once addPostParameter has run.
	 */
	int addEntity =0;
	
	String mFileParam = null;
	File mFile =  null;
	

	/**
	 * Forces subclasses through the constructor that sets the activity and creates the parameter
	 * map.
	 */
	private BaseWS(){}

	protected BaseWS(ActivityBase parent) {
		mActivity =  parent;
		mParams =  new TreeMap<String,String>();
		addEntity = STRING_ENTITY;
	}

	protected void addParameter(String key, String value){
		mParams.put(key, value);
	}

	/**
	 * Switches call() to a multipart POST; only one file is kept, so a second call replaces both
	 * the file and its field name.
	 */
	protected void addPostParameter(String paramName, File file){
		mFile =file;
		mFileParam = paramName;
		addEntity = MULTIPART_ENTITY;
	}

	// identifie l'appelant : l'appareil, sa signature et le compte s'il y en a un
	protected void addIdentification(){
		addParameter("uid", UserId.getInstance().getUserId(mActivity));
		addParameter("sig", UserId.getInstance().getUidSignature(mActivity));
		// The account is sent only when one exists, URL-encoded because call() does not encode
		// values; if encoding fails, ua is left out.
		String compte = Account.getInstance().getAccount();
		if(compte != null){
			try {
				addParameter("ua", URLEncoder.encode(compte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	// les bouteilles (noeuds MESSAGE) d'une reponse
	protected static ArrayList<BALMMessage> getMessagesFromDoc(Document doc){
		// getElementsByTagName searches the whole document at any depth in document order, so
		// nested MESSAGE nodes are included; with none, the list is empty.
		NodeList nodes = doc.getElementsByTagName("MESSAGE");
		ArrayList<BALMMessage> messages = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			messages.add(getMessageFromNode(nodes.item(i)));
		}
		return messages;
	}

	// les groupes (noeuds GROUPE) d'une reponse, sans leurs messages
	protected static ArrayList<GroupeMessages> getGroupesFromDoc(Document doc){
		NodeList nodes = doc.getElementsByTagName("GROUPE");
		ArrayList<GroupeMessages> groupes = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			// Passing null leaves each group's message list as GroupeMessages creates it.
			groupes.add(getGroupeMessagesFromNode(nodes.item(i), null));
		}
		return groupes;
	}

	/**
	 * On failure it reports onWSError, and on success it reports onWSCompleted and resets the
	 * error counter; with no activity it does nothing. The subclasses shown override it without
	 * resetting the counter.
	 */
	protected void parseWSResponse(Document responseDoc){
		if(mFailed || mActivity == null){
			if(mActivity!=null) mActivity.onWSError(this, new Exception("could not parse answer"));
		}
		else{
			mActivity.onWSCompleted(this);
			reinitCompteurAppelsErreurs();
		}
	}

	public String getFullUrl(){
		return fullUrlAppel;
	}
	
	public void call(){
		Document xml = null;
		// Each call starts from a clean state, so an instance can be called again after a failure.
		cancelAllCalls = false;
		mFailed = false;
		// Multipart requests use this bare URL; only the GET branch appends the query.
		url = getBaseUrl() + mWsService;
		
		if(addEntity == STRING_ENTITY)
		{
			try{
				{	
					// From {b=2, a=1} this builds root + "Svc.aspx?a=1&b=2&": keys sorted, values
					// trimmed but not encoded, and a trailing '&' after the last pair.
					url += "?";
					for(Entry<String,String> entr: mParams.entrySet()){
						url += entr.getKey()+ "=" + entr.getValue().trim() +"&";
					}
					
					fullUrlAppel =  url.replace(getBaseUrl(), "");
					Log.d("baseWs", "appel webservice  "+  url);
					// A null document covers a non-200 HTTP code as well as a network or parse
					// exception caught inside getXmlFromUrl.
					xml = getXmlFromUrl(url);
					if(xml == null){
						Log.d("baseWs", "webservice a l'url "+ url +" a renvoyé null ...");
						mFailed = true;
						incCompteurAppelsErreurs();
						if(mActivity!=null) {
							Log.d("baseWs", "webservice a l'url "+ url +" webservice error ...");
							mActivity.messageErreur = "reponse serveur vide";
							mActivity.onWSFailed(this);
						}
						
						return ;
					}
				}
				
			}catch(Exception ex){
				// Errors whose message contains "Canceled" are not counted and leave the HTTPS
				// preference alone; any other exception calls enableHttps(false) and counts an
				// error.
				if(!ex.getMessage().contains("Canceled")){
					PreferencesFactory.sharedInstance().enableHttps(false);
					incCompteurAppelsErreurs();
				}
				mFailed = true;
				if(mActivity!=null) {
					Log.d("baseWs", "webservice a l'url "+ url +" webservice error ...");
					mActivity.messageErreur = "exception :"+ ex.getMessage();
					mActivity.onWSFailed(this);
				}
				return ;
			}
		}

		if(addEntity == MULTIPART_ENTITY){
			try {
				MultipartUtility multipart =  new MultipartUtility(url, "UTF-8");
				for(Entry<String, String> param: mParams.entrySet()){
					multipart.addFormField(param.getKey(), param.getValue());
				}

				multipart.addFilePart(mFileParam, mFile);
				// finish2 returns the raw answer text; a null or blank answer is handled like an
				// empty server response.
				String res =  multipart.finish2();
				if(res!=null && res.trim().length()>0) {
					xml= getXMLFromString(res);
					
				}
				else{
					incCompteurAppelsErreurs();
					mFailed =  true;
					if(mActivity!=null) {
						Log.d("baseWs", "webservice a l'url "+ url +" webservice error ...");
						mActivity.messageErreur = "multipart reponse nulle ou vide";
						mActivity.onWSFailed(this);
					}
					return;
				}
			} catch (Exception e) { 
				if(!e.getMessage().contains("Canceled")){
					PreferencesFactory.sharedInstance().enableHttps(false);
					incCompteurAppelsErreurs();
				}
				mFailed =  true;
				if(mActivity!=null) {
					Log.d("baseWs", "webservice a l'url "+ url +" webservice error ...");
					mActivity.messageErreur = "multipart exception "+ e.getMessage();
					mActivity.onWSFailed(this);
				}
				return ;
			}
		}
		
		// An answer without an accepted STATUS is still handed to parseWSResponse with mFailed
		// set, then reported through onWSError rather than onWSFailed.
		if(!checkWSREsponse(xml)){
			mFailed=true;
			
			// the error details (ERROR_MESSAGE...) are parsed before onWSError reads them
			parseWSResponse(xml);
			if(mActivity!=null) {
				Log.d("baseWs", "webservice a l'url "+ url +" webservice error ...");
				mActivity.onWSError(this, new WSStatusErrorException());
			}
			return;
		}
		// Success path: the subclass reads its fields and notifies the activity.
		parseWSResponse(xml);
	}

	// statut accepté : OK ou KO2
	private boolean checkWSREsponse(Document doc) {
		// Status is matched by prefix: "OK" or "OK_X" passes silently, "KO2" passes but is logged,
		// and "KO" fails. A missing STATUS node throws inside the try and yields false.
		boolean toReturn =  false;
			try {
				String answer = doc.getElementsByTagName("STATUS").item(0).getTextContent();
				if(!answer.startsWith("OK")){
					Log.e("BaseWS", "Webeervice "+ mWsService +" retour "+ answer);
				}
				 if(answer.startsWith("OK") || answer.startsWith("KO2")){
					toReturn = true;
				}
			} catch (Exception e) {
			}
			return toReturn;
	}

	static int compteurAppelsErreurs = 0;
	
	/**
	 * Besides counting, it evicts pooled connections and swaps in a new client, so the next
	 * request opens fresh connections; it shares the class lock with getXmlFromUrl.
	 */
	public synchronized static void incCompteurAppelsErreurs(){
		compteurAppelsErreurs++; 
		client.connectionPool().evictAll();
		client =  new okhttp3.OkHttpClient();
	}
	
	public synchronized static void reinitCompteurAppelsErreurs(){ compteurAppelsErreurs =0; } 

	/**
	 * Counts errors since the last reinitCompteurAppelsErreurs.
	 */
	public synchronized static int getNbAppelsErreurs(){ return compteurAppelsErreurs;}

	/**
	 * Static and synchronized, so GET requests from all instances run one at a time, and the
	 * client cannot be replaced while one is in flight.
	 */
	protected synchronized static Document getXmlFromUrl(String url) throws ParserConfigurationException, SAXException, IOException{
		// noCache asks for a fresh answer instead of a cached one.
		final Request request =  new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(url).build();
		try{
			final Response response =  client.newCall(request).execute();
			final int code =  response.code();
			// Any code other than 200 gives null; the response is closed because its body is never
			// read.
			if(code != HttpURLConnection.HTTP_OK){
				Log.e(TAG, url +" : Le serveur a renvoye un code HTTP "+ code);
				response.close();
				return null;
			}
			final ResponseBody body =  response.body();
			// body.string() reads the whole body and closes it; a parse error lands in the catch
			// below and also gives null.
			return getXMLFromString(body.string());
		}
		catch(Exception ex){
			if(!ex.getMessage().contains("Canceled")){
				PreferencesFactory.sharedInstance().enableHttps(false);
				incCompteurAppelsErreurs();
			}
			Log.e(TAG, url +" : Le serveur a renvoye une exception"+ ex.getMessage());
			return null;
		}
	}


	private static Document getXMLFromString(String body) throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
		// pas de DOCTYPE ni d'entités externes dans les réponses
		factory.setExpandEntityReferences(false);
		// The feature is parser-specific; if the parser does not support it, the exception is
		// ignored and parsing goes on with entity expansion off only.
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder docBuilder =  factory.newDocumentBuilder();
		return docBuilder.parse(new InputSource(new StringReader(body)));
	}

	public final boolean isOnline() {
		// Needs a non-null activity; true only when an active network exists and reports itself
		// connected.
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(ActivityBase.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return ((netInfo != null) && netInfo.isConnected());
	}

	/**
	 * construit un ChatMessage à partir d'un noeud XML, en séparant le pseudo et le contenu
	 */
	protected static ChatMessage getChatMessageFromNode(Node node) {
		ChatMessage message =  new ChatMessage();

		// Only direct children are read, with names compared case-insensitively; a repeated tag
		// overwrites the earlier value, and a missing one leaves the ChatMessage default.
		NodeList childNodes = node.getChildNodes();
		for (int i =0 ;i<childNodes.getLength();i++) {
			Node tempNode = childNodes.item(i);

			if (tempNode.getNodeName().equalsIgnoreCase("CONTENT")) {
				StringBuilder pseudo = new StringBuilder();
				StringBuilder content = new StringBuilder();
				BALMMessage.extractPseudoAndContent(tempNode.getTextContent(),pseudo, content);
				message.pseudo = pseudo.toString();
				message.content = content.toString();
			}

			if (tempNode.getNodeName().equalsIgnoreCase("ID")) {
				message.id = tempNode.getTextContent();
			}
			
			if (tempNode.getNodeName().equalsIgnoreCase("DATE")) {
				message.date = tempNode.getTextContent();
			}
			
			if (tempNode.getNodeName().equalsIgnoreCase("SENDER")) {
				message.idSender = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("STATUT_SENDER")) {
				message.statutSender = tempNode.getTextContent();
			}
		}
		return message;
	}
	/**
	 * Reads the group's own fields from its direct children; a non-null messages list replaces the
	 * group's messages with one BALMMessage per node, in order, while null keeps the list as it
	 * is.
	 */
	protected static GroupeMessages getGroupeMessagesFromNode(Node node, NodeList messages) {
		GroupeMessages message =  new GroupeMessages();

		NodeList childNodes = node.getChildNodes();
		for (int i =0 ;i<childNodes.getLength();i++) {
			Node tempNode = childNodes.item(i);
			if (tempNode.getNodeName().equalsIgnoreCase("ID")) {
				message.id = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("NOM")) {
				message.nom = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("DESC")) {
				message.description = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("NB_MEMBRES")) {
				message.nbMembres = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("IS_ABONNE")) {
				message.isAbonne = tempNode.getTextContent();
			}
		}
		if(messages!=null){
			message.messages.clear();
			for (int i = 0; i < messages.getLength(); i++) {
				Node node_msg = messages.item(i);
				BALMMessage balmMsg = BaseWS.getMessageFromNode(node_msg);
		
				message.messages.add(balmMsg);
			}
		}
		return message;
	}
	protected static BALMMessage getMessageFromNode(Node node) {
		BALMMessage message =  new BALMMessage();

		// Children map to fields as in getChatMessageFromNode: direct children only,
		// case-insensitive, last occurrence wins.
		NodeList childNodes = node.getChildNodes();
		for (int i =0 ;i<childNodes.getLength();i++) {
			Node tempNode = childNodes.item(i);
			if (tempNode.getNodeName().equalsIgnoreCase("CATEGORIE")) {
				message.cat = tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("CATEGORIE_ID")) {
				message.catId = tempNode.getTextContent();
			}

			if (tempNode.getNodeName().equalsIgnoreCase("CONTENT")) {
				String strMessage =  tempNode.getTextContent();
				// Content with "/imgs/" anywhere is kept whole with an empty pseudo; other content
				// is split into pseudo and text by extractPseudoAndContent.
				if(strMessage.contains("/imgs/")){
					message.pseudo = "";
					message.content= strMessage;
				}
				else{
					StringBuilder pseudo = new StringBuilder();
					StringBuilder content = new StringBuilder();
					BALMMessage.extractPseudoAndContent(tempNode.getTextContent(),pseudo, content);
					message.pseudo = pseudo.toString();
					message.content = content.toString();
				}
			}
			if (tempNode.getNodeName().equalsIgnoreCase("STATUT_SENDER")) {
				message.statutSender = tempNode.getTextContent();
			}

			if (tempNode.getNodeName().equalsIgnoreCase("GROUPE_ID")) {
				message.groupeId = tempNode.getTextContent();
			}

			if (tempNode.getNodeName().equalsIgnoreCase("IS_AUTHOR")) {
				// True only for "1" after trimming; "0", "true" or blank give false.
				message.isAuthor = (tempNode.getTextContent().trim().equals("1"));
			}
			
			
			if (tempNode.getNodeName().equalsIgnoreCase("GROUPE_NOM")) {
				message.groupeNom =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("ID")) {
				message.id =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("VALIDE")) {
				message.valide =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("NBCOMMS")) {
				// Counters go through Integer.parseInt, so non-numeric or blank text throws
				// NumberFormatException out of this method and out of getMessagesFromDoc.
				message.nbComms =  Integer.parseInt( tempNode.getTextContent());
			}
			if (tempNode.getNodeName().equalsIgnoreCase("NBLIKES")) {
				message.nbLikes =  Integer.parseInt( tempNode.getTextContent());
			}
			if (tempNode.getNodeName().equalsIgnoreCase("NBVUES")) {
				message.nbVues =  Integer.parseInt( tempNode.getTextContent());
			}
			if (tempNode.getNodeName().equalsIgnoreCase("DATE_ORG")) {
				message.dateorg =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("DATE")) {
				message.date =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("SENDER")) {
				message.idSender =  tempNode.getTextContent();
			}
			if (tempNode.getNodeName().equalsIgnoreCase("DATE_DERNIER_COMM")) {
				message.dateDernierComm =  tempNode.getTextContent();
			}
		}
		if(message.content.startsWith("/imgs/")){
			String imgUrl = message.content.split(";")[0].substring(1);
		}

		return message;
	}
	protected static MessagePrive getMPFromNode(Node node) {
		MessagePrive message =  new MessagePrive();
		// Same image and pseudo handling as getMessageFromNode; here GROUPE carries the
		// conversation id and DEST the receiver.
		NodeList childNodes = node.getChildNodes();
		for (int i =0 ;i<childNodes.getLength();i++) {
			Node child = childNodes.item(i);
			if (child.getNodeName().equalsIgnoreCase("CONTENT")) {
				String strMessage =  child.getTextContent();
				if(strMessage.contains("/imgs/")){
					message.pseudo = "";
					message.mContent= strMessage;
				}
				else{
					StringBuilder pseudo =  new StringBuilder();
					StringBuilder content =  new StringBuilder();
					BALMMessage.extractPseudoAndContent(child.getTextContent(), pseudo, content);
					message.pseudo = pseudo.toString();
					message.mContent= content.toString();
				}
				
			}
			if (child.getNodeName().equalsIgnoreCase("SENDER_ACC")) {
				message.mCompteSender = child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("DEST_ACC")) {
				message.mCompteDest= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("STATUT_SENDER")) {
				message.statutSender= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("ID")) {
				message.mId= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("DATE")) {
				message.mDate= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("SENDER")) {
				message.mIdSender= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("SUPPRIME")) {
				message.supprime= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("DEST")) {
				message.mIdReceiver= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("LU")) {
				message.mLu= child.getTextContent();
			}
			if (child.getNodeName().equalsIgnoreCase("GROUPE")) {
				message.mConversationId= child.getTextContent();
			}
		}
		
		return message;

	}
	/**
	 * Returns the MD5 of s as 32 lowercase hex characters, or null if MD5 is unavailable; the
	 * bytes come from the platform default charset.
	 */
	protected String md5(String s) {
		String md5Str = null;

		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] hash = digest.digest();
			int len = hash.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				// Each byte becomes two digits, high nibble first: 0x0a gives "0a" and 0xf3 gives
				// "f3". The masks keep only the nibble's bits, so sign extension of negative bytes
				// does not leak in.
				sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(hash[i] & 0x0f, 16));
			}
			md5Str = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Str;
	}

}
