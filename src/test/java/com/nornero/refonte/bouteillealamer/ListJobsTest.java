/*
 * Drives the bottle list screens end to end against the test server. Each test seeds accounts,
 * bottles, comments and likes, either through server or through raw calls, then opens the app. It
 * walks the screens through click handlers named as strings and through Back, and reads the
 * RecyclerView rows. Rows are read by binding every adapter position into a fresh ViewHolder, so
 * lignes and taper see all items and not only those laid out on screen. A row is reported as its
 * text up to the first "...", plus " (non lu)" when its status view is red.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.MesBouteillesActivity;
import com.nornero.refonte.bouteillealamer.activities.MesCommentairesActivity;
import com.nornero.refonte.bouteillealamer.activities.SearchActivity;
import com.nornero.refonte.bouteillealamer.activities.TopBouteillesActivity;
import com.nornero.refonte.bouteillealamer.activities.TopCommentairesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The bottle lists: my bottles, followed bottles, the two top lists and the search. */
public class ListJobsTest extends AppTestBase {

	/**
	 * Base URL that the offline steps put into the balm.baseUrl system property; calls made after
	 * that are expected to end with the network notice or an error alert.
	 */
	private static final String HORS_LIGNE = "http://127.0.0.1:1/";

	@Test
	public void myBottlesShowStoredRowsThenNewOnesWithTheUnreadMarked() {
		String moi = unique("marin"), voisin = unique("voisin");
		server.createAccount(moi, "secret", moi + "@mail.fr");
		server.createAccount(voisin, "secret", voisin + "@mail.fr");
		// Four bottles by moi, of which only "Vent du nord" gets a comment from another account,
		// so the counter must reach exactly 1 and only that row is marked unread.
		server.postBottle(moi, "1", "Amour de la mer", moi);
		long vent = server.postBottle(moi, "1", "Vent du nord", moi);
		server.postBottle(moi, "1", "Phare au loin", moi);
		server.postBottle(moi, "1", "Sable chaud", moi);
		server.postComment(voisin, vent, "Bien vu", voisin);
		// connecter starts the app afresh and logs in with the password "secret" that every
		// account here is created with.
		MenuPrincipalActivity menu = connecter(moi);
		TextView compteur = menu.findViewById(R.id.textButtonReponsesBouteilles);
		waitUntil("one bottle with a new comment", () -> compteur.getText().toString().equals("1"));

		MesBouteillesActivity liste = suivant(menu, "onClickReponsesBouteilles", MesBouteillesActivity.class);
		// Rows are read only once the progress view is GONE, which these screens use as the end of
		// loading.
		attendreListe(liste);
		List<String> lignes = lignes(liste, R.id.mesBouteillesLayout);
		// The row list is passed as the failure message, so a wrong count shows the rows actually
		// read.
		assertEquals(lignes.toString(), 4, lignes.size());
		assertTrue(lignes.toString(), lignes.contains("Vent du nord (non lu)") && lignes.contains("Sable chaud"));
		// On this first opening the filter box is GONE; after the second opening, with five rows,
		// it must be VISIBLE.
		assertEquals(View.GONE, liste.findViewById(R.id.search_mes_bouteilles).getVisibility());

		// a tap opens the bottle; Back goes to the menu, where the bottle now counts as read
		taper(liste, R.id.mesBouteillesLayout, "Vent du nord");
		LireActivity lire = next(LireActivity.class);
		assertTrue(visibleTexts(lire), visibleTexts(lire).contains("Vent du nord"));
		// retour presses Back and expects a new menu to be started; the old menu is not reused.
		menu = retour(lire, MenuPrincipalActivity.class);
		TextView apres = menu.findViewById(R.id.textButtonReponsesBouteilles);
		waitUntil("the counter back to 0", () -> apres.getText().toString().equals("0"));

		// the server now sends only the bottle newer than the stored ones: the four others come from SQLite
		server.postBottle(moi, "1", "Marée haute", moi);
		// Opened from the menu returned by retour, because the earlier menu instance was replaced.
		liste = suivant(menu, "onClickReponsesBouteilles", MesBouteillesActivity.class);
		attendreListe(liste);
		lignes = lignes(liste, R.id.mesBouteillesLayout);
		// Four rows stored from the first opening plus the one new bottle gives 5.
		assertEquals(lignes.toString(), 5, lignes.size());
		assertTrue(lignes.toString(), lignes.contains("Amour de la mer") && lignes.contains("Marée haute"));
		EditText filtre = liste.findViewById(R.id.search_mes_bouteilles);
		assertEquals(View.VISIBLE, filtre.getVisibility());
		// No wait follows setText, so the filter has to act within the text change itself; only
		// the row starting "Amour" is expected to remain.
		filtre.setText("Amour");
		assertEquals("[Amour de la mer]", lignes(liste, R.id.mesBouteillesLayout).toString());
	}

