/*
 * Runs options and nearby features through the app from its start, against the test server. Each
 * test changes a setting through the interface, then checks its effect on a later screen or on
 * server state such as push tokens, the mail outbox or view counts. The tests cover preferred
 * categories in reception, the web preview, push and e-mail notifications, the profile e-mail,
 * forgetting received bottles and purging the cache. They also cover the premium chatbox, the help
 * pages and the rating prompt on the fifth start. Small helpers open Options from a menu, tap a
 * view by id and create accounts.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.activities.FiltreCategorieActivity;
import com.nornero.refonte.bouteillealamer.activities.HelpActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.MesBouteillesActivity;
import com.nornero.refonte.bouteillealamer.activities.OptionsActivity;
import com.nornero.refonte.bouteillealamer.activities.ReceptionActivity;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Options, premium, help and the rating prompt, from the app's start. */
public class OptionsJobsTest extends AppTestBase {

	@Test
	public void receptionBringsOnlyThePreferredCategories() {
		String auteur = account("auteur");
		String blague = unique("Une blague");
		// A joke posted in category "3" and a poem in category "1"; only the joke should reach the
		// reader.
		long blagueId = server.postBottle(auteur, "3", blague, unique("Farceur"));
		long poeme = server.postBottle(auteur, "1", unique("Un poème"), unique("Poète"));
		OptionsActivity options = options(startLoggedIn(unique("lecteur")));
		tap(options, R.id.btnOptionsCategoriesPreferees);
		FiltreCategorieActivity filtre = next(FiltreCategorieActivity.class);
		ViewGroup cases = filtre.findViewById(R.id.checkboxesChoixCategorie);
		int nombre = cases.getChildCount();
		// the screen locked and unlocked
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(filtre);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(filtre);
		assertEquals(nombre, cases.getChildCount());
		for (int i = 0; i < cases.getChildCount(); i++) {
			CheckBox c = (CheckBox) cases.getChildAt(i);
			// Each box is clicked only when its state differs from "checked if and only if
			// Humour", and through performClick so its listener runs; afterwards only Humour is
			// checked.
			if (c.isChecked() != c.getText().toString().equals("Humour")) c.performClick();
		}
		// Back from the filter, then from Options, starts a new menu.
		filtre.onBackPressed();
		options.onBackPressed();
		click(next(MenuPrincipalActivity.class), "onClickRecevoir");
		ReceptionActivity reception = next(ReceptionActivity.class);
		TextView texte = reception.findViewById(R.id.receptionMessagetext);
		TextView categorie = reception.findViewById(R.id.textReceptionCategorie);
		// bottles come in a random order: pass them until the joke, each from a preferred category
		String[] vu = {""};
		while (true) {
			// Waits for a current message that differs from the one just passed.
			waitUntil("a bottle", () -> Messages.getInstance().currentMessage() != null
					&& !Messages.getInstance().currentMessage().id.equals(vu[0]));
			BALMMessage m = Messages.getInstance().currentMessage();
			vu[0] = m.id;
			// Every bottle passed must be in category "3" or "8"; its category name is the failure
			// message.
			assertTrue(m.cat, m.catId.equals("3") || m.catId.equals("8"));
			if (m.id.equals(String.valueOf(blagueId))) break;
			click(reception, "onGoToNext");
		}
		waitUntil("the joke shown", () -> texte.getText().toString().contains(blague));
		assertEquals("Humour", categorie.getText().toString());
		// The poem was never shown, so its view count on the server stays 0.
		assertEquals(0, server.getBottle(poeme).views());
	}

	@Test
	public void previewSettingDecidesTheWebPreview() {
		long lien = server.postBottle(account("auteur"), "3", "http://exemple.org/page " + unique("à voir"), unique("Curieux"));
		startLoggedIn(unique("lecteur"));
		// With default settings the link bottle opens with its webview visible.
		assertEquals(View.VISIBLE, openBottle(lien).findViewById(R.id.webview).getVisibility());

		OptionsActivity options = options(startApp());
		// After both taps, the preview box reads checked and the thumbnails box unchecked; the
		// webview is then GONE and the link appears as text.
		tap(options, R.id.chbOptionsPreview);
		tap(options, R.id.chbOptionsActiverMiniatures);
		LireActivity lire = openBottle(lien);
		assertEquals(View.GONE, lire.findViewById(R.id.webview).getVisibility());
		assertTrue(visibleTexts(lire), visibleTexts(lire).contains("http://exemple.org/page"));
		// A fresh start must read both settings back as they were left.
		options = options(startApp());
		assertTrue(((CheckBox) options.findViewById(R.id.chbOptionsPreview)).isChecked());
		assertFalse(((CheckBox) options.findViewById(R.id.chbOptionsActiverMiniatures)).isChecked());
	}

