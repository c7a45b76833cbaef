package com.nornero.refonte.bouteillealamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Un groupe de discussion et ses derniers messages (BaseWS.getGroupeMessagesFromNode).
 */
public class GroupeMessages implements Comparable<GroupeMessages> {

	public String id = "";
	public String nom = "";
	public String description = "";
	public String nbMembres = "0";
	// "1" si abonne
	public String isAbonne = "";
	public List<BALMMessage> messages = new ArrayList<BALMMessage>();

	// listes de groupes triees par nom
	@Override
	public int compareTo(GroupeMessages autre) {
		// The comparison ignores case, so "abc" and "Abc" compare as equal even though equals is
		// not overridden.
		return nom.compareToIgnoreCase(autre.nom);
	}
}
