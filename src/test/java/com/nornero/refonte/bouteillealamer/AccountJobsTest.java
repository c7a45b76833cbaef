/*
 * Drives the account screens reached from the main menu's Connexion button against the stub
 * server. The tests cover creation through the terms of use, rejected forms and taken names,
 * case-insensitive login, lockout, password recovery by mail, and logout. Each test uses its own
 * uniquely named account, fills the EditText fields, taps buttons by their onClick handler name,
 * and waits for the expected toast, dialog or next screen.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.CreerCompteActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.TermsOfUseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.BalmStubServer;

/** Account jobs from the menu's Connexion button, against the stub server. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Creates an account on a first visit and expects the menu to show the name in lower case. It
	 * then logs out and logs back in with the same password.
	 */
	@Test
	public void createsTheAccountAfterTheTermsThenLogsIn() {
		String compte = unique("Neuf");
		CreerCompteActivity creation = creationScreen();
		fill(creation, compte, "secret", compte + "@mail.fr", unique("Pseudo"));
		MenuPrincipalActivity menu = next(MenuPrincipalActivity.class);

		assertEquals(creation.getString(R.string.connexion_reussie), lastToast());
		assertEquals(compte.toLowerCase(), Account.getInstance().getAccount());
		assertTrue(visibleTexts(menu), visibleTexts(menu).contains(compte.toLowerCase()));
		// the server keeps the md5 of the password: the same credentials log in again
		login(logout(menu), compte, "secret");
	}

	/**
	 * Submits bad forms and taken names in turn and checks each matching toast. Local checks
	 * answer at once, while the taken account and the taken pseudo need the server's reply, hence
	 * waitForToast.
	 */
	@Test
	public void refusesBadFormsAndTakenNames() {
		String pris = unique("pris");
		server.createAccount(pris, "secret", pris + "@mail.fr");
		String pseudoPris = unique("Capitaine");
		// The bottle posted under pseudoPris is what makes that pseudo count as taken for the
		// later form.
		server.postBottle(pris, "3", "Bonjour", pseudoPris);
		CreerCompteActivity creation = creationScreen();
		String compte = unique("form");

		// A two-letter account name fails the local check, so does "abc" as the mail, and a space
		// in the account name gets its own toast.
		fill(creation, "ab", "secret", "a@mail.fr", "Pseudo");
		assertEquals(creation.getString(R.string.saisissez_bien_champs), lastToast());
		fill(creation, compte, "secret", "abc", "Pseudo");
		assertEquals(creation.getString(R.string.saisissez_bien_champs), lastToast());
		fill(creation, "mon compte", "secret", "a@mail.fr", "Pseudo");
		assertEquals(creation.getString(R.string.carsaccount), lastToast());
		fill(creation, pris, "secret", "a@mail.fr", unique("Pseudo"));
		waitForToast(creation.getString(R.string.compte_existant));
		fill(creation, compte, "secret", "a@mail.fr", pseudoPris);
		waitForToast(creation.getString(R.string.ce_pseudo_est_deja_reserve));
		assertNull(Account.getInstance().getAccount());
		// the refused forms leave the screen usable: the account is then created
		fill(creation, compte, "secret", "a@mail.fr", unique("Pseudo"));
		next(MenuPrincipalActivity.class);
		// unique("form") is already lower case, so no toLowerCase is needed here, unlike the first
		// test.
		assertEquals(compte, Account.getInstance().getAccount());
	}

	/**
	 * An account such as "cnx3123" typed as "CNX3123" still logs in, and login checks that the
	 * stored account is the lower-case form.
	 */
	@Test
	public void logsInWhateverTheCaseTyped() {
		String compte = unique("cnx");
		server.createAccount(compte, "secret", compte + "@mail.fr");
		MenuPrincipalActivity menu = login(startApp(), compte.toUpperCase(), "secret");

		assertEquals(menu.getString(R.string.vous_etes_connecte), lastToast());
		assertTrue(visibleTexts(menu), visibleTexts(menu).contains(", " + compte));
	}

	/**
	 * Checks local validation first, then four wrong passwords refused as incorrect and a fifth
	 * refused with the lockout toast. The right password is then still refused while locked.
	 * Finally, a lost-password request for an unknown name gets the no-mail toast.
	 */
	@Test
	public void refusedLoginsLockTheAccountAndUnknownLoginsGetNoPassword() {
		String compte = unique("verrou");
		server.createAccount(compte, "secret", compte + "@mail.fr");
		click(startApp(), "onClickConnexion");
		ConnexionActivity connexion = next(ConnexionActivity.class);

		tryLogin(connexion, "ab", "secret");
		assertEquals(connexion.getString(R.string.vous_devez_saisir_votre_ident), lastToast());
		tryLogin(connexion, compte, "s");
		assertEquals(connexion.getString(R.string.vous_devez_saisir_votre_mdp), lastToast());
		// i runs from 1 to 4, so four attempts are refused before the next wrong one triggers the
		// lock.
		for (int i = 1; i < 5; i++) {
			tryLogin(connexion, compte, "mauvais");
			waitForToast(connexion.getString(R.string.identifiant_ou_mdp_incorrect));
		}
		tryLogin(connexion, compte, "mauvais");
		waitForToast(connexion.getString(R.string.compte_verrouille));
		tryLogin(connexion, compte, "secret");
		waitForToast(connexion.getString(R.string.compte_verrouille));
		assertFalse(Account.getInstance().hasAccount());

		text(connexion, R.id.cnxTextLogin, unique("inconnu"));
		// GoLostPW does not go through tryLogin, so the toast record is cleared here by hand.
		ShadowToast.reset();
		click(connexion, "GoLostPW");
		waitForToast(connexion.getString(R.string.mauvais_mail_recup));
	}

	/**
	 * Asks for a new password for an existing account and waits for the confirmation dialog. It
	 * reads the new password from the stub's outbox, then checks that the old password is refused
	 * and the new one logs in.
	 */
	@Test
	public void sendsANewPasswordByMail() {
		String compte = unique("oubli");
		server.createAccount(compte, "secret", compte + "@mail.fr");
		MenuPrincipalActivity menu = startApp();
		click(menu, "onClickConnexion");
		ConnexionActivity connexion = next(ConnexionActivity.class);
		text(connexion, R.id.cnxTextLogin, compte);
		click(connexion, "GoLostPW");

		String annonce = connexion.getString(R.string.nouveau_mdp_envoye_adr_mail_configuree_a_creation_compte);
		waitUntil("the new password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& annonce.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		BalmStubServer.Mail mail = mailTo(compte + "@mail.fr");
		// The password is the last space-separated word of the body. For a body ending "... is
		// abc123" this gives "abc123", and with no space at all the whole body is taken.
		String nouveau = mail.body().substring(mail.body().lastIndexOf(' ') + 1);
		tryLogin(connexion, compte, "secret");
		waitForToast(connexion.getString(R.string.identifiant_ou_mdp_incorrect));
		tryLogin(connexion, compte, nouveau);
		next(MenuPrincipalActivity.class);
		assertEquals(compte, Account.getInstance().getAccount());
	}

	/**
	 * Logs in with a push token set and waits until the server holds it. After logout it checks
	 * the token is gone, the account is forgotten, the user id and Messages instance are new, the
	 * name is absent from the menu, and the login form is shown again.
	 */
	@Test
	public void logoutUnregistersPushAndForgetsTheAccount() {
		String compte = unique("sortie");
		server.createAccount(compte, "secret", compte + "@mail.fr");
		// stands in for the push service, which hands the app its token (no such receiver in the app)
		PreferencesFactory.sharedInstance().setTokenPush("jeton-" + compte);
		MenuPrincipalActivity menu = login(startApp(), compte, "secret");
		waitUntil("the push registration", () -> server.getPushTokens(compte).equals(List.of("jeton-" + compte)));
		// The Messages instance and user id are captured before logout, so the identity
		// comparisons can show that both were replaced.
		Messages avant = Messages.getInstance();
		String ancienId = UserId.getInstance().getUserId(menu);

		menu = logout(menu);
		waitUntil("the push unregistration", () -> server.getPushTokens(compte).isEmpty());
		assertFalse(Account.getInstance().hasAccount());
		assertNotEquals(ancienId, UserId.getInstance().getUserId(menu));
		assertNotSame(avant, Messages.getInstance());
		assertFalse(visibleTexts(menu), visibleTexts(menu).contains(compte));
		click(menu, "onClickConnexion");
		ConnexionActivity connexion = next(ConnexionActivity.class);
		assertEquals(View.VISIBLE, connexion.findViewById(R.id.cnxLayoutConnexion).getVisibility());
	}

	/** Menu ▸ Connexion ▸ create an account, through the terms of use on a first visit. */
	private static CreerCompteActivity creationScreen() {
		click(startApp(), "onClickConnexion");
		click(next(ConnexionActivity.class), "GoCreerCompte");
		// The creation screen opens first, the terms come next, and only the creation screen
		// reopened after accepting the terms is returned.
		next(CreerCompteActivity.class);
		TermsOfUseActivity cgu = next(TermsOfUseActivity.class);
		cgu.findViewById(R.id.accepter).performClick();
		return next(CreerCompteActivity.class);
	}

	/**
	 * Fills the four creation fields and submits. Clearing toasts just before the tap means that
	 * lastToast afterwards can only come from this submit.
	 */
	private static void fill(CreerCompteActivity creation, String compte, String mdp, String mail, String pseudo) {
		text(creation, R.id.creerCompteTextLogin, compte);
		text(creation, R.id.creerCompteTextPassword, mdp);
		text(creation, R.id.creerCompteEmailRecupText, mail);
		text(creation, R.id.creerComptePseudoText, pseudo);
		ShadowToast.reset();
		click(creation, "GoCreateCompte");
	}

	private static void tryLogin(ConnexionActivity connexion, String compte, String mdp) {
		text(connexion, R.id.cnxTextLogin, compte);
		text(connexion, R.id.cnxTextPassword, mdp);
		ShadowToast.reset();
		click(connexion, "GoConnexion");
	}

	/**
	 * Logout is a button on the Connexion screen. It returns a fresh menu that the caller must use
	 * from then on.
	 */
	private static MenuPrincipalActivity logout(MenuPrincipalActivity menu) {
		click(menu, "onClickConnexion");
		click(next(ConnexionActivity.class), "GoLogout");
		return next(MenuPrincipalActivity.class);
	}

	private static void text(Activity a, int id, String texte) {
		((EditText) a.findViewById(id)).setText(texte);
	}

	private static void waitForToast(String attendu) {
		waitUntil("the toast " + attendu, () -> attendu.equals(lastToast()));
	}

	/**
	 * Returns the first outbox mail sent to this address, and fails the test when there is none
	 * instead of returning null.
	 */
	private static BalmStubServer.Mail mailTo(String adresse) {
		for (BalmStubServer.Mail m : server.getOutbox()) {
			if (m.to().equals(adresse)) return m;
		}
		throw new AssertionError("no mail to " + adresse);
	}
}
