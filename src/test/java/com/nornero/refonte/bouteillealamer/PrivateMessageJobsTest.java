/*
 * Drives private messaging and the chatbox from end to end through the app's own activities,
 * backed by the stub server held in the shared `server` field. Each test first seeds accounts,
 * bottles, messages or shouts on the server. It then moves through the screens by invoking click
 * handlers and confirming dialogs. Finally it checks toasts, visible texts and adapter counts, or
 * what the server returns when queried under another account's uid. The helpers at the end build
 * fixtures and read a view tree as one string. Several steps depend on the wanted dialog being the
 * latest one shown when ok() presses its positive button.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.activities.EnvoiMpPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.MesConversationsActivity;
import com.nornero.refonte.bouteillealamer.activities.ShoutboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import stub.BalmStubServer;

/** Private messages and the chatbox, through the app's own screens against the stub server. */
public class PrivateMessageJobsTest extends AppTestBase {

	@Test
	public void anInactiveUsersMenuLoadsOnceThenWaits() {
		String moi = unique("dormeur");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		waitUntil("the counters", () -> text(menu, R.id.textButtonReponsesMPs).equals("0"));
		// The stored preference is set to inactive before the menu is relaunched. The new menu
		// still fills its counters once, but the message sent afterwards must not raise the count.
		PreferencesFactory.sharedInstance().setIsActif("0");
		menu.finish();
		MenuPrincipalActivity inactif = launch(MenuPrincipalActivity.class, new Intent());
		waitUntil("the first load", () -> text(inactif, R.id.textButtonReponsesMPs).equals("0"));
		server.sendPrivateMessage(compte("ecrivain"), moi, "Tu dors ?", "ecrivain");
		// This deadline is three seconds from now. The wait only lets any refresh cycles run, so a
		// counter still at 0 shows that no reload happened in that time.
		long fin = System.currentTimeMillis() + 3000;
		waitUntil("three seconds of refreshes", () -> System.currentTimeMillis() > fin);
		assertEquals("0", text(inactif, R.id.textButtonReponsesMPs));
	}

	@Test
	public void myConversationsShowUnreadFirstThenFilter() {
		String moi = unique("lecteur");
		server.createAccount(moi, "secret", moi + "@mail.fr");
		String ecrivain = compte("ecrivain");
		// The one incoming message makes the single unread conversation. The four outgoing
		// messages, each to a fresh account, add four more, which gives the five counted below.
		server.sendPrivateMessage(ecrivain, moi, "Tu es la ?", ecrivain);
		for (String mot : new String[] {"ancre", "voile", "phare", "mouette"}) {
			server.sendPrivateMessage(moi, compte("ami"), "Parlons de " + mot, moi);
		}
		MenuPrincipalActivity menu = login(startApp(), moi, "secret");
		waitUntil("one unread conversation", () -> text(menu, R.id.textButtonReponsesMPs).equals("1"));
		click(menu, "onClickReponsesMPs");
		MesConversationsActivity liste = next(MesConversationsActivity.class);
		RecyclerView rv = liste.findViewById(R.id.mesConversationsLayout);
		waitUntil("the five conversations", () -> rv.getAdapter().getItemCount() == 5);
		String vu = visibleTexts(liste);
		// The unread message's index must come before the first outgoing text, so the unread
		// conversation is listed first.
		assertTrue(vu, vu.indexOf("Tu es la ?") < vu.indexOf("Parlons de"));
		EditText recherche = liste.findViewById(R.id.search_mes_conversations);
		assertEquals(View.VISIBLE, recherche.getVisibility());
		// The mixed-case "Phare" still matches "Parlons de phare". The count drops from 5 to 1
		// with no wait, so the filter applies as the text changes.
		recherche.setText("Phare");
		assertEquals(1, rv.getAdapter().getItemCount());

		// an answer in a known conversation: the summary shows it on the next visit
		server.sendPrivateMessage(ecrivain, moi, "Je suis revenu", ecrivain);
		liste.onBackPressed();
		MenuPrincipalActivity retour = next(MenuPrincipalActivity.class);
		click(retour, "onClickReponsesMPs");
		MesConversationsActivity apres = next(MesConversationsActivity.class);
		waitUntil("the new summary", () -> visibleTexts(apres).contains("Je suis revenu"));
		// The old text is gone, so each conversation's summary shows only its latest message.
		assertFalse(visibleTexts(apres).contains("Tu es la ?"));
	}

