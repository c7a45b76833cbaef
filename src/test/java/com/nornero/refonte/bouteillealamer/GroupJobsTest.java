/*
 * Robolectric tests of the group flows: searching, creating, browsing the latest groups,
 * subscribing and unsubscribing, throwing text or photo bottles to a group, and the login prompt
 * shown to a logged-out user. Each test seeds the stub `server`, walks the screens, then checks
 * both the visible texts and the stub's group and bottle records. The step helpers chain together:
 * `menuGroupes` opens an entry of the groups dialog, `chercher` fills and runs a search, `toucher`
 * waits for a list row showing a text and taps it, and `groupeCharge` waits until a group's detail
 * has loaded. Dialogs are always read through `dialogue()`, which first runs the main looper's
 * pending work.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.ChoixGroupeActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.CreerGroupeActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.DerniersGroupesCreesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.DerniersMessagesGroupesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.DetailGroupeActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.MesGroupesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.SearchGroupActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import stub.BalmStubServer;

/** The group jobs: search, create, browse, subscribe, post to a group, messages of my groups. */
public class GroupJobsTest extends AppTestBase {

	/**
	 * A two-letter word gets the 3-character warning, and an existing group is found with a "1
	 * results" toast. A name with no match offers to create it, clears the old results and opens
	 * the creation screen prefilled with that name. The creator must end up as the group's only
	 * member.
	 */
	@Test
	public void searchFindsAGroupThenOffersToCreateTheOneNotFound() {
		String autre = unique("autre"), mot = unique("tricot");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		server.createGroup(autre, "Tricot " + mot, "Laine et aiguilles");
		String moi = unique("moi");
		SearchGroupActivity recherche = menuGroupes(startLoggedIn(moi), 0, SearchGroupActivity.class);

		chercher(recherche, "ab");
		assertEquals(recherche.getString(R.string.recherche3chars), lastToast());
		chercher(recherche, mot);
		waitUntil("one result", () -> visibleTexts(recherche).contains("Tricot " + mot));
		assertEquals("1 " + recherche.getString(R.string.resultats), lastToast());

		String nom = "Crochet" + mot;
		chercher(recherche, nom);
		TextView creer = recherche.findViewById(R.id.btnCreerGroupe);
		waitUntil("the offer to create it", () -> creer.getVisibility() == View.VISIBLE);
		// The offer repeats the searched name inside French quotes.
		assertEquals("Aucun groupe « " + nom + " » : créer ce groupe ?", creer.getText().toString());
		assertFalse("the old results are gone", visibleTexts(recherche).contains("Tricot " + mot));

		click(recherche, "creerGroupeClick");
		CreerGroupeActivity creation = next(CreerGroupeActivity.class);
		assertEquals(nom, text(creation, R.id.txtNomGroupe));
		ecrire(creation, R.id.txtDescGroupe, "Points et mailles");
		click(creation, "GoCreateGroupe");
		next(MenuPrincipalActivity.class);
		assertEquals(creation.getString(R.string.groupe_cree), lastToast());
		BalmStubServer.GroupInfo g = server.getGroup(nom);
		assertEquals("Points et mailles", g.description());
		assertEquals(moi, g.creator());
		assertEquals(List.of(moi), g.members());
	}

	@Test
	public void groupSearchWithoutNetworkEndsTheLoadingWithAnAlert() {
		// The address is switched after the search screen opens, so only the search call fails; it
		// must end with an error alert and no progress shown.
		SearchGroupActivity recherche = menuGroupes(startLoggedIn(unique("moi")), 0, SearchGroupActivity.class);
		System.setProperty("balm.baseUrl", "http://127.0.0.1:1/");
		chercher(recherche, "tempete");
		fermerAlerteErreur();
		assertFalse(progressionAffichee(recherche));
	}

	@Test
	public void groupCreationChecksLengthsAndRefusesATakenName() {
		String nom = unique("Pris");
		String moi = unique("moi");
		startLoggedIn(moi);
		server.createGroup(moi, nom, "Le premier");
		CreerGroupeActivity creation = launch(CreerGroupeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreerGroupeActivity.class).putExtra("nom_groupe", "ab"));
		ecrire(creation, R.id.txtDescGroupe, "Une description");
		click(creation, "GoCreateGroupe");
		assertEquals(creation.getString(R.string.warning_longueur_titre_groupe), lastToast());