	@Test
	public void followedBottlesShowTheUnreadAndStayReadableOffline() throws Exception {
		String moi = unique("suiveur"), auteur = unique("auteur");
		// The uid returned here lets aimer send a like as this account's device.
		String uid = server.createAccount(moi, "secret", moi + "@mail.fr");
		String uidAuteur = server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long commentee = server.postBottle(auteur, "3", "Rire en mer", auteur);
		// a bottle of a group counts as news of the group, not of the followed bottles
		long groupe = server.createGroup(auteur, unique("Phares"), "Les phares du monde");
		// Published as the author into the group; the group bottle's id is taken from the <ID>
		// element of the reply, and (?s) lets the pattern match across line breaks.
		String publiee = callAs(uidAuteur, "PublierMessage.aspx", "cat=11&groupe=" + groupe + "&pseudo=" + auteur + "&msg=Phare+du+groupe");
		long enGroupe = Long.parseLong(publiee.replaceAll("(?s).*<ID>(\\d+)</ID>.*", "$1"));
		// moi comments and then the author answers, so the group bottle has news for moi.
		server.postComment(moi, enGroupe, "Superbe", moi);
		server.postComment(auteur, enGroupe, "Merci", auteur);
		// This bottle is only liked by moi and the next one is never touched, so the first is
		// listed without a mark and the second is not listed at all.
		long aimee = server.postBottle(auteur, "3", "Blague de phare", auteur);
		server.postBottle(auteur, "3", "Jamais suivie", auteur);
		server.postComment(moi, commentee, "Excellent", moi);
		aimer(uid, aimee);
		// The author's answer comes after moi's comment, which is what makes "Rire en mer" unread.
		server.postComment(auteur, commentee, "Merci", auteur);
		MenuPrincipalActivity menu = connecter(moi);
		TextView compteur = menu.findViewById(R.id.textButtonReponsesCommentaires);
		// The counter is 1 although two rows will show as unread, because the group bottle counts
		// as news of the group.
		waitUntil("one followed bottle with news", () -> compteur.getText().toString().equals("1"));

		MesCommentairesActivity liste = suivant(menu, "onClickReponsesCommentaires", MesCommentairesActivity.class);
		attendreListe(liste);
		List<String> lignes = lignes(liste, R.id.mesCommentairesLayout);
		// Three rows: the commented bottle, the group bottle and the liked one.
		assertEquals(lignes.toString(), 3, lignes.size());
		assertTrue(lignes.toString(), lignes.contains("Rire en mer (non lu)") && lignes.contains("Blague de phare"));
		assertTrue(lignes.toString(), lignes.contains("Phare du groupe (non lu)"));

		// without a network, the rows stored by BouteillesDAO are shown with a notice
		menu = retour(liste, MenuPrincipalActivity.class);
		// Set after returning to the menu, so only the next opening of the list runs offline.
		System.setProperty("balm.baseUrl", HORS_LIGNE);
		liste = suivant(menu, "onClickReponsesCommentaires", MesCommentairesActivity.class);
		String notice = liste.getString(R.string.verifiez_internet);
		waitUntil("the network notice", () -> notice.equals(lastToast()));
		// No attendreListe here: the rows are read once the notice has appeared, and they must be
		// the same three as online.
		lignes = lignes(liste, R.id.mesCommentairesLayout);
		assertEquals(lignes.toString(), 3, lignes.size());
		assertTrue(lignes.toString(), lignes.contains("Blague de phare"));
	}

