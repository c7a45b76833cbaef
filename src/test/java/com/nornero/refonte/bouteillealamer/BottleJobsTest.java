/*
 * Robolectric tests that drive the app's screens through the bottle flows and check the outcome on
 * the toasts, dialogs and views, and on the BalmStubServer instance `server`. The flows covered
 * are throwing, dedicating, the daily challenge, receiving, reading comments, liking and
 * commenting. Network trouble is simulated by pointing the `balm.baseUrl` system property at a
 * port where nothing listens (`injoignable`) or at a local server that holds each call on a latch
 * (`enAttente`). The Reception helpers share the instance fields `affiche` and `vu`: `recevoir`
 * sets the baseline, and `attendre` and `jusqua` then advance from it, so they must follow a
 * `recevoir` call on the same screen.
 */
package com.nornero.refonte.bouteillealamer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.activities.BienvenueActivity;
import com.nornero.refonte.bouteillealamer.activities.ChoixCategorieActivity;
import com.nornero.refonte.bouteillealamer.activities.CommentActivity;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.DefiActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.OptionsActivity;
import com.nornero.refonte.bouteillealamer.activities.ReceptionActivity;
import com.nornero.refonte.bouteillealamer.activities.SelectionLangueActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.UnaryOperator;

import stub.BalmStubServer;

/** Bottle jobs: throw, dedicate, daily challenge, receive, read, like, comment. */
public class BottleJobsTest extends AppTestBase {

	/**
	 * The chosen category drives both the form's background and the stored category id: the test
	 * expects "Humour" to be stored as "3" and "Groupes" as "11". The stored content is the text
	 * followed by the pseudo in square brackets.
	 */
	@Test
	public void throwTextBottleIntoCategory() {
		String compte = unique("jet");
		MenuPrincipalActivity menu = startLoggedIn(compte);
		JeterActivity jeter = formulaire(menu);
		choisirCategorie(jeter, "Humour");
		assertEquals(R.drawable.fond3, shadowOf(jeter.findViewById(R.id.jeterTexteLayout).getBackground()).getCreatedFromResId());
		String texte = "Une bouteille lancée depuis le test " + compte, pseudo = unique("Marin");
		envoyer(jeter, texte, pseudo);
		// `menu` is reassigned because the second form must be opened from the menu that is live
		// after sending, not from the one that was left.
		menu = next(MenuPrincipalActivity.class);
		assertEquals(txt(R.string.bouteille_jetee_a_la_mer), lastToast());
		// `idMessageCree` holds the id the server gave the new bottle as a string; it is parsed to
		// a long to look the bottle up in the stub.
		BalmStubServer.BottleInfo b = server.getBottle(Long.parseLong(jeter.idMessageCree));
		assertEquals(texte + " [" + pseudo + "]", b.content());
		assertEquals("3", b.categoryId());
		assertEquals(compte, b.author());
		// "Groupes" takes a plain bottle, in no group
		jeter = formulaire(menu);
		choisirCategorie(jeter, "Groupes");
		envoyer(jeter, texte, pseudo);
		next(MenuPrincipalActivity.class);
		assertEquals("11", server.getBottle(Long.parseLong(jeter.idMessageCree)).categoryId());
	}