	@Test
	public void notificationSettingsReachTheServer() {
		String moi = unique("notifie");
		// stands in for the push service, which hands the app its token (no such receiver in the app)
		PreferencesFactory.sharedInstance().setTokenPush("jeton-" + moi);
		OptionsActivity options = options(startLoggedIn(moi));
		// Opening the menu logged in registers the token, so the server holds exactly one.
		waitUntil("push registered by the menu", () -> server.getPushTokens(moi).size() == 1);
		// Each tap toggles the registration: unregistered first, then registered again.
		tap(options, R.id.chbOptionsNotifPush);
		waitUntil("push unregistered", () -> server.getPushTokens(moi).isEmpty());
		tap(options, R.id.chbOptionsNotifPush);
		waitUntil("push registered again", () -> server.getPushTokens(moi).size() == 1);

		// a new Options screen, so that no late push answer closes the e-mail dialog
		options.onBackPressed();
		options = options(next(MenuPrincipalActivity.class));
		assertTrue(((CheckBox) options.findViewById(R.id.chbOptionsNotifPush)).isChecked());
		tap(options, R.id.chbOptionsNotifMail);
		// The dialog shown by the tap is taken as the wait for the e-mail setting, and its closing
		// as the sign that the setting was sent.
		Dialog attente = ShadowDialog.getLatestDialog();
		waitUntil("the e-mail setting sent", () -> !attente.isShowing());
		long bouteille = server.postBottle(moi, "3", unique("Ma bouteille"), unique("Moi"));
		// A comment from another account on moi's bottle must now put a mail for moi's address in
		// the server outbox.
		server.postComment(account("voisin"), bouteille, "Un commentaire", unique("Voisin"));
		assertTrue(server.getOutbox().stream().anyMatch(m -> m.to().equals(moi + "@mail.fr")));
	}

	@Test
	public void optionsShowTheProfileMailForgetSeenBottlesAndPurgeTheCache() {
		String moi = unique("profil");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		server.postBottle(moi, "3", unique("Ma bouteille"), unique("Moi"));
		click(menu, "onClickReponsesBouteilles");
		MesBouteillesActivity mes = next(MesBouteillesActivity.class);
		// Opening the list stores the bottle locally, which gives the purge something to remove.
		waitUntil("my bottle in the local cache", () -> BouteillesDAO.getNbMesBouteilles() == 1);
		mes.onBackPressed();
		OptionsActivity options = options(next(MenuPrincipalActivity.class));
		EditText mail = options.findViewById(R.id.emailUserText);
		// The e-mail field is filled from the account's profile.
		waitUntil("the account e-mail", () -> mail.getText().toString().equals(moi + "@mail.fr"));

		// Toasts are cleared so that the toast checked comes from forgetting the received bottles.
		ShadowToast.reset();
		tap(options, R.id.optionsOubliMessagesRecus);
		assertEquals(options.getString(R.string.cest_note), lastToast());
		tap(options, R.id.optionsPurgeCache);
		AlertDialog purge = ShadowAlertDialog.getLatestAlertDialog();
		// The purge asks first with warning_purge, and nothing is removed until the positive
		// button is clicked.
		assertEquals(options.getString(R.string.warning_purge), shadowOf(purge).getMessage().toString());
		purge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the cache purged", () -> BouteillesDAO.getNbMesBouteilles() == 0);
	}