	@Test
	public void writePrivatelyFromABottleAndSeeTheAnswer() {
		String marin = compte("marin");
		long bouteille = server.postBottle(marin, "1", "Une bouteille pour toi", marin);
		String moi = unique("moi");
		startLoggedIn(moi);
		LireActivity lire = openBottle(bouteille);
		DetailConversationActivity conv = mpAuteur(lire);
		ecrire(conv, moi, "Bonjour Marin");
		click(conv, "onClickEnvoyerTexte");
		waitUntil("the sent toast", () -> chaine(R.string.message_prive_envoye).equals(lastToast()));
		waitUntil("the message just sent", () -> visibleTexts(conv).contains("Bonjour Marin"));
		// A conversation opened from a bottle also shows the bottle's own text.
		assertTrue(visibleTexts(conv), visibleTexts(conv).contains("Une bouteille pour toi"));

		// This answer is sent after the conversation is open. The pattern below allows no '|'
		// between "[NEW !]" and "| Merci matelot", so the marker must sit on that message's own
		// line.
		server.sendPrivateMessage(marin, moi, "Merci matelot", marin);
		// the answer comes with the poll, marked new
		waitUntil("the answer, marked", () -> visibleTexts(conv).matches("(?s).*\\[NEW !\\][^|]*\\| Merci matelot.*"));
	}

	@Test
	public void privateMessageChecksFromACommentThenLongTextThenFiltered() throws Exception {
		String auteur = compte("auteur");
		String plume = unique("plume");
		String uidPlume = server.createAccount(plume, "secret", plume + "@mail.fr");
		long bouteille = server.postBottle(auteur, "2", "Qui veut discuter ?", auteur);
		server.postComment(plume, bouteille, "Moi !", plume);
		String moi = unique("moi");
		startLoggedIn(moi);
		LireActivity lire = openBottle(bouteille);
		RecyclerView comms = lire.findViewById(R.id.TextviewListComments);
		waitUntil("the comment", () -> comms.getChildCount() == 1);
		// Tapping the comment opens a dialog. Its first item, once confirmed, starts a private
		// message to the comment's author.
		comms.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok();
		DetailConversationActivity conv = next(DetailConversationActivity.class);

		click(conv, "onClickFiltrerMP");   // nothing loaded yet
		assertEquals(chaine(R.string.attendre_chargement_conv), lastToast());
		// A one-character pseudo is refused with the pseudo toast, even when a message is present.
		ecrire(conv, "M", "Salut");
		click(conv, "onClickEnvoyerTexte");
		assertEquals(chaine(R.string.veuillez_saisir_pseudo), lastToast());
		// A message of only spaces is refused as too short, so whitespace does not count toward
		// the minimum.
		ecrire(conv, moi, "  ");
		click(conv, "onClickEnvoyerTexte");
		assertEquals(chaine(R.string.votre_message_doit_comporter_plus_de) + " 0 " + chaine(R.string.caracteres), lastToast());

		// over 1000 characters: two parts, nothing sent twice
		ecrire(conv, moi, "a".repeat(999) + "X" + "b".repeat(500));
		// The text is 999 'a', one 'X' at index 999, then 500 'b'. Cut at 1000 characters, the X
		// ends the first part and the second part starts "(...) bbb". Seeing "(...) X" would mean
		// the cut is off by one.
		click(conv, "onClickEnvoyerTexte");
		waitUntil("the second part", () -> visibleTexts(conv).contains("(...) bbb"));
		assertFalse(visibleTexts(conv).contains("(...) X"));

		// the recipient filters me
		callAs(uidPlume, "FiltrerCompte.aspx", "uaf=" + Account.getInstance().getAccount());
		// After plume filters the logged-in account through FiltrerCompte.aspx, with uaf set to
		// that account's id, a new message is refused with the filtered toast.
		ecrire(conv, moi, "Encore moi");
		click(conv, "onClickEnvoyerTexte");
		waitUntil("the filtered toast", () -> chaine(R.string.vousetesfiltre).equals(lastToast()));
		// The message field is emptied even though the send was refused.
		assertEquals("", text(conv, R.id.MPAJeter));
	}