	/**
	 * A 3200-character text is split. The bottle keeps the first 1500 characters, then the
	 * "continued in comments" marker, then the pseudo. The assertions expect the remaining 1700
	 * characters to reach the server as exactly 2 comments.
	 */
	@Test
	public void longTextBottleGoesOutWithChainedComments() throws IOException {
		JeterActivity jeter = formulaire(startLoggedIn(unique("long")));
		choisirCategorie(jeter, "Amour");
		StringBuilder texte = new StringBuilder();
		while (texte.length() < 3200) texte.append("Un long récit de mer. ");
		String pseudo = unique("Conteur");
		envoyer(jeter, texte.substring(0, 3200), pseudo);
		waitUntil("the sent toast", () -> txt(R.string.bouteille_jetee_a_la_mer).equals(lastToast()));
		BalmStubServer.BottleInfo b = server.getBottle(Long.parseLong(jeter.idMessageCree));
		assertEquals(texte.substring(0, 1500) + txt(R.string.suite_en_commentaire) + " [" + pseudo + "]", b.content());
		assertEquals(2, b.comments());
		// the server refuses a piece sent as a comment: the form comes back with the error
		JeterActivity encore = formulaire(next(MenuPrincipalActivity.class));
		choisirCategorie(encore, "Amour");
		// A latch of count 0 lets every call through at once. The publish call gets OK with id 1,
		// and every other call, such as the comment pieces, gets KO. The property is switched only
		// after the category is chosen.
		System.setProperty("balm.baseUrl", enAttente(new CountDownLatch(0),
				appel -> appel.contains("PublierMessage") ? "<STATUS>OK</STATUS><ID>1</ID>" : "<STATUS>KO</STATUS>"));
		// 1600 characters is more than the 1500 kept in the bottle itself, so at least one comment
		// piece has to be sent, and the stub refuses it.
		envoyer(encore, texte.substring(0, 1600), pseudo);
		View go = encore.findViewById(R.id.buttonJeter);
		// The send button coming back into view is the sign that the form was restored after the
		// failure.
		waitUntil("the form back", () -> go.getVisibility() == View.VISIBLE);
		assertEquals(txt(R.string.une_erreur_est_survenue_pendant_lenvoi), lastToast());
		assertFalse(progressionAffichee(encore));
	}