		ecrire(creation, R.id.txtNomGroupe, "Les chats");
		ecrire(creation, R.id.txtDescGroupe, "  ab ");
		click(creation, "GoCreateGroupe");
		assertEquals(creation.getString(R.string.warning_longueur_desc_groupe), lastToast());

		ecrire(creation, R.id.txtNomGroupe, nom.toUpperCase());
		ecrire(creation, R.id.txtDescGroupe, "Le second");
		click(creation, "GoCreateGroupe");
		waitUntil("the refusal", () -> creation.getString(R.string.verifiez_internet).equals(lastToast()));
		assertFalse(creation.isFinishing());
		assertEquals("Le premier", server.getGroup(nom).description());
	}

	@Test
	public void latestGroupsFilterThenOpenOne() {
		String autre = unique("autre"), mot = unique("jardin");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		for (int k = 1; k <= 5; k++) {
			server.createGroup(autre, "Jardin " + mot + k, "Potager numéro " + k);
		}
		MenuPrincipalActivity menu = startLoggedIn(unique("moi"));
		click(menu, "onClickDerniersGroupes");
		DerniersGroupesCreesActivity derniers = next(DerniersGroupesCreesActivity.class);
		View filtre = derniers.findViewById(R.id.search_mes_bouteilles);
		waitUntil("the filter field", () -> filtre.getVisibility() == View.VISIBLE);
		ecrire(derniers, R.id.search_mes_bouteilles, "Jardin " + mot + "3"); // as a keyboard types it, capital first
		waitUntil("the filtered list", () -> visibleTexts(derniers).contains("Jardin " + mot + "3"));
		assertFalse(visibleTexts(derniers).contains("Jardin " + mot + "2"));

		toucher(derniers, R.id.mesBouteillesLayout, "Jardin " + mot + "3");
		DetailGroupeActivity groupe = groupeCharge();
		assertTrue(visibleTexts(groupe).contains("Potager numéro 3"));
		assertEquals(groupe.getString(R.string.sabonner), text(groupe, R.id.btnAbonnement));
		assertEquals(View.VISIBLE, groupe.findViewById(R.id.nobottle).getVisibility());
	}

	@Test
	public void subscribeShowsInMyGroupsThenUnsubscribe() {
		String autre = unique("autre"), mot = unique("club");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		String nom = "Club " + mot;
		server.createGroup(autre, nom, "Lecture du soir");
		String moi = unique("moi");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		DetailGroupeActivity groupe = chercherEtOuvrir(menu, mot, nom);
		MenuPrincipalActivity retour = aboDesabo(groupe, R.string.info_abonnement, R.string.confirm_abo);
		assertEquals(List.of(autre, moi), server.getGroup(nom).members());

		// Entry 2 of the groups dialog opens My Groups.
		MesGroupesActivity mesGroupes = menuGroupes(retour, 2, MesGroupesActivity.class);
		waitUntil("my group", () -> visibleTexts(mesGroupes).contains(nom));
		assertTrue(visibleTexts(mesGroupes).contains("Lecture du soir"));
		assertTrue(visibleTexts(mesGroupes).contains("(2 followers)"));
		assertEquals("no filter for one group", View.GONE, mesGroupes.findViewById(R.id.search_mes_bouteilles).getVisibility());
		toucher(mesGroupes, R.id.mesBouteillesLayout, nom);
		groupe = groupeCharge();
		assertEquals(groupe.getString(R.string.sedesabonner), text(groupe, R.id.btnAbonnement));
		retour = aboDesabo(groupe, R.string.info_desabonnement, R.string.confirm_desabo);
		assertEquals(List.of(autre), server.getGroup(nom).members());

		click(retour, "onClickMesGroupes");
		MesGroupesActivity vide = next(MesGroupesActivity.class);
		waitUntil("no group left", () -> vide.findViewById(R.id.nobottle).getVisibility() == View.VISIBLE);
	}

	@Test
	public void textBottleToMyGroupShowsInItAndInMyGroupsMessages() {
		String moi = unique("moi"), nom = unique("Voile");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		server.createGroup(moi, nom, "Bateaux et vent");
		DetailGroupeActivity groupe = mesGroupes(menu, nom);
		click(groupe, "lancerBouteilleGroupe");
		// The positive answer of the throw dialog opens the text form.
		dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JeterActivity jeter = next(JeterActivity.class);
		assertEquals(nom, text(jeter, R.id.buttonChoisirGroupe));
		String texte = "Le vent se lève sur " + nom;
		ecrire(jeter, R.id.bouteilleAJeter, texte);
		ecrire(jeter, R.id.pseudoJeter, "Marin");
		jeter.findViewById(R.id.buttonJeter).performClick();
		menu = next(MenuPrincipalActivity.class);
		assertEquals(jeter.getString(R.string.bouteille_jetee_a_la_mer), lastToast());
		BalmStubServer.BottleInfo b = server.getBottle(server.getGroup(nom).bottles().get(0));
		assertEquals(texte + " [Marin]", b.content());
		assertEquals("11", b.categoryId());

		groupe = mesGroupes(menu, nom);
		// `groupe` is reassigned later in the method, so the lambda needs this copy that never
		// changes.
		DetailGroupeActivity affiche = groupe;
		waitUntil("the bottle in the group", () -> visibleTexts(affiche).contains(texte));
		groupe.onBackPressed();
		menu = next(MenuPrincipalActivity.class);

		click(menu, "onClickReponsesGroupes");
		DerniersMessagesGroupesActivity messages = next(DerniersMessagesGroupesActivity.class);
		toucher(messages, R.id.mesCommentairesLayout, texte);
		LireActivity lire = next(LireActivity.class);
		assertTrue(visibleTexts(lire).contains(texte));
		assertTrue(visibleTexts(lire).contains("Groupe : " + nom));
		lire.onBackPressed();
		next(MenuPrincipalActivity.class);
	}

	@Test
	public void photoBottleFromTheGalleryToAGroupOneHasNotJoined() throws Exception {
		String autre = unique("autre"), mot = unique("photo");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		String nom = "Photos " + mot;
		server.createGroup(autre, nom, "Paysages");
		DetailGroupeActivity groupe = chercherEtOuvrir(startLoggedIn(unique("moi")), mot, nom);
		click(groupe, "lancerBouteilleGroupe");
		dialogue().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		JeterPhotoActivity photo = next(JeterPhotoActivity.class);
		assertEquals(nom, text(photo, R.id.buttonChoisirGroupe));
		assertEquals(View.VISIBLE, photo.findViewById(R.id.secondpart).getVisibility());

		// the host: storage granted, then the gallery answers with a picture
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		photo.findViewById(R.id.BouteilleAJeterPhoto).performClick();
		Intent galerie = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, galerie.getAction());
		Uri image = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(photo.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(photo).receiveResult(galerie, Activity.RESULT_OK, new Intent().setData(image));

		photo.findViewById(R.id.buttonJeter).performClick();
		next(MenuPrincipalActivity.class);
		assertEquals(photo.getString(R.string.bouteille_jetee_a_la_mer), lastToast());
		BalmStubServer.BottleInfo b = server.getBottle(server.getGroup(nom).bottles().get(0));
		assertTrue(b.content(), b.content().startsWith("/imgs/"));
		assertEquals("11", b.categoryId());
	}

	@Test
	public void throwScreenChoosesOneOfMyGroups() {
		String moi = unique("moi"), nom = unique("Rando");
		MenuPrincipalActivity menu = startLoggedIn(moi);
		server.createGroup(moi, nom, "Sentiers");
		click(menu, "onClickJeter");
		dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JeterActivity jeter = next(JeterActivity.class);
		assertEquals(View.VISIBLE, jeter.findViewById(R.id.firstpart).getVisibility());
		jeter.findViewById(R.id.buttonChoisirGroupe).performClick();
		ChoixGroupeActivity choix = next(ChoixGroupeActivity.class);
		RadioGroup rg = choix.findViewById(R.id.radiogroupChoixcategorie);
		RadioButton[] bouton = new RadioButton[1];
		// The one-element array lets the lambda hand back the matching button; the loop keeps the
		// last button whose label matches.
		waitUntil("my group offered", () -> {
			for (int i = 0; i < rg.getChildCount(); i++) {
				if (((RadioButton) rg.getChildAt(i)).getText().toString().equals(nom)) bouton[0] = (RadioButton) rg.getChildAt(i);
			}
			return bouton[0] != null;
		});
		bouton[0].performClick();
		assertTrue(choix.isFinishing());
		// The chooser's own intent serves as the request that the form receives the result for.
		shadowOf(jeter).receiveResult(choix.getIntent(), shadowOf(choix).getResultCode(), shadowOf(choix).getResultIntent());
		assertEquals(nom, text(jeter, R.id.buttonChoisirGroupe));
		assertEquals(View.VISIBLE, jeter.findViewById(R.id.secondpart).getVisibility());

		ecrire(jeter, R.id.bouteilleAJeter, "Une belle marche ce matin");
		ecrire(jeter, R.id.pseudoJeter, "Marcheur");
		jeter.findViewById(R.id.buttonJeter).performClick();
		next(MenuPrincipalActivity.class);
		assertEquals(1, server.getGroup(nom).bottles().size());
	}

	@Test
	public void groupEntriesOfTheMenuAskForAnAccount() {
		MenuPrincipalActivity menu = startApp();
		AlertDialog alerte = null;
		for (String entree : new String[]{"onClickGroupes", "onClickMesGroupes", "onClickDerniersGroupes", "onClickReponsesGroupes"}) {
			click(menu, entree);
			alerte = dialogue();
			assertEquals(entree, menu.getString(R.string.besoin_connexion), shadowOf(alerte).getMessage().toString());
		}
		alerte.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(ConnexionActivity.class);
	}

	// ---------------------------------------------------------------- steps

	/** Menu ▸ Groupes ▸ the item at this index. */
	private static <T extends Activity> T menuGroupes(MenuPrincipalActivity menu, int item, Class<T> ecran) {
		click(menu, "onClickGroupes");
		// Taps the dialog's list entry at index `item`.
		shadowOf(dialogue()).clickOnItem(item);
		return next(ecran);
	}

	private static DetailGroupeActivity chercherEtOuvrir(MenuPrincipalActivity menu, String mot, String nom) {
		SearchGroupActivity recherche = menuGroupes(menu, 0, SearchGroupActivity.class);
		chercher(recherche, mot);
		toucher(recherche, R.id.resultsLayout, nom);
		return groupeCharge();
	}

	private static DetailGroupeActivity mesGroupes(MenuPrincipalActivity menu, String nom) {
		click(menu, "onClickMesGroupes");
		MesGroupesActivity liste = next(MesGroupesActivity.class);
		toucher(liste, R.id.mesBouteillesLayout, nom);
		return groupeCharge();
	}

	private static void chercher(SearchGroupActivity recherche, String mots) {
		ecrire(recherche, R.id.mots_recherche, mots);
		click(recherche, "clickSearch");
	}

	private static DetailGroupeActivity groupeCharge() {
		DetailGroupeActivity groupe = next(DetailGroupeActivity.class);
		// The subscription button becoming visible marks the group's detail as loaded.
		waitUntil("the group", () -> groupe.findViewById(R.id.btnAbonnement).getVisibility() == View.VISIBLE);
		return groupe;
	}

	/** Taps the subscription button, confirms, and checks the toasts on the way to the menu. */
	private static MenuPrincipalActivity aboDesabo(DetailGroupeActivity groupe, int question, int confirmation) {
		// The confirmation toast only has to have been shown at some point, while the "noted"
		// toast must be the last one.
		click(groupe, "clickAboDesabo");
		assertEquals(groupe.getString(question), shadowOf(dialogue()).getMessage().toString());
		dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MenuPrincipalActivity menu = next(MenuPrincipalActivity.class);
		assertTrue(ShadowToast.showedToast(groupe.getString(confirmation)));
		assertEquals(groupe.getString(R.string.cest_note), lastToast());
		return menu;
	}

	private static AlertDialog dialogue() {
		// Runs the main looper's pending tasks so a dialog requested by the last tap is showing
		// before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the row of the list that shows this text, once it does. */
	private static void toucher(Activity a, int liste, String texte) {
		// Only rows currently attached as children of the RecyclerView are searched, and of
		// several matching rows the last one is tapped.
		RecyclerView rv = a.findViewById(liste);
		View[] ligne = new View[1];
		waitUntil("a row " + texte, () -> {
			for (int i = 0; i < rv.getChildCount(); i++) {
				if (textes(rv.getChildAt(i)).contains(texte)) ligne[0] = rv.getChildAt(i);
			}
			return ligne[0] != null;
		});
		ligne[0].performClick();
	}

	private static String textes(View v) {
		// Walks the views depth-first and joins the text of every TextView, each followed by " |
		// ", so one string can be searched for any text of a row.
		String s = v instanceof TextView ? ((TextView) v).getText() + " | " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += textes(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void ecrire(Activity a, int id, String texte) {
		((TextView) a.findViewById(id)).setText(texte);
	}

}