	@Test
	public void sendAPhotoFromTheGalleryThenAGifThenBack() throws Exception {
		String marin = unique("marin");
		String uidMarin = server.createAccount(marin, "secret", marin + "@mail.fr");
		long bouteille = server.postBottle(marin, "1", "Montre-moi la mer", marin);
		String moi = unique("moi");
		startLoggedIn(moi);
		DetailConversationActivity conv = mpAuteur(openBottle(bouteille));
		click(conv, "buttonReponsePhotoMP");
		EnvoiMpPhotoActivity photo = next(EnvoiMpPhotoActivity.class);

		Application app = RuntimeEnvironment.getApplication();
		// The read permission is granted before the click. The activity then starts the gallery
		// picker, which the next lines check.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		photo.findViewById(R.id.MPAJeterPhoto).performClick();
		Intent choix = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, choix.getAction());
		Uri image = Uri.parse("content://galerie/mer.jpg");
		// The generated JPEG bytes are registered under the content Uri, so a read through the
		// content resolver returns a real image.
		shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
		// The picked Uri is delivered as the result of the exact GET_CONTENT request the activity
		// started.
		shadowOf(photo).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(image));
		photo.findViewById(R.id.buttonMPPhoto).performClick();
		waitUntil("the sent dialog", () -> envoye());
		// The dialog is dismissed because envoye() requires a dialog that is showing. The second
		// send must therefore show a new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		photo.findViewById(R.id.btnJeterSearchGif).performClick();
		((EditText) photo.findViewById(R.id.jeterTxtGif)).setText("me");
		photo.findViewById(R.id.btnFindGif).performClick();
		// "me" has two letters and is refused; the GIF search needs at least three.
		assertEquals(chaine(R.string.recherche3chars), lastToast());
		((EditText) photo.findViewById(R.id.jeterTxtGif)).setText("mer");
		photo.findViewById(R.id.btnFindGif).performClick();
		// The search shows a dialog while it runs. Once no dialog is showing, the test takes it
		// that a GIF has been chosen.
		waitUntil("a GIF", () -> !ShadowDialog.getLatestDialog().isShowing());
		photo.findViewById(R.id.buttonMPPhoto).performClick();
		waitUntil("the sent dialog", () -> envoye());
		// An empty fromDate returns all of marin's private messages, including the GIF link.
		String recu = callAs(uidMarin, "GetMessagePrives.aspx", "fromDate=");
		assertTrue(recu, recu.contains("/gifs/sea.gif"));
		// The leading greedy ".*" makes this capture the last GROUPE in the reply. If there is no
		// GROUPE, the whole reply is left unchanged.
		String groupe = recu.replaceAll("(?s).*<GROUPE>(\\d+)</GROUPE>.*", "$1");
		// The same conversation also holds the photo sent first, under /imgs/.
		assertTrue(callAs(uidMarin, "GetConversation.aspx", "groupe=" + groupe).contains("/imgs/"));

		// Back keeps the recipient: text can still be sent
		photo.onBackPressed();
		// Going back lands on a conversation screen that still has the recipient, so text can be
		// sent without reopening the bottle.
		DetailConversationActivity retour = next(DetailConversationActivity.class);
		ecrire(retour, moi, "Et un mot");
		click(retour, "onClickEnvoyerTexte");
		waitUntil("the text sent", () -> chaine(R.string.message_prive_envoye).equals(lastToast()));
	}

	@Test
	public void exportFilterThenDeleteAConversation() {
		String moi = unique("moi");
		server.createAccount(moi, "secret", moi + "@mail.fr");
		String ecrivain = compte("ecrivain");
		server.sendPrivateMessage(ecrivain, moi, "Un secret bien garde", ecrivain);
		MenuPrincipalActivity menu = login(startApp(), moi, "secret");
		click(menu, "onClickReponsesMPs");
		MesConversationsActivity liste = next(MesConversationsActivity.class);
		RecyclerView rv = liste.findViewById(R.id.mesConversationsLayout);
		// The child count counts rows that are laid out. A single row means the one seeded
		// conversation.
		waitUntil("the conversation", () -> rv.getChildCount() == 1);
		rv.getChildAt(0).performClick();
		DetailConversationActivity conv = next(DetailConversationActivity.class);
		waitUntil("the message", () -> visibleTexts(conv).contains("Un secret bien garde"));

		click(conv, "onClickExportMP");
		ok();
		// The toast is checked without waiting because ok() has already idled the main looper.
		assertEquals(chaine(R.string.conversation_exportee), lastToast());
		waitUntil("the mail", () -> server.getOutbox().stream().anyMatch(m -> m.to().equals(moi + "@mail.fr")
				&& m.body().contains("Un secret bien garde")));

		click(conv, "onClickFiltrerMP");
		ok();
		waitUntil("the filter", () -> chaine(R.string.filtre_ok).equals(lastToast()));
		// Once filtered, the stub refuses the sender's next message by throwing
		// IllegalStateException with the message "KO2".
		try {
			server.sendPrivateMessage(ecrivain, moi, "Tu m'entends ?", ecrivain);
			fail("filtered");
		} catch (IllegalStateException attendu) {
			assertEquals("KO2", attendu.getMessage());
		}

		click(conv, "onClickSupprimerMP");
		ok();
		// Deleting a conversation returns to the main menu rather than to the list.
		MenuPrincipalActivity retour = next(MenuPrincipalActivity.class);
		waitUntil("the deletion", () -> chaine(R.string.conversation_supprimee).equals(lastToast()));
		click(retour, "onClickReponsesMPs");
		MesConversationsActivity apres = next(MesConversationsActivity.class);
		// The pgd view becomes GONE once the list has loaded. Only then are the empty adapter and
		// the nomp notice checked.
		waitUntil("the server's list", () -> apres.findViewById(R.id.pgd).getVisibility() == View.GONE);
		assertEquals(0, ((RecyclerView) apres.findViewById(R.id.mesConversationsLayout)).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, apres.findViewById(R.id.nomp).getVisibility());
	}

	@Test
	public void chatboxPostsRefreshesAndOffersAPrivateMessage() throws Exception {
		String crieur = unique("crieur");
		String uidCrieur = server.createAccount(crieur, "secret", crieur + "@mail.fr");
		// The shout is posted before the chatbox opens, so it must appear on the first load.
		crier(uidCrieur, "Ohe du bateau");
		String moi = unique("moi");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		click(menu, "onClickChatbox");
		// The activity is built from the intent the menu started. A controller lets the test drive
		// pause, stop, restart and resume itself.
		ActivityController<ShoutboxActivity> c = Robolectric.buildActivity(ShoutboxActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		ShoutboxActivity chat = c.get();
		assertEquals("CHATBOX", text(chat, R.id.typechattexte));
		waitUntil("the shout", () -> visibleTexts(chat).contains("Ohe du bateau"));

		((EditText) chat.findViewById(R.id.editPseudoChat)).setText(moi);
		((EditText) chat.findViewById(R.id.editMessageChat)).setText("Bonjour a tous");
		click(chat, "onClickEnvoyerChat");
		waitUntil("the sent toast", () -> chaine(R.string.commentaire_envoye).equals(lastToast()));
		// The message field is cleared after a successful post, but the pseudo field is not
		// checked.
		assertEquals("", text(chat, R.id.editMessageChat));
		// sent as type "-", read back as the normal channel, "text [pseudo]"
		assertTrue(callAs(uidCrieur, "GetShoutbox.aspx", "from=-1&type=&lng=fr").contains("Bonjour a tous [" + moi + "]"));

		// Each click toggles auto refresh: the first turns it OFF, the second turns it back ON.
		click(chat, "onClickStartStop");
		assertEquals("auto refresh OFF", lastToast());
		click(chat, "onClickStartStop");
		assertEquals("auto refresh ON", lastToast());
		// in the background and back: the refresh goes on
		c.pause().stop();
		// A shout posted after the restart must still appear, so refreshing resumes with the
		// activity.
		c.restart().resume();
		crier(uidCrieur, "Terre en vue");
		waitUntil("the new shout", () -> visibleTexts(chat).contains("Terre en vue"));

		// Tapping the shout opens a dialog. Its first item, once confirmed, opens a private
		// message to the shout's author.
		toucher(chat, "Terre en vue");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok();
		DetailConversationActivity conv = next(DetailConversationActivity.class);
		ecrire(conv, moi, "Quelle terre ?");
		click(conv, "onClickEnvoyerTexte");
		// The sent message quotes the shout, marked "(CHATBOX)". The server check confirms that
		// the author receives it.
		waitUntil("the message with the shout quoted", () -> visibleTexts(conv).contains("(CHATBOX)"));
		assertTrue(callAs(uidCrieur, "GetMessagePrives.aspx", "fromDate=").contains("Quelle terre ?"));
	}

	@Test
	public void chatboxNeedsALoginAPseudoAndFiltersAnAuthor() throws Exception {
		// With no one logged in, the chatbox button shows a login-needed dialog. Its negative
		// button leads to ConnexionActivity.
		click(startApp(), "onClickChatbox");
		assertEquals(chaine(R.string.besoin_connexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(ConnexionActivity.class);

		String uidCrieur = server.createAccount(unique("crieur"), "secret", "crieur@mail.fr");
		crier(uidCrieur, "Je crie fort");
		String moi = unique("moi");
		click(startLoggedIn(moi), "onClickChatbox");
		ShoutboxActivity chat = next(ShoutboxActivity.class);
		waitUntil("the shout", () -> visibleTexts(chat).contains("Je crie fort"));
		((EditText) chat.findViewById(R.id.editPseudoChat)).setText("ab");
		((EditText) chat.findViewById(R.id.editMessageChat)).setText("Trop court");
		// A two-letter pseudo is refused before anything is sent.
		click(chat, "onClickEnvoyerChat");
		assertEquals(chaine(R.string.veuillez_saisir_pseudo), lastToast());

		toucher(chat, "Je crie fort");
		// The second item filters the shout's author. After the confirmation, that author's shouts
		// leave the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ok();
		waitUntil("the filter", () -> chaine(R.string.filtre_ok).equals(lastToast()));
		waitUntil("the list without the author", () -> !visibleTexts(chat).contains("Je crie fort"));
	}

	@Test
	public void chatboxPremiumOnlyForAPremiumAccount() throws Exception {
		String vip = unique("vip");
		server.createAccount(vip, "secret", vip + "@mail.fr");
		server.setPremium(vip, true);
		MenuPrincipalActivity premium = login(startApp(), vip, "secret");
		// The premium chatbox entry is shown only after login reports the account as premium.
		waitUntil("the premium chatbox", () -> premium.findViewById(R.id.layoutChatBoxPremium).getVisibility() == View.VISIBLE);
		click(premium, "onClickChatboxPremium");
		ShoutboxActivity chat = next(ShoutboxActivity.class);
		assertEquals("CHATBOX PREMIUM", text(chat, R.id.typechattexte));
		((EditText) chat.findViewById(R.id.editPseudoChat)).setText(vip);
		((EditText) chat.findViewById(R.id.editMessageChat)).setText("Entre nous");
		click(chat, "onClickEnvoyerChat");
		waitUntil("the sent toast", () -> chaine(R.string.commentaire_envoye).equals(lastToast()));
		waitUntil("my premium shout", () -> visibleTexts(chat).contains("Entre nous"));
	}

	@Test
	public void chatboxPast300ShoutsDropsTheOldest() throws Exception {
		String uidCrieur = server.createAccount(unique("crieur"), "secret", "crieur@mail.fr");
		// Fifty shouts are posted before the chatbox opens, and the first load shows all fifty.
		for (int i = 0; i < 50; i++) crier(uidCrieur, "cri");
		MenuPrincipalActivity menu = startLoggedIn(unique("moi"));
		click(menu, "onClickChatbox");
		ShoutboxActivity chat = next(ShoutboxActivity.class);
		RecyclerView rv = chat.findViewById(R.id.listeMessagesChatLayout);
		waitUntil("the last 50 shouts", () -> rv.getAdapter().getItemCount() == 50);
		// The 250 more bring the total to exactly 300, the list's limit.
		for (int i = 0; i < 250; i++) crier(uidCrieur, "cri");
		waitUntil("300 shouts", () -> rv.getAdapter().getItemCount() == 300);
		// The 301st shout goes on top. The final assertion shows the count stays at 300, so the
		// oldest shout is dropped.
		crier(uidCrieur, "avant-dernier");
		waitUntil("the 301st on top", () -> textes(rv.getChildAt(0)).contains("avant-dernier"));
		crier(uidCrieur, "le dernier");
		waitUntil("the 302nd on top", () -> textes(rv.getChildAt(0)).contains("le dernier"));
		// Scrolling makes row 1 laid out, since ligne() only sees attached rows.
		rv.scrollToPosition(1);
		waitUntil("the second row", () -> ligne(rv, 1) != null);
		// After 302 shouts, row 0 holds "le dernier" and row 1 "avant-dernier", newest first.
		assertTrue(ligne(rv, 1), ligne(rv, 1).contains("avant-dernier"));
		assertEquals(300, rv.getAdapter().getItemCount());
	}

	@Test
	public void chatboxListsShoutTenAboveShoutNine() throws Exception {
		// A fresh server replaces the shared one, so the shout ids here run from 1 to 10.
		server = BalmStubServer.start(0); // a new server numbers its shouts from 1
		nouveauProcessus();
		String uidCrieur = server.createAccount(unique("crieur"), "secret", "crieur@mail.fr");
		for (int i = 1; i <= 9; i++) crier(uidCrieur, "cri " + i);
		click(startLoggedIn(unique("moi")), "onClickChatbox");
		RecyclerView rv = next(ShoutboxActivity.class).findViewById(R.id.listeMessagesChatLayout);
		waitUntil("nine shouts", () -> rv.getAdapter().getItemCount() == 9);
		crier(uidCrieur, "cri 10");
		// Shout 10 must be on top. Ordering the ids as strings would put "9" above "10", so they
		// are compared as numbers.
		waitUntil("shout 10 on top", () -> textes(rv.getChildAt(0)).contains("cri 10"));
	}

	// ---------------------------------------------------------------- helpers

	private static String compte(String prefixe) {
		String c = unique(prefixe);
		server.createAccount(c, "secret", c + "@mail.fr");
		return c;
	}

	private static String chaine(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Presses the positive button of the latest dialog, then idles the main looper so the work it
	 * posts runs before the next assertion.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ecrire(DetailConversationActivity conv, String pseudo, String message) {
		((EditText) conv.findViewById(R.id.pseudoJeterMP)).setText(pseudo);
		((EditText) conv.findViewById(R.id.MPAJeter)).setText(message);
	}

	/**
	 * Opens the bottle's contextual menu, takes its first item, confirms, and returns the
	 * conversation screen that opens.
	 */
	private static DetailConversationActivity mpAuteur(LireActivity lire) {
		click(lire, "onClickButtonContextualMenu");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok();
		return next(DetailConversationActivity.class);
	}

	private static boolean envoye() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Guards against a missing dialog, a dismissed one or one with no message, and then
		// compares the message with the "sent" string.
		return d != null && d.isShowing() && shadowOf(d).getMessage() != null
				&& chaine(R.string.message_prive_envoye).equals(shadowOf(d).getMessage().toString());
	}

	/** The new shout's id. */
	private static int crier(String uid, String texte) throws IOException {
		// The pseudo is the uid's first 8 characters, so a shorter uid throws. The text is
		// form-encoded in UTF-8, so "Ohe du bateau" becomes "Ohe+du+bateau".
		String xml = callAs(uid, "AddShout.aspx", "type=-&lng=fr&pseudo=" + uid.substring(0, 8) + "&shout=" + URLEncoder.encode(texte, "UTF-8"));
		// If the reply has no ID element, replaceAll returns it unchanged and parseInt throws
		// NumberFormatException.
		return Integer.parseInt(xml.replaceAll("(?s).*<ID>(\\d+)</ID>.*", "$1"));
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compresses a blank 40 by 30 ARGB bitmap to JPEG at quality 90, which gives real JPEG
		// bytes to feed the content resolver.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void toucher(Activity a, String texte) {
		// Searches only the attached rows and clicks every one that contains the text, not just
		// the first.
		RecyclerView rv = a.findViewById(R.id.listeMessagesChatLayout);
		for (int i = 0; i < rv.getChildCount(); i++) {
			if (textes(rv.getChildAt(i)).contains(texte)) rv.getChildAt(i).performClick();
		}
	}

	/** The texts of the row at this position, if it is laid out. */
	private static String ligne(RecyclerView rv, int position) {
		for (int i = 0; i < rv.getChildCount(); i++) {
			// Matches a row by its adapter position rather than its child index, because the two
			// differ after scrolling.
			if (rv.getChildAdapterPosition(rv.getChildAt(i)) == position) return textes(rv.getChildAt(i));
		}
		return null;
	}

	/**
	 * Joins, depth first and with no separator, the text of every TextView under the view, the
	 * view itself included.
	 */
	private static String textes(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textes(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