	/**
	 * Checks are expected in this order. A one-letter pseudo is refused even with a valid text.
	 * "hello" (5 characters) and a lone link both get the "more than 10 characters" message. A
	 * missing category is refused next. Only then does the server refuse a pseudo that `proprio`
	 * has already used on a bottle of its own.
	 */
	@Test
	public void throwFormChecksPseudoTextCategoryThenServerRefusal() {
		String proprio = unique("proprio"), pris = unique("Pris");
		server.createAccount(proprio, "secret", proprio + "@mail.fr");
		server.postBottle(proprio, "1", "Ce pseudo est à moi désormais", pris);
		JeterActivity jeter = formulaire(startLoggedIn(unique("verif")));
		String tropCourt = txt(R.string.votre_message_doit_comporter_plus_de) + " 10 " + txt(R.string.caracteres);
		assertEquals(txt(R.string.veuillez_saisir_pseudo), refus(jeter, "Un texte bien assez long", "a"));
		assertEquals(tropCourt, refus(jeter, "hello", "Bob"));
		assertEquals(tropCourt, refus(jeter, "http://exemple.fr/un/lien/seul", "Bob")); // a lone link is no text
		assertEquals(txt(R.string.selectionnez_une_categorie_dabord), refus(jeter, "Un texte bien assez long", "Bob"));
		// the server refuses a pseudo that another account owns
		choisirCategorie(jeter, "Amitié");
		envoyer(jeter, "Un texte bien assez long", pris);
		View go = jeter.findViewById(R.id.buttonJeter);
		waitUntil("the refusal", () -> go.getVisibility() == View.VISIBLE && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(txt(R.string.ce_pseudo_est_deja_reserve), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Drains every intent the application started; any of them must carry no explicit
		// component, so no screen was opened by the refused send.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			assertNull("no screen opened", i.getComponent());
		}
	}

	/**
	 * "a@b" is refused as the dedication address. With a full address, the stub's outbox must hold
	 * a mail to that address whose body contains the text and the bracketed pseudo.
	 */
	@Test
	public void dedicationReachesTheRecipientsMailbox() {
		MenuPrincipalActivity menu = startLoggedIn(unique("dedi"));
		click(menu, "onClickDedicace");
		JeterActivity jeter = next(JeterActivity.class);
		assertEquals(txt(R.string.dedicace), ((TextView) jeter.findViewById(R.id.titreJeter)).getText().toString());
		choisirCategorie(jeter, "Amitié");
		saisir(jeter, R.id.emailDedicace, "a@b");
		String texte = unique("Pour toi, cette bouteille "), pseudo = unique("Cupidon");
		assertEquals(txt(R.string.saisissez_mail_dedicace), refus(jeter, texte, pseudo));
		String ami = unique("ami") + "@mail.fr";
		saisir(jeter, R.id.emailDedicace, ami);
		envoyer(jeter, texte, pseudo);
		next(MenuPrincipalActivity.class);
		assertTrue(server.getOutbox().stream().anyMatch(m -> m.to().equals(ami) && m.body().contains(texte + " [" + pseudo + "]")));
	}

	/**
	 * The challenge bottle is expected to be stored under category "12". The statement read from
	 * the menu must match the one DefiActivity shows. Both ways in must open the form with its
	 * second part already visible.
	 */
	@Test
	public void dailyChallengeFromTheMenuAndFromTheChallengeScreen() {
		MenuPrincipalActivity menu = dedicaceAbandonnee(startLoggedIn(unique("defi")));
		// The statement is read before leaving the menu, because `enonce` reads it from the menu's
		// welcome text.
		String enonce = enonce(menu);
		click(menu, "onClickDefi");
		click(menu, "onClickReleverDefi");
		repondre(DialogInterface.BUTTON_POSITIVE);
		JeterActivity jeter = next(JeterActivity.class);
		assertEquals(View.VISIBLE, jeter.findViewById(R.id.secondpart).getVisibility());
		envoyer(jeter, "Trois mots : bleue, vaste, calme.", unique("Releve"));
		menu = dedicaceAbandonnee(next(MenuPrincipalActivity.class));
		assertEquals("12", server.getBottle(Long.parseLong(jeter.idMessageCree)).categoryId());
		// DefiActivity, which nothing starts
		DefiActivity defi = launch(DefiActivity.class, new Intent(menu, DefiActivity.class));
		assertEquals(enonce, ((TextView) defi.findViewById(R.id.theme_jour)).getText().toString());
		click(defi, "onClickReleverDefi");
		repondre(DialogInterface.BUTTON_POSITIVE);
		jeter = next(JeterActivity.class);
		assertEquals(View.VISIBLE, jeter.findViewById(R.id.secondpart).getVisibility());
		// On the challenge form, the category button shows the challenge label while the title
		// keeps the plain throw title, unlike the dedication form.
		assertEquals(txt(R.string.defi_du_jour), ((TextView) jeter.findViewById(R.id.buttonChoisirCat)).getText().toString());
		assertEquals(txt(R.string.jeter_une_bouteille), text(jeter, R.id.titreJeter));
	}

	/**
	 * Shows bottles of categories "5" and "12" while logged out. Next then Previous must return to
	 * the same bottle. A full walk to the end must include both seeded bottles. After the sender
	 * of a new bottle is blocked, a fresh Reception must show the later bottle exactly once, and
	 * neither the blocked one nor any bottle already seen.
	 */
	@Test
	public void receiveBottlesNextPreviousSkippingBlockedAndSeenOnes() {
		String a = unique("auteur"), bloque = unique("bloque"), pa = unique("Alpha"), pb = unique("Beta");
		server.createAccount(a, "secret", a + "@mail.fr");
		server.createAccount(bloque, "secret", bloque + "@mail.fr");
		String t1 = unique("Bouteille numéro un "), t2 = unique("Bouteille bloquée "), t3 = unique("Réponse au défi "), t4 = unique("Bouteille tardive ");
		long b1 = server.postBottle(a, "5", t1, pa);
		server.postComment(bloque, b1, "Un commentaire", pb);
		server.postBottle(a, "12", t3, pa);
		MenuPrincipalActivity menu = startApp();
		String enonce = enonce(menu);
		ReceptionActivity r = recevoir(menu, "5", "12");
		String premier = affiche;
		attendre(r, "onGoToNext");
		assertNotEquals(premier, affiche);
		attendre(r, "onGoToPrevious");
		assertEquals(premier, affiche);
		List<String> vus = new ArrayList<>();
		// Each `attendre` sets `affiche` to null once Reception shows its end dialog, which ends
		// the loop. `vus` keeps the distinct texts in the order they were first seen.
		for (; affiche != null; attendre(r, "onGoToNext")) {
			if (!vus.contains(affiche)) vus.add(affiche);
			TextView defi = r.findViewById(R.id.receptionMessageDefiText);
			if (affiche.contains(t1)) {
				assertEquals("Coups de gueule", text(r, R.id.textReceptionCategorie));
				assertEquals(R.drawable.fond5, shadowOf(r.findViewById(R.id.receptionLayout).getBackground()).getCreatedFromResId());
				// Expects 0 likes and 1 comment, the comment that `bloque` posted on b1.
				assertEquals("0 1", text(r, R.id.nblikes) + " " + text(r, R.id.nbrcomms));
				// `(?s)` lets `\s+` span a line break between the pseudo and the posted-on label.
				// The date must read as two digits, slash, two digits, slash, then a four-digit
				// year starting with 20.
				assertTrue(text(r, R.id.texteDateMessage), text(r, R.id.texteDateMessage).matches("(?s)" + pa + "\\s+" + txt(R.string.poste_le) + " \\d\\d/\\d\\d/20\\d\\d"));
				assertEquals(View.GONE, defi.getVisibility());
				click(r, "onRLike"); // logged out: the icon goes, nothing is sent
				assertEquals(View.GONE, r.findViewById(R.id.rlike).getVisibility());
				assertEquals(0, server.getBottle(b1).likes());
			}
			if (affiche.contains(t3)) assertEquals(enonce, defi.getText().toString());
		}
		assertTrue(vus.stream().anyMatch(v -> v.contains(t1)) && vus.stream().anyMatch(v -> v.contains(t3)));
		// later: a bottle of a blocked sender, and one more; the seen ones do not come back
		long b2 = server.postBottle(bloque, "5", t2, pb);
		server.postBottle(a, "5", t4, pa);
		// The sender id is taken from the stub's raw GetMessage answer: `(?s)` lets `.*` cross
		// newlines, and `$1` keeps only what sits between the SENDER tags. That id is then blocked
		// in the shared preferences.
		PreferencesFactory.sharedInstance().blockUser(stubGet("GetMessage.aspx?mid=" + b2).replaceAll("(?s).*<SENDER>(.*)</SENDER>.*", "$1"));
		r.onBackPressed();
		r = recevoir(next(MenuPrincipalActivity.class), "5", "12");
		List<String> ensuite = new ArrayList<>();
		for (; affiche != null; attendre(r, "onGoToNext")) ensuite.add(affiche);
		// Counting occurrences, rather than using `anyMatch`, also proves the later bottle was not
		// shown twice.
		assertEquals(1, ensuite.stream().filter(v -> v.contains(t4)).count());
		assertFalse(ensuite.stream().anyMatch(v -> v.contains(t2) || vus.contains(v)));
	}

	/**
	 * The bottle is published through a raw stub call, signed for the author's uid, with
	 * `lang=en`, an empty pseudo and the URL-encoded text. Switching to English goes Options ▸
	 * language ▸ English flag ▸ welcome screen ▸ menu. After that, category "5" must read "Rants"
	 * and the date must end with year/month/day.
	 */
	@Test
	public void receptionInEnglishShowsEnglishCategoryAndYearFirstDate() {
		String a = unique("author");
		String uid = server.createAccount(a, "secret", a + "@mail.fr");
		String t = unique("A bottle in English ");
		stubGet("PublierMessage.aspx?uid=" + uid + "&sig=" + BalmStubServer.signature(uid) + "&cat=5&lang=en&pseudo=&msg=" + enc(t));
		MenuPrincipalActivity menu = startApp();
		click(menu, "onClickOptions");
		next(OptionsActivity.class).findViewById(R.id.optionsSelLangue).performClick();
		click(next(SelectionLangueActivity.class), "flagClickedEn");
		next(BienvenueActivity.class);
		ReceptionActivity r = recevoir(next(MenuPrincipalActivity.class), "5");
		jusqua(r, t);
		assertEquals("Rants", text(r, R.id.textReceptionCategorie));
		assertTrue(text(r, R.id.texteDateMessage).matches("(?s).* 20\\d\\d/\\d\\d/\\d\\d"));
	}

	@Test
	public void receptionWithoutNetworkShowsAnError() throws IOException {
		MenuPrincipalActivity menu = startApp();
		// The address is switched after `startApp`, so only the Reception calls hit the closed
		// port.
		System.setProperty("balm.baseUrl", injoignable());
		ReceptionActivity r = recevoir(menu, "5");
		// `affiche` is null because `attendre` stopped on the error dialog rather than on a
		// bottle.
		assertNull(affiche);
		assertEquals(txt(R.string.une_erreur_est_survenue), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, r.findViewById(R.id.pgd).getVisibility());
	}

	/**
	 * The bottle's comments are expected newest first. A comment posted while Lire is open must
	 * show up on top without any tap. With the server unreachable, a Lire reopened from the
	 * comment screen shows the 3 comments stored on the device, in the same order.
	 */
	@Test
	public void readBottleCommentsFromServerThenFromTheLocalStore() throws IOException {
		String a = unique("auteur"), c = unique("voisin"), pa = unique("Alpha"), pc = unique("Gamma");
		server.createAccount(a, "secret", a + "@mail.fr");
		server.createAccount(c, "secret", c + "@mail.fr");
		String t = unique("Une bouteille à lire ");
		long id = server.postBottle(a, "12", t, pa);
		server.postComment(c, id, "Premier commentaire", pc);
		server.postComment(a, id, "Réponse de l'auteur", pa);
		MenuPrincipalActivity menu = startLoggedIn(unique("lecteur"));
		String enonce = enonce(menu);
		ReceptionActivity r = recevoir(menu, "12");
		jusqua(r, t);
		click(r, "onComment");
		LireActivity lire = next(LireActivity.class);
		assertTrue(text(lire, R.id.message).startsWith(t) && text(lire, R.id.message).contains(pa));
		assertEquals(enonce, text(lire, R.id.texteDefi));
		assertEquals(R.drawable.fond12, shadowOf(lire.findViewById(R.id.lireLayout).getBackground()).getCreatedFromResId());
		// "Réponse de l'auteur" was posted after "Premier commentaire", so listing it first proves
		// newest-first order.
		waitUntil("the comments", () -> lire.adapter.getItemCount() == 2 && ordre(lire, "Réponse de l'auteur", "Premier commentaire"));
		server.postComment(c, id, "Un troisième, plus récent", pc);
		waitUntil("the newer comment", () -> lire.adapter.getItemCount() == 3 && ordre(lire, "Un troisième", "Réponse de l'auteur"));
		// reopened while the server cannot be reached: the comments stored on the device
		System.setProperty("balm.baseUrl", injoignable());
		CommentActivity com = commenter(lire);
		com.onBackPressed();
		LireActivity relu = next(LireActivity.class);
		assertEquals(3, relu.adapter.getItemCount());
		waitUntil("the stored comments shown", () -> ordre(relu, "Un troisième", "Réponse de l'auteur") && ordre(relu, "Réponse", "Premier"));
		// the screen stops while its comments load: it fetches none after that
		CountDownLatch reponse = new CountDownLatch(1);
		// A latch of count 1 holds every call until `countDown`, which leaves time to pause and
		// stop the screen while its fetch is pending.
		System.setProperty("balm.baseUrl", enAttente(reponse, appel -> "<STATUS>OK</STATUS>"));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(relu);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(relu);
		View chargement = relu.findViewById(R.id.pgdlire);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(relu);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(relu);
		reponse.countDown();
		waitUntil("the fetch ended", () -> chargement.getVisibility() != View.VISIBLE);
		// Advances the main looper's clock by 25 seconds and runs the tasks due in that time, so a
		// reload scheduled after the stop would show the progress view again before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertNotEquals(View.VISIBLE, chargement.getVisibility());
	}

	/**
	 * A like from Reception counts 1. A second like from Lire, by the same account, still shows
	 * the "noted" toast but leaves the count at 1. Another account, after logging in, must then
	 * see "1".
	 */
	@Test
	public void likeOncePerAccountThenOthersSeeTheCount() {
		String a = unique("auteur");
		server.createAccount(a, "secret", a + "@mail.fr");
		String t = unique("Une bouteille à aimer ");
		long id = server.postBottle(a, "2", t, unique("Alpha"));
		MenuPrincipalActivity menu = startLoggedIn(unique("fan"));
		ReceptionActivity r = recevoir(menu, "2");
		jusqua(r, t);
		assertEquals("0", text(r, R.id.nblikes));
		click(r, "onRLike");
		assertEquals(View.GONE, r.findViewById(R.id.rlike).getVisibility());
		waitUntil("the like noted", () -> txt(R.string.cest_note).equals(lastToast()));
		assertEquals(1, server.getBottle(id).likes());
		click(r, "onComment");
		LireActivity lire = next(LireActivity.class);
		// `lastToast` already equals the "noted" text from the first like; without this reset the
		// next wait would pass at once.
		ShadowToast.reset();
		click(lire, "onClickButtonLike");
		waitUntil("the like noted", () -> txt(R.string.cest_note).equals(lastToast()));
		assertEquals(1, server.getBottle(id).likes());
		// another account sees the count
		click(lire, "onClickButtonHome");
		click(next(MenuPrincipalActivity.class), "onClickConnexion");
		click(next(ConnexionActivity.class), "GoLogout");
		String autre = unique("autre");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		r = recevoir(login(next(MenuPrincipalActivity.class), autre, "secret"), "2");
		jusqua(r, t);
		assertEquals("1", text(r, R.id.nblikes));
	}

	/**
	 * A two-letter pseudo is refused with the pseudo message and a two-letter text with the
	 * fill-in-the-fields message. A valid comment closes the screen and is listed by the stub with
	 * its bracketed pseudo. After the author filters the commenter through a signed
	 * `FiltrerCompte` call, the next comment gets the "you are filtered" toast and the server
	 * count stays at 1.
	 */
	@Test
	public void commentWithTextChecksThenFilteredCommenter() {
		String a = unique("auteur"), k = unique("commentateur"), pk = unique("Kappa");
		String uidA = server.createAccount(a, "secret", a + "@mail.fr");
		String t = unique("Une bouteille à commenter ");
		long id = server.postBottle(a, "1", t, unique("Alpha"));
		MenuPrincipalActivity menu = startLoggedIn(k);
		ReceptionActivity r = recevoir(menu, "1");
		jusqua(r, t);
		click(r, "onComment");
		LireActivity lire = next(LireActivity.class);
		CommentActivity com = commenter(lire);
		assertEquals(txt(R.string.veuillez_saisir_pseudo), refus(com, "Bien vu, merci !", "ab"));
		assertEquals(txt(R.string.saisissez_bien_champs), refus(com, "ok", pk));
		commenter(com, "Bien vu, merci !", pk);
		waitUntil("the comment sent", () -> com.isFinishing());
		assertEquals(txt(R.string.commentaire_envoye), lastToast());
		assertTrue(stubGet("GetCommentairesMessage.aspx?mid=" + id).contains("Bien vu, merci ! [" + pk + "]"));
		// the author filters the commenter
		stubGet("FiltrerCompte.aspx?did=" + uidA + "&sig=" + BalmStubServer.signature(uidA) + "&ua=" + a + "&uaf=" + k);
		CommentActivity encore = commenter(lire);
		commenter(encore, "Encore un mot", pk);
		waitUntil("the refusal", () -> txt(R.string.vousetesfiltre).equals(lastToast()));
		// The latest dialog is the sending dialog the comment screen opened; it must be dismissed
		// once the refusal arrives.
		assertFalse("the sending dialog is gone", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.getBottle(id).comments());
	}

	// ---------------------------------------------------------------- helpers

	private static String txt(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void saisir(Activity a, int id, String texte) {
		((EditText) a.findViewById(id)).setText(texte);
	}

	/** Taps a button of the dialog the app showed last. */
	private static void repondre(int bouton) {
		// The dialog must still be showing, and it is cast to AlertDialog, so a plain Dialog here
		// would throw.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is showing", d != null && d.isShowing());
		((AlertDialog) d).getButton(bouton).performClick();
	}

	/** Menu ▸ "Jeter" ▸ "Texte". */
	private static JeterActivity formulaire(MenuPrincipalActivity menu) {
		click(menu, "onClickJeter");
		repondre(DialogInterface.BUTTON_POSITIVE);
		return next(JeterActivity.class);
	}

	/** Menu ▸ "Dédicace" ▸ Back, to the menu. */
	private static MenuPrincipalActivity dedicaceAbandonnee(MenuPrincipalActivity menu) {
		click(menu, "onClickDedicace");
		next(JeterActivity.class).onBackPressed();
		return next(MenuPrincipalActivity.class);
	}

	/** The category button, the radio list, and its answer back to the form. */
	private static void choisirCategorie(JeterActivity jeter, String nom) {
		// Robolectric does not pass results between activities by itself. The request intent is
		// taken from the form's shadow so that `receiveResult` can match it later.
		jeter.findViewById(R.id.buttonChoisirCat).performClick();
		Intent demande = shadowOf(jeter).getNextStartedActivityForResult().intent;
		ChoixCategorieActivity choix = next(ChoixCategorieActivity.class);
		RadioGroup rg = choix.findViewById(R.id.radiogroupChoixcategorie);
		waitUntil("the categories", () -> rg.getChildCount() > 0);
		// the screen locked and unlocked: the list is rebuilt, not doubled
		int nombre = rg.getChildCount();
		View premier = rg.getChildAt(0);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(choix);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(choix);
		// The first child must become a different view object, which proves the list was built
		// again. The equal count then proves the new children replaced the old ones instead of
		// being added to them.
		waitUntil("the categories again", () -> rg.getChildAt(0) != premier);
		assertEquals(nombre, rg.getChildCount());
		// Taps every button whose label equals `nom`; if none matches, nothing is chosen and the
		// `isFinishing` check below fails.
		for (int i = 0; i < rg.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rg.getChildAt(i);
			if (rb.getText().toString().equals(nom)) rb.performClick();
		}
		assertTrue(choix.isFinishing());
		// Feeds the chooser's result code and intent back to the form as its answer to the
		// captured request.
		shadowOf(jeter).receiveResult(demande, shadowOf(choix).getResultCode(), shadowOf(choix).getResultIntent());
		assertEquals(nom, ((TextView) jeter.findViewById(R.id.buttonChoisirCat)).getText().toString());
	}

	/** Sends the form and returns the toast that refused it. */
	private static String refus(Activity a, String texte, String pseudo) {
		// After the reset, `lastToast` can only be a toast from this send. A form that did not
		// finish means the send was refused.
		ShadowToast.reset();
		if (a instanceof JeterActivity) envoyer((JeterActivity) a, texte, pseudo);
		else commenter((CommentActivity) a, texte, pseudo);
		assertFalse(a.isFinishing());
		return lastToast();
	}

	/** The day's challenge statement, once the menu shows it. */
	private static String enonce(MenuPrincipalActivity menu) {
		// The welcome text holds the statement followed by a space and the "tap the challenge
		// area" hint; that suffix is cut off.
		waitUntil("the daily challenge", () -> menu.findViewById(R.id.defidujourencart).getVisibility() == View.VISIBLE);
		return text(menu, R.id.welcomessage).replace(" " + txt(R.string.cliquer_zone_defi), "");
	}

	/** Text of the bottle Reception shows ("(photo)" for a picture), or null once it showed the end (its error dialog). */
	private String affiche;
	/** Date line of the bottle shown: each display sets a new text. */
	private CharSequence vu;

	/** Menu ▸ "Recevoir", with only these categories on (as Options ▸ categories stores them), up to the first bottle. */
	private ReceptionActivity recevoir(MenuPrincipalActivity menu, String... categories) {
		// Writes the enabled flag of every category in the shared `Categories` singleton: only ids
		// passed in are on, and all others are turned off.
		for (Pair<String, String> c : Categories.getInstance().getCategories()) {
			Categories.getInstance().setEnabled(c.first, Arrays.asList(categories).contains(c.first));
		}
		click(menu, "onClickRecevoir");
		ReceptionActivity r = next(ReceptionActivity.class);
		TextView date = r.findViewById(R.id.texteDateMessage);
		// If the date line is still empty, its current text object becomes the baseline that a
		// first display must replace. Otherwise `vu` is null, and the text already there counts as
		// shown.
		vu = date.length() == 0 ? date.getText() : null;
		// A null button means no tap, only the wait for the first bottle or the end.
		attendre(r, null);
		return r;
	}

	/** Taps a Reception button and waits for the bottle it shows, or for the end. */
	private void attendre(ReceptionActivity r, String bouton) {
		// The date is compared by reference (`!=`), not by `equals`, so two bottles with the same
		// date still count as two displays as long as each display sets a new text object.
		TextView date = r.findViewById(R.id.texteDateMessage);
		// The latest dialog is recorded before the tap so that `fin` only reacts to a dialog that
		// appears after it.
		Dialog avant = ShadowDialog.getLatestDialog();
		if (bouton != null) click(r, bouton);
		waitUntil("a bottle or the end", () -> date.getText() != vu || fin(avant));
		affiche = null;
		if (date.getText() != vu) {
			vu = date.getText();
			// With the text scroll hidden the bottle is a picture, recorded as "(photo)".
			affiche = r.findViewById(R.id.scrollMessagetext).getVisibility() == View.VISIBLE ? text(r, R.id.receptionMessagetext) : "(photo)";
		}
	}

	/**
	 * Ends the wait only for a dialog other than `avant` that is showing.
	 */
	private static boolean fin(Dialog avant) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != avant && d != null && d.isShowing();
	}

	/** "Next" until the bottle with this text. */
	private void jusqua(ReceptionActivity r, String texte) {
		// Stops with a failure if the end is reached before a bottle containing `texte`.
		while (affiche == null || !affiche.contains(texte)) {
			assertNotNull("received: " + texte, affiche);
			attendre(r, "onGoToNext");
		}
	}

	/** Whether the screen shows the first text above the second. */
	private static boolean ordre(Activity a, String avant, String apres) {
		// Lays the list out at 1000 by 20000 pixels so that every comment row gets a laid-out view
		// and appears in `visibleTexts`.
		View liste = a.findViewById(R.id.TextviewListComments); // tall enough for every comment
		liste.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		liste.layout(0, 0, 1000, 20000);
		String s = visibleTexts(a);
		// Uses first occurrences. If `apres` is missing, `indexOf` gives -1, which is below any
		// index of `avant`, so the result is false. Example: "Un troisième" at 10 and "Réponse" at
		// 40 gives true.
		return s.contains(avant) && s.indexOf(avant) < s.indexOf(apres);
	}

	/** Lire ▸ comment ▸ "Texte". */
	private static CommentActivity commenter(LireActivity lire) {
		click(lire, "onClickButtonEditerCommentaire");
		repondre(DialogInterface.BUTTON_POSITIVE);
		return next(CommentActivity.class);
	}

	private static void commenter(CommentActivity com, String texte, String pseudo) {
		saisir(com, R.id.editCommentaire, texte);
		saisir(com, R.id.pseudoJeterComment, pseudo);
		com.findViewById(R.id.buttonCommenter).performClick();
	}

	private static String enc(String s) {
		// Form-encodes in UTF-8, so spaces become "+" and accented letters become percent escapes.
		return URLEncoder.encode(s, UTF_8);
	}

	/** A server address where nothing answers. */
	private static String injoignable() throws IOException {
		// Binds a free port (0 asks the system for one) and closes the socket when the block
		// exits, so the returned address points at a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	/** A server that holds each call until the latch opens, then answers it with what its request line gets. */
	private static String enAttente(CountDownLatch ouvert, UnaryOperator<String> reponse) throws IOException {
		// The server socket stays open for later calls. One daemon thread serves the calls one at
		// a time, so a call held on the latch also holds up any call behind it.
		ServerSocket serveur = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket appel = serveur.accept()) {
					BufferedReader requete = new BufferedReader(new InputStreamReader(appel.getInputStream(), UTF_8));
					String ligne = requete.readLine();
					// Reads and drops the header lines up to the blank line that ends them; a
					// request body, if any, is not read.
					while (!requete.readLine().isEmpty()) {
						// the request's headers
					}
					ouvert.await();
					// Answers every call with 200 and an XML body that wraps the answer to the
					// request line in a BALM root. The try-with-resources then closes the socket,
					// as `Connection: close` announces.
					appel.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\n\r\n"
							+ "<?xml version=\"1.0\" encoding=\"utf-8\"?><BALM>" + reponse.apply(ligne) + "</BALM>").getBytes(UTF_8));
				} catch (Exception e) {
					// Any failure, including a wait that is interrupted, ends the thread, and
					// later calls are then no longer answered.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + serveur.getLocalPort() + "/";
	}

	/**
	 * Fills the text and pseudo and taps send; any category, group or dedication address must be
	 * set before this call.
	 */
	private static void envoyer(JeterActivity jeter, String texte, String pseudo) {
		saisir(jeter, R.id.bouteilleAJeter, texte);
		saisir(jeter, R.id.pseudoJeter, pseudo);
		jeter.findViewById(R.id.buttonJeter).performClick();
	}
}