	@Test
	public void premiumChatboxAppearsOnceOptionsLearnTheAccountIsPremium() {
		String moi = unique("premium");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		TextView compteur = menu.findViewById(R.id.textButtonReponsesMPs);
		// Counters reading "0" mark the menu as loaded before the chatbox is checked hidden.
		waitUntil("the counters", () -> compteur.getText().toString().equals("0"));
		assertFalse(menu.findViewById(R.id.layoutChatBoxPremium).getVisibility() == View.VISIBLE);

		// Premium is set only on the server; the menu learns of it only after Options has fetched
		// the profile.
		server.setPremium(moi, true);
		OptionsActivity options = options(menu);
		EditText mail = options.findViewById(R.id.emailUserText);
		waitUntil("the profile answer", () -> mail.getText().length() > 0);
		options.onBackPressed();
		menu = next(MenuPrincipalActivity.class);
		View premium = menu.findViewById(R.id.layoutChatBoxPremium);
		waitUntil("the premium chatbox", () -> premium.getVisibility() == View.VISIBLE);
		// The unlock toast is searched among all toasts shown, not just the last.
		assertTrue(ShadowToast.showedToast(options.getString(R.string.chatbox_debloquee)));

		// the server takes premium back
		server.setPremium(moi, false);
		// The same Options round trip, after the server withdraws premium, must hide the chatbox
		// again.
		OptionsActivity encore = options(menu);
		EditText mail2 = encore.findViewById(R.id.emailUserText);
		waitUntil("the profile answer", () -> mail2.getText().length() > 0);
		encore.onBackPressed();
		MenuPrincipalActivity apres = next(MenuPrincipalActivity.class);
		TextView compteurApres = apres.findViewById(R.id.textButtonReponsesMPs);
		waitUntil("the counters", () -> compteurApres.getText().toString().equals("0"));
		assertEquals(View.GONE, apres.findViewById(R.id.layoutChatBoxPremium).getVisibility());
	}

	@Test
	public void eachHelpButtonOpensItsPage() {
		click(startApp(), "onClickHelp");
		HelpActivity aide = next(HelpActivity.class);
		ViewGroup boutons = aide.findViewById(R.id.helpContent);
		// Fourteen buttons, each opening a page whose text starts with the button's label and is
		// more than 20 characters longer.
		assertEquals(14, boutons.getChildCount());
		for (int i = 0; i < boutons.getChildCount(); i++) {
			Button b = (Button) boutons.getChildAt(i);
			b.performClick();
			Dialog page = ShadowDialog.getLatestDialog();
			String texte = ((TextView) page.findViewById(R.id.your_info)).getText().toString();
			assertTrue(texte, page.isShowing() && texte.startsWith(b.getText().toString()) && texte.length() > b.getText().length() + 20);
			page.dismiss();
		}
		aide.onBackPressed();
		next(MenuPrincipalActivity.class);
	}

	@Test
	public void ratingPromptOnTheFifthOpeningOnly() {
		// Starts one to four show no rating prompt.
		for (int i = 1; i <= 4; i++) {
			startApp();
			assertNull("opening " + i, ratingPrompt());
		}
		startApp();
		// The fifth start shows it; its positive button is clicked.
		ratingPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] store = {null};
		// The array holds the intent seen by the lambda; the wait ends at the next started
		// activity with ACTION_VIEW.
		waitUntil("the store page", () -> (store[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(store[0].getAction()));
		// The intent's data must point to the store page for the app's own package.
		assertEquals("market://details?id=com.nornero.refonte.bouteillealamer", store[0].getDataString());
		startApp();
		// Once rated, a later start shows no prompt.
		assertNull(ratingPrompt());
	}

	/**
	 * Returns the showing AlertDialog titled titre_notation, or null when none is shown.
	 */
	private static AlertDialog ratingPrompt() {
		String titre = RuntimeEnvironment.getApplication().getString(R.string.titre_notation);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && titre.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}

	/**
	 * Creates a uniquely named account with the shared password and an e-mail built from the name.
	 */
	private static String account(String prefix) {
		String compte = unique(prefix);
		server.createAccount(compte, "secret", compte + "@mail.fr");
		return compte;
	}

	/**
	 * Opens Options from the given menu and returns the new screen.
	 */
	private static OptionsActivity options(MenuPrincipalActivity menu) {
		click(menu, "onClickOptions");
		return next(OptionsActivity.class);
	}

	/**
	 * Clicks the view with this id through performClick, so its listeners run.
	 */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

}
