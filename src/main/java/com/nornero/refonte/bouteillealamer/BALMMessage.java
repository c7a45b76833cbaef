package com.nornero.refonte.bouteillealamer;

import android.text.Html;

import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

/**
 * Une bouteille : champs remplis par BaseWS.getMessageFromNode ou par BouteillesDAO.
 */
public class BALMMessage implements Comparable<BALMMessage> {

	// couleurs HTML associees a Color.RED et Color.rgb(4,180,4) dans les adapters
	public static String rouge = "#FF0000";
	public static String vert = "#04B404";

	/**
	 * These three flags are static, so they hold one value for the whole app rather than one per
	 * bottle.
	 */
	public static boolean isDedicace = false;
	public static boolean isCompulsoryFirstMessage = false;
	public static String messageEnCours = "";

	public String id = "";
	public String content = "";
	public String pseudo = "";
	public String cat = "";
	public String catId = "";
	public String statutSender = "";
	public String groupeId = "";
	public String groupeNom = "";
	public String dateorg = "";
	public String date = "";
	public String dateDernierComm = "";
	public String idSender = "";
	public String valide = "";
	public int nbComms = 0;
	public int nbLikes = 0;
	public int nbVues = 0;
	public boolean isAuthor = false;
	public boolean flagUnreadPreCalc = false;

	/**
	 * Separe le " [pseudo]" final ajoute par l'envoyeur : "salut [bob]" donne pseudo "bob" et contenu
	 * "salut". Sans [..] final, pseudo vide et contenu inchange.
	 */
	public static void extractPseudoAndContent(String texte, StringBuilder pseudo, StringBuilder contenu) {
		// The last " [" is used, so a bracket earlier in the text stays in the content: "a [x] b
		// [bob]" gives pseudo "bob" and content "a [x] b".
		int pos = texte.lastIndexOf(" [");
		if (texte.endsWith("]") && pos >= 0) {
			pseudo.append(texte.substring(pos + 2, texte.length() - 1));
			contenu.append(texte.substring(0, pos));
		} else {
			contenu.append(texte);
		}
	}

	public static String html2text(String html) {
		return Html.fromHtml(html).toString();
	}

	public boolean isPhoto() {
		// Photo bottles carry a server-relative path as content rather than text.
		return content.startsWith("/imgs/");
	}

	public boolean isGif() {
		// Both tests are case-sensitive, so a link ending in ".GIF" is not treated as a gif.
		return content.startsWith("http") && content.endsWith(".gif");
	}

	public String getImagePath() {
		// Keeps the text before the first ';' and drops its first character: "/imgs/a.jpg;300"
		// appends "imgs/a.jpg" to the base URL.
		return BaseWS.getBaseUrl() + content.split(";")[0].substring(1);
	}

	// plus recente en premier, comme le DAO (date_der_com desc), puis par date d'envoi
	@Override
	public int compareTo(BALMMessage autre) {
		// The arguments are reversed to sort in descending order. This is plain string comparison,
		// so all dates must share one sortable format.
		int cmp = autre.dateDernierComm.compareTo(dateDernierComm);
		if (cmp == 0)
			cmp = autre.dateorg.compareTo(dateorg);
		return cmp;
	}
}