	@Test
	public void topListsRankChallengesByLikesAndListCommentedBottles() throws Exception {
		String auteur = unique("defieur"), mot = unique("Galet");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		// Two separate fan accounts, so that one bottle can gather two likes and the other one.
		String[] fans = {server.createAccount(unique("fan"), "secret", "f@mail.fr"), server.createAccount(unique("fan"), "secret", "g@mail.fr")};
		long un = server.postBottle(auteur, "12", mot + " un like", auteur);
		long deux = server.postBottle(auteur, "12", mot + " deux likes", auteur);
		aimer(fans[0], un);
		aimer(fans[0], deux);
		aimer(fans[1], deux);
		// Commented three times but never liked, so it belongs in the commented list and not in
		// the likes ranking.
		long commentee = server.postBottle(auteur, "8", mot + " commentee", auteur);
		for (int i = 0; i < 3; i++) server.postComment(auteur, commentee, "Suite " + i, auteur);

		// Started without logging in.
		MenuPrincipalActivity menu = startApp();
		// Item 1 of the Tops chooser opens the challenge ranking, whose screen text starts with
		// the top_defis title.
		TopBouteillesActivity defis = top(menu, 1, TopBouteillesActivity.class);
		attendreListe(defis);
		assertTrue(visibleTexts(defis).startsWith(defis.getString(R.string.top_defis)));
		List<String> lignes = lignes(defis, R.id.topBouteillesLayout);
		int iDeux = lignes.indexOf(mot + " deux likes"), iUn = lignes.indexOf(mot + " un like");
		// Both rows must be present: if "un like" were missing, iUn would be -1 and iDeux < iUn
		// would fail. Two likes must rank above one.
		assertTrue(lignes.toString(), iDeux >= 0 && iDeux < iUn);
		assertFalse(lignes.contains(mot + " commentee"));

		// Item 0 of the chooser, opened from the menu that Back started.
		TopCommentairesActivity commentees = top(retour(defis, MenuPrincipalActivity.class), 0, TopCommentairesActivity.class);
		attendreListe(commentees);
		assertTrue(visibleTexts(commentees).startsWith(commentees.getString(R.string.top_bouteilles)));
		lignes = lignes(commentees, R.id.topBouteillesLayout);
		assertTrue(lignes.toString(), lignes.contains(mot + " commentee") && !lignes.contains(mot + " un like"));

		// a tap opens the bottle; Back returns to the top list
		taper(commentees, R.id.topBouteillesLayout, mot + " commentee");
		LireActivity lire = next(LireActivity.class);
		assertTrue(visibleTexts(lire).contains(mot + " commentee"));
		// Back from the bottle must land on TopCommentairesActivity again.
		retour(lire, TopCommentairesActivity.class);
	}

	@Test
	public void searchFindsBottlesByWordFromThreeCharacters() {
		String auteur = unique("plongeur"), mot = unique("Zostere");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		server.postBottle(auteur, "8", "Herbier de " + mot + " au matin", auteur);
		// The lowercase copy of the word must also be found, which the later count of 2 checks.
		server.postBottle(auteur, "8", mot.toLowerCase() + " et coquillages", auteur);
		server.postBottle(auteur, "8", "Rien à voir", auteur);

		SearchActivity recherche = suivant(startApp(), "onClickSearchBox", SearchActivity.class);
		EditText mots = recherche.findViewById(R.id.mots_recherche);
		// Four characters typed, but only two once the surrounding spaces are left out, so the
		// three-character message is expected.
		mots.setText(" ab ");
		click(recherche, "clickSearch");
		assertEquals(recherche.getString(R.string.recherche3chars), lastToast());
		// three characters are enough, as the message says
		chercher(recherche, "abc");
		// A valid three-character query must not leave the progress view showing once the results
		// toast has arrived.
		assertFalse(progressionAffichee(recherche));

		chercher(recherche, " " + mot + " ");
		// The toast reads the count, then a space, then the resultats string: two bottles match
		// here.
		assertEquals("2 " + recherche.getString(R.string.resultats), lastToast());
		List<String> lignes = lignes(recherche, R.id.resultsLayout);
		assertTrue(lignes.toString(), lignes.contains("Herbier de " + mot + " au matin") && lignes.size() == 2);

		// a tap opens the bottle; Back returns to the search screen
		taper(recherche, R.id.resultsLayout, "Herbier de " + mot + " au matin");
		// Back from the bottle must return to the search screen.
		retour(next(LireActivity.class), SearchActivity.class);
	}

