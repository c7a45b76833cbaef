/*
 * Checks the local database and message parsing. Bottles persisted through BouteillesDAO come back
 * for the account that was current when they were saved, newest comment first and with every field
 * intact. Another account reads none of them. BALMMessage.extractPseudoAndContent separates a
 * trailing bracketed pseudo from the text and leaves earlier brackets in place.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The local database as the app opens it, and the rule that every text sent ends with " [pseudo]". */
public class ModelAndStorageTest extends AppTestBase {

	/**
	 * Builds a bottle in which only the id, the content and the last-comment date vary; the other
	 * fields are fixed so they can be checked after the round trip.
	 */
	private static BALMMessage bouteille(String id, String contenu, String dateDernierComm) {
		BALMMessage b = new BALMMessage();
		b.id = id;
		b.content = contenu;
		b.pseudo = "bob";
		b.catId = "5";
		b.cat = "Divers";
		b.dateorg = "2026-12-01 10:00:00";
		b.dateDernierComm = dateDernierComm;
		b.nbLikes = 3;
		return b;
	}

	@Test
	public void myBottlesPersistedAreReadBackForTheirAccountOnly() {
		// The current account is set before persisting, and the rows are then read back for it.
		Account.getInstance().setAccount("Alice");
		BouteillesDAO.persisteMesBouteilles(Arrays.asList(
				bouteille("12", "premiere", "2026-12-02 08:00:00"),
				bouteille("40", "/imgs/photo.jpg", "2026-12-03 08:00:00")));

		List<BALMMessage> lues = BouteillesDAO.getMesBouteilles();
		assertEquals(2, lues.size());
		// newest comment first, every column back in its field
		assertEquals("40", lues.get(0).id);
		assertEquals("/imgs/photo.jpg", lues.get(0).content);
		assertEquals("premiere", lues.get(1).content);
		assertEquals("bob", lues.get(1).pseudo);
		assertEquals(3, lues.get(1).nbLikes);
		// The last sent bottle id is 40, the id of the second bottle persisted.
		assertEquals(Long.valueOf(40), CacheDAO.getLastSentBottleId());

		Account.getInstance().setAccount("bob");
		// "bob" is the pseudo on both bottles, yet reading as account "bob" gives nothing: the
		// rows are keyed by account, not by pseudo.
		assertEquals(0, BouteillesDAO.getMesBouteilles().size());
	}

	@Test
	public void extractPseudoAndContentSplitsOnlyATrailingPseudo() {
		StringBuilder pseudo = new StringBuilder();
		StringBuilder contenu = new StringBuilder();
		BALMMessage.extractPseudoAndContent("Bonjour [la mer] ici [bob]", pseudo, contenu);
		assertEquals("bob", pseudo.toString());
		// Only the final bracket is split off; "[la mer]" stays in the content, and the space
		// before "[bob]" is dropped.
		assertEquals("Bonjour [la mer] ici", contenu.toString());

		pseudo.setLength(0);
		contenu.setLength(0);
		BALMMessage.extractPseudoAndContent("Bonjour [la mer] ici", pseudo, contenu);
		// Without a trailing bracket the pseudo stays empty and the whole text is the content.
		assertEquals("", pseudo.toString());
		assertEquals("Bonjour [la mer] ici", contenu.toString());
	}
}