	@Test
	public void failedListCallsEndTheLoadingWithAnAlert() {
		MenuPrincipalActivity menu = startApp();
		SearchActivity recherche = suivant(menu, "onClickSearchBox", SearchActivity.class);
		// a query without any word: the server answers KO
		((EditText) recherche.findViewById(R.id.mots_recherche)).setText("????");
		click(recherche, "clickSearch");
		// The alert is dismissed before checking that the loading indicator was also ended.
		fermerAlerteErreur();
		assertFalse(progressionAffichee(recherche));

		// Every later call in this test runs against the offline base URL.
		System.setProperty("balm.baseUrl", HORS_LIGNE);
		((EditText) recherche.findViewById(R.id.mots_recherche)).setText("marée");
		click(recherche, "clickSearch");
		fermerAlerteErreur();
		assertFalse(progressionAffichee(recherche));

		// The top lists are opened offline too; each must raise its alert and leave the progress
		// view pgd GONE.
		TopBouteillesActivity defis = top(retour(recherche, MenuPrincipalActivity.class), 1, TopBouteillesActivity.class);
		fermerAlerteErreur();
		assertEquals(View.GONE, defis.findViewById(R.id.pgd).getVisibility());
		TopCommentairesActivity commentees = top(retour(defis, MenuPrincipalActivity.class), 0, TopCommentairesActivity.class);
		fermerAlerteErreur();
		assertEquals(View.GONE, commentees.findViewById(R.id.pgd).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	private static MenuPrincipalActivity connecter(String compte) {
		// A fresh app start followed by a login with the shared password.
		return login(startApp(), compte, "secret");
	}

	/** Taps a button whose screen starts another. */
	private static <T extends Activity> T suivant(Activity ecran, String handler, Class<T> cible) {
		// The handler is called by name, then the started screen of the expected class is
		// returned.
		click(ecran, handler);
		return next(cible);
	}

	/** Back, which on these screens starts the screen to return to and finishes this one. */
	private static <T extends Activity> T retour(Activity ecran, Class<T> cible) {
		ecran.onBackPressed();
		return next(cible);
	}

	/** Menu ▸ Tops ▸ the list of this item. */
	private static <T extends Activity> T top(MenuPrincipalActivity menu, int item, Class<T> cible) {
		click(menu, "onClickTops");
		// onClickTops shows a chooser; clicking its item opens a top list, with 0 for the
		// commented list and 1 for the challenge ranking in these tests.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(cible);
	}

	private static void attendreListe(Activity liste) {
		View pgd = liste.findViewById(R.id.pgd);
		waitUntil("the list", () -> pgd.getVisibility() == View.GONE);
	}

	/** The rows a user scrolling the list reads: the bottle's text, " (non lu)" when shown in red. */
	private static List<String> lignes(Activity ecran, int liste) {
		List<String> textes = new ArrayList<>();
		for (View v : vues(ecran, liste)) {
			String texte = ((TextView) v.findViewById(R.id.texte_bouteille)).getText().toString();
			boolean rouge = ((TextView) v.findViewById(R.id.statut_bouteille)).getCurrentTextColor() == Color.RED;
			// The text is cut at the first "...": "Vent du nord..." gives "Vent du nord". A text
			// with no "..." makes indexOf return -1, and substring then throws.
			textes.add(texte.substring(0, texte.indexOf("...")) + (rouge ? " (non lu)" : ""));
		}
		return textes;
	}

	private static void taper(Activity ecran, int liste, String texte) {
		for (View v : vues(ecran, liste)) {
			// The match needs texte followed by "...", so "Amour" would not match "Amour de la
			// mer..."; only the first matching row is clicked.
			if (((TextView) v.findViewById(R.id.texte_bouteille)).getText().toString().startsWith(texte + "...")) {
				v.performClick();
				return;
			}
		}
		// No matching row fails the test instead of silently tapping nothing.
		throw new AssertionError("no row " + texte);
	}

	@SuppressWarnings("unchecked")
	private static List<View> vues(Activity ecran, int liste) {
		RecyclerView rv = ecran.findViewById(liste);
		RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
		List<View> vues = new ArrayList<>();
		for (int i = 0; i < a.getItemCount(); i++) {
			// The item's view type is passed so that an adapter with several row types builds the
			// right holder.
			RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
			a.bindViewHolder(h, i);
			vues.add(h.itemView);
		}
		return vues;
	}

	/** Types the words, taps Search and waits for the "N résultat(s)" toast. */
	private static void chercher(SearchActivity recherche, String mots) {
		((EditText) recherche.findViewById(R.id.mots_recherche)).setText(mots);
		// Toasts are cleared first so that a results toast from an earlier search cannot satisfy
		// the wait.
		ShadowToast.reset();
		click(recherche, "clickSearch");
		// The null check comes first because lastToast can be null until the new toast shows.
		waitUntil("the results", () -> lastToast() != null && lastToast().endsWith(recherche.getString(R.string.resultats)));
	}

	/** A like, as LikeMessageWS sends it, from the device bound to an account. */
	private static void aimer(String uid, long bouteille) {
		// The like is accepted only if the reply contains "<STATUS>OK".
		assertTrue(callAs(uid, "LikeMessage.aspx", "mid=" + bouteille).contains("<STATUS>OK"));
	}
}
