/*
 * Robolectric tests that drive the app's photo and GIF screens, picture zoom and save, and the
 * bottle menu (report, filter, stop following, e-mail export, delete) against the stub server held
 * in `server`. Helpers stand in for the phone. `telephone()` installs a camera activity, storage
 * and permissions. `photographier` writes a JPEG into the uri the app asked the camera to fill.
 * `demande` finds the request intent that a result must answer. A test that uses the camera calls
 * `telephone()` before starting any screen, because it moves external storage and empties
 * FileProvider's static root cache, which `@After` empties again.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.activities.ChoixCategorieActivity;
import com.nornero.refonte.bouteillealamer.activities.CommentActivity;
import com.nornero.refonte.bouteillealamer.activities.CommentPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.activities.EnvoiMpPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.MesCommentairesActivity;
import com.nornero.refonte.bouteillealamer.activities.OptionsActivity;
import com.nornero.refonte.bouteillealamer.activities.ReceptionActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.BalmStubServer;

/** Photo and GIF jobs, zoom and save, and moderation of bottles. */
public class PhotoModerationJobsTest extends AppTestBase {

	/** A small JPEG as a phone camera writes it, held sideways (EXIF orientation 6). */
	private static byte[] jpeg() throws Exception {
		// Draws a 40x30 picture with one red pixel, so the JPEG has real pixel data to carry the
		// EXIF tag.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(5, 5, 0xFF0000);
		// ExifInterface built from a path edits that file in place, so the bytes are read back
		// only after saveAttributes has rewritten it.
		File f = File.createTempFile("camera", ".jpg");
		ImageIO.write(img, "jpg", f);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Goes through a temp file because this ExifInterface is built from a path; it returns null
	 * when the received bytes carry no orientation tag.
	 */
	private static String orientation(byte[] jpeg) throws Exception {
		File f = File.createTempFile("recu", ".jpg");
		Files.write(f.toPath(), jpeg);
		return new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
	}

	/** The phone's part: a camera app, the Pictures folder, the permissions granted. */
	private void telephone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both permissions that the photo screens check are granted up front;
		// checksBeforeThrowingAPhoto denies CAMERA later to reach the refusal branch.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		// A fake camera activity whose filter holds ACTION_IMAGE_CAPTURE plus CATEGORY_DEFAULT, so
		// the app's implicit capture intent resolves to it.
		ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filtre = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filtre.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filtre);
		// as on a phone, the public Pictures folder lies in the external storage
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		// The Pictures folder is created so that files the app writes there have an existing
		// parent.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		// Storage has just moved, so roots cached by an earlier test are dropped; FileProvider
		// then builds the camera output uri against this test's folders.
		oublierRacinesFileProvider();
	}

	/** FileProvider keeps in a static map the roots it found in a test's own data directory. */
	@After
	public void oublierRacinesFileProvider() throws Exception {
		// Reaches the private static sCache by reflection; running after each test keeps one
		// test's roots from leaking into the next.
		Field cache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** The last intent started for a result with this action or screen (the host's list holds every start). */
	private static Intent demande(Activity activity, String actionOuEcran) {
		// Each getNextStartedActivityForResult call removes the entry it returns. The loop
		// therefore empties the whole queue and discards non-matching intents too, and a second
		// lookup for the same action fails unless something new was started.
		Intent trouve = null;
		for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			// An entry matches on its action (implicit intents) or on its component's class name
			// (explicit ones); the last match wins.
			if (actionOuEcran.equals(i.intent.getAction())
					|| (i.intent.getComponent() != null && actionOuEcran.equals(i.intent.getComponent().getClassName()))) trouve = i.intent;
		}
		assertNotNull("nothing started for " + actionOuEcran, trouve);
		return trouve;
	}

	/** The camera app: takes the picture into the EXTRA_OUTPUT uri and answers as the host does. */
	private static void photographier(Activity activity, int resultat) throws Exception {
		Intent capture = demande(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		if (resultat == Activity.RESULT_OK) {
			// The app supplied this uri, so writing here is what makes the app's own file hold the
			// picture.
			Uri sortie = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			OutputStream out = activity.getContentResolver().openOutputStream(sortie);
			out.write(jpeg());
			try {
				out.close();
			} catch (RuntimeException e) {
				// the file is closed; Android's own bookkeeping then reflects into java.io, which Java 17 keeps shut
			}
		}
		// Both OK and CANCELED answers carry null data, as a camera given EXTRA_OUTPUT does. On
		// CANCELED nothing was written, so the app's uri stays empty.
		shadowOf(activity).receiveResult(capture, resultat, null);
	}

	/** Picks a category on ChoixCategorieActivity and hands its answer back to the screen that asked. */
	private static void choisirCategorie(Activity appelant, String nom) {
		ChoixCategorieActivity choix = next(ChoixCategorieActivity.class);
		RadioGroup rg = choix.findViewById(R.id.radiogroupChoixcategorie);
		// The radio buttons are filled in after the screen opens, so the loop waits for at least
		// one.
		waitUntil("the categories", () -> rg.getChildCount() > 0);
		for (int i = 0; i < rg.getChildCount(); i++) {
			// When no button's text equals nom, nothing is checked and the chooser's current
			// result is handed back anyway.
			if (((RadioButton) rg.getChildAt(i)).getText().toString().equals(nom)) rg.check(rg.getChildAt(i).getId());
		}
		// The request intent is looked up so that the result reaches the caller as the answer to
		// that start; the result code and data are the chooser's own.
		shadowOf(appelant).receiveResult(demande(appelant, ChoixCategorieActivity.class.getName()), shadowOf(choix).getResultCode(), shadowOf(choix).getResultIntent());
	}

	private static byte[] telecharger(String url) throws Exception {
		// Reads the whole HTTP body from the stub server; used for the stored image and for the
		// comments XML.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The account's last bottle on the server (ids are given in order). */
	private static BalmStubServer.BottleInfo derniere(String compte) {
		// Ids are probed from 1 upward until getBottle returns null, so the search depends on ids
		// having no gaps. The result is null when the account has no bottle, which
		// checksBeforeThrowingAPhoto asserts.
		BalmStubServer.BottleInfo trouvee = null;
		for (long id = 1; server.getBottle(id) != null; id++) {
			if (server.getBottle(id).author().equals(compte)) trouvee = server.getBottle(id);
		}
		return trouvee;
	}

	/** Logs out from the menu and logs in as that account. */
	private static MenuPrincipalActivity changerDeCompte(MenuPrincipalActivity menu, String compte) {
		// Logout goes through the login screen, which then leads back to the menu. The password
		// "secret" is the one every account created here is given.
		click(menu, "onClickConnexion");
		click(next(ConnexionActivity.class), "GoLogout");
		return login(next(MenuPrincipalActivity.class), compte, "secret");
	}

	/** Logs out from the menu and logs in as a new account. */
	private static MenuPrincipalActivity autreCompte(MenuPrincipalActivity menu) {
		String compte = unique("autre");
		// The account is created on the server first so that the login that follows can succeed.
		server.createAccount(compte, "secret", compte + "@mail.fr");
		return changerDeCompte(menu, compte);
	}

	/**
	 * Receives bottles one after the other until the one with this id shows (with null: until the server has none
	 * left and says so); every id shown goes into vus.
	 */
	private static ReceptionActivity recevoir(MenuPrincipalActivity menu, String id, List<String> vus) {
		// The dialog already showing is remembered, so only a dialog that appears later counts as
		// the end of reception.
		AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
		click(menu, "onClickRecevoir");
		ReceptionActivity reception = next(ReceptionActivity.class);
		// each bottle shown writes a new "posted on" line (empty before the first); the next is asked for once it shows
		TextView date = reception.findViewById(R.id.texteDateMessage);
		// A one-element array lets the lambda see each update. The test uses != (reference) rather
		// than equals, so two bottles whose "posted on" lines read the same still count as two
		// bottles, provided the second arrives as a new text object.
		CharSequence[] affichee = {""};
		while (true) {
			BooleanSupplier nouvelle = () -> date.getText().length() > 0 && date.getText() != affichee[0];
			if (!nouvelle.getAsBoolean()) {
				// Waits for either a bottle not seen yet or a newly shown dialog, which marks the
				// end.
				waitUntil("a bottle or the end of reception", () -> nouvelle.getAsBoolean()
						|| (ShadowAlertDialog.getLatestAlertDialog() != avant && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			}
			// Still no new bottle means the dialog ended reception. That passes only when id is
			// null. For example, recevoir(menu, "12", vus) fails here naming bottle 12 if it never
			// showed.
			if (!nouvelle.getAsBoolean()) {
				assertEquals("reception ended without bottle " + id, null, id);
				return reception;
			}
			affichee[0] = date.getText();
			// The id is read from the Messages singleton's current message, not from the screen.
			String shown = Messages.getInstance().currentMessage().id;
			vus.add(shown);
			if (shown.equals(id)) return reception;
			click(reception, "onGoToNext");
		}
	}

	/** The text of the one toast that a tap shows at once. */
	private static String toast(View v) {
		// The count is reset first so it covers this tap alone. A toast that appears only after a
		// later server answer is not seen, and the assertion of exactly one fails.
		ShadowToast.reset();
		v.performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		return lastToast();
	}

	/** Comment button, then "Photo" in the dialog it opens. */
	private static CommentPhotoActivity commenterEnPhoto(LireActivity lire) {
		click(lire, "onClickButtonEditerCommentaire");
		repondre(AlertDialog.BUTTON_NEGATIVE); // "Photo"
		return next(CommentPhotoActivity.class);
	}

	/** Taps an item of the menu shown, then OK or Cancel in the confirmation it opens. */
	private static void choisir(int item, boolean ok) {
		// Tapping a menu item opens a confirmation dialog, which becomes the latest one, so
		// repondre answers it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		repondre(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
	}

	private static void repondre(int bouton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
	}

	private static void attendreToast(String texte) {
		// For toasts that follow a server round trip. The reset afterwards stops a later call from
		// matching this same toast.
		waitUntil("the toast " + texte, () -> texte.equals(lastToast()));
		ShadowToast.reset();
	}

	/** The row of a comment on the reading screen, once the comments have come. */
	private static View commentaire(LireActivity lire, int position) {
		RecyclerView liste = lire.findViewById(R.id.TextviewListComments);
		// Scrolls on every poll so the row gets laid out. The view holder stays null until the
		// comments are bound and that position is on screen.
		waitUntil("comment " + position, () -> {
			liste.scrollToPosition(position);
			return liste.findViewHolderForAdapterPosition(position) != null;
		});
		return liste.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void throwPhotoBottleFromCameraReceivedByOthers() throws Exception {
		// Must run before the app starts, because it sets storage and empties FileProvider's
		// roots.
		telephone();
		String compte = unique("photo");
		MenuPrincipalActivity menu = startLoggedIn(compte);
		click(menu, "onClickJeter");
		repondre(AlertDialog.BUTTON_NEGATIVE); // "Photo"
		JeterPhotoActivity jeter = next(JeterPhotoActivity.class);
		jeter.findViewById(R.id.buttonChoisirCat).performClick();
		// The category comes first; the throw button stays hidden until one is chosen.
		choisirCategorie(jeter, "Humour");
		jeter.findViewById(R.id.BouteillePrendrePhoto).performClick();
		photographier(jeter, Activity.RESULT_OK);
		jeter.findViewById(R.id.buttonJeter).performClick();
		next(MenuPrincipalActivity.class);
		assertEquals(jeter.getString(R.string.bouteille_jetee_a_la_mer), lastToast());
		BalmStubServer.BottleInfo b = derniere(compte);
		// The stored content begins with a slash, and getBaseUrl is joined to bare paths elsewhere
		// in this file, so the first character is dropped.
		byte[] img = telecharger(server.getBaseUrl() + b.content().substring(1));
		// The orientation tag that jpeg() wrote must reach the server unchanged.
		assertEquals("the camera's EXIF is kept", "6", orientation(img));
		// The source is only 40 px wide, so the 1000 px width comes from the app's rescale, which
		// also enlarges small pictures.
		assertEquals("rescaled to 1000 px", 1000, ImageIO.read(new ByteArrayInputStream(img)).getWidth());

		// Another account receives bottles until this one's id shows; bottles from other tests
		// pass by on the way.
		ReceptionActivity reception = recevoir(autreCompte(menu), String.valueOf(b.id()), new ArrayList<>());
		ImageView photo = reception.findViewById(R.id.receptionMessageImage);
		// Glide sets the drawable asynchronously, so visibility is checked only once it exists.
		waitUntil("the photo shown by Glide", () -> photo.getDrawable() != null);
		assertEquals(View.VISIBLE, photo.getVisibility());
	}

	@Test
	public void checksBeforeThrowingAPhoto() throws Exception {
		telephone();
		MenuPrincipalActivity menu = startApp();
		click(menu, "onClickJeter");
		// Without a login, throwing stops at the login-needed dialog.
		assertEquals(menu.getString(R.string.besoin_connexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String compte = unique("verif");
		server.createAccount(compte, "secret", compte + "@mail.fr");
		menu = login(menu, compte, "secret");
		click(menu, "onClickJeter");
		repondre(AlertDialog.BUTTON_NEGATIVE); // "Photo"
		JeterPhotoActivity jeter = next(JeterPhotoActivity.class);
		View jeterBouton = jeter.findViewById(R.id.buttonJeter);
		// hidden until a category is chosen; the check is tried anyway
		assertEquals(jeter.getString(R.string.selectionnez_une_categorie_dabord), toast(jeterBouton));
		jeter.findViewById(R.id.buttonChoisirCat).performClick();
		choisirCategorie(jeter, "Amour");
		// The app shows this as a literal string, not a resource, so the test compares it as
		// written.
		assertEquals("No photo loaded", toast(jeterBouton));
		// without the camera permission it is asked for, and the reason shown
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		jeter.findViewById(R.id.BouteillePrendrePhoto).performClick();
		assertEquals(jeter.getString(R.string.permission_camera), lastToast());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		jeter.findViewById(R.id.BouteillePrendrePhoto).performClick();
		// The camera is cancelled, so no file is written and the screen must still have no photo.
		photographier(jeter, Activity.RESULT_CANCELED);
		assertEquals("a cancelled camera is no photo", "No photo loaded", toast(jeterBouton));
		// Nothing reached the server, so the account still has no bottle.
		assertEquals(null, derniere(compte));

		// then a picture from the gallery goes
		jeter.findViewById(R.id.BouteilleAJeterPhoto).performClick();
		Uri image = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver serves the JPEG for this gallery uri. The GET_CONTENT answer
		// carries the uri as its data, as a gallery app would.
		shadowOf(jeter.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
		shadowOf(jeter).receiveResult(demande(jeter, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(image));
		jeterBouton.performClick();
		next(MenuPrincipalActivity.class);
		assertEquals(jeter.getString(R.string.bouteille_jetee_a_la_mer), lastToast());
		// A gallery picture is stored under /imgs/, like a camera one.
		assertTrue(derniere(compte).content().startsWith("/imgs/"));
	}

	@Test
	public void cancelledCameraIsNoPhotoInAConversation() throws Exception {
		telephone();
		String auteur = unique("auteur");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long mid = server.postBottle(auteur, "3", "Ecris-moi donc", unique("Loup"));
		startLoggedIn(unique("ecrit"));
		LireActivity lire = openBottle(mid);
		click(lire, "onClickButtonContextualMenu");
		// The positive button confirms sending a private message to the author, which opens the
		// conversation screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // a private message to the author
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(next(DetailConversationActivity.class), "buttonReponsePhotoMP");
		EnvoiMpPhotoActivity photo = next(EnvoiMpPhotoActivity.class);
		photo.findViewById(R.id.MPPrendrePhoto).performClick();
		photographier(photo, Activity.RESULT_CANCELED);
		// A cancelled camera in a private message must leave the send button refusing, as on the
		// throw screen.
		assertEquals("a cancelled camera is no photo", "No photo loaded", toast(photo.findViewById(R.id.buttonMPPhoto)));
	}

	@Test
	public void commentWithAPhotoAndWithAGif() throws Exception {
		// Only storage access is granted and telephone() is not called, because this test uses the
		// gallery and the GIF search, not the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		String auteur = unique("auteur");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long mid = server.postBottle(auteur, "3", "Une blague de marin", unique("Loup"));
		startLoggedIn(unique("commente"));
		LireActivity lire = openBottle(mid);

		CommentPhotoActivity comment = commenterEnPhoto(lire);
		comment.findViewById(R.id.commPickPhoto).performClick();
		Uri image = Uri.parse("content://media/external/images/media/8");
		shadowOf(comment.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
		shadowOf(comment).receiveResult(demande(comment, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(image));
		comment.findViewById(R.id.buttonCommenter).performClick();
		// A final copy is needed because comment is reassigned below and a method reference to it
		// must be effectively final.
		CommentPhotoActivity envoye = comment;
		// Sending is asynchronous; the screen finishes once the server has answered.
		waitUntil("the photo comment sent", envoye::isFinishing);
		assertEquals(comment.getString(R.string.commentaire_envoye), lastToast());

		comment = commenterEnPhoto(lire);
		comment.findViewById(R.id.btnJeterSearchGif).performClick();
		((EditText) comment.findViewById(R.id.jeterTxtGif)).setText("la mer");
		comment.findViewById(R.id.btnFindGif).performClick();
		ImageView apercu = comment.findViewById(R.id.commminiature);
		// The preview holds a GifDrawable only once Glide has loaded the found GIF.
		waitUntil("the GIF found", () -> apercu.getDrawable() instanceof GifDrawable);
		comment.findViewById(R.id.buttonCommenter).performClick();
		CommentPhotoActivity gif = comment;
		waitUntil("the GIF comment sent", gif::isFinishing);

		// Reads the bottle's comments as XML. The photo comment stores a relative /imgs/ path,
		// while the GIF comment stores the full URL of the GIF.
		String recus = new String(telecharger(server.getBaseUrl() + "GetCommentairesMessage.aspx?mid=" + mid), "UTF-8");
		assertTrue(recus, recus.contains("<CONTENT>/imgs/"));
		assertTrue(recus, recus.contains("<CONTENT>" + server.getBaseUrl() + "gifs/sea.gif</CONTENT>"));
	}

	@Test
	public void checksBeforeCommentingWithAPicture() throws Exception {
		telephone();
		String auteur = unique("auteur");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long mid = server.postBottle(auteur, "8", "Qui a vu mon chat ?", unique("Mimi"));
		startLoggedIn(unique("verif"));
		CommentPhotoActivity comment = commenterEnPhoto(openBottle(mid));
		View envoyer = comment.findViewById(R.id.buttonCommenter);
		assertEquals("No photo loaded", toast(envoyer));
		comment.findViewById(R.id.btnJeterSearchGif).performClick();
		((EditText) comment.findViewById(R.id.jeterTxtGif)).setText(" ab ");
		assertEquals(comment.getString(R.string.recherche3chars), toast(comment.findViewById(R.id.btnFindGif)));
		comment.findViewById(R.id.commPrendrePhoto).performClick();
		photographier(comment, Activity.RESULT_CANCELED);
		assertEquals("a cancelled camera is no photo", "No photo loaded", toast(envoyer));
		// None of the refused attempts sent a comment, so the count stays 0.
		assertEquals(0, server.getBottle(mid).comments());
	}

	@Test
	public void zoomAPictureAndSaveIt() throws Exception {
		String auteur = unique("auteur");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		// The photo is posted straight to the server, and the bottle is read without logging in.
		long mid = server.postPhoto(auteur, "2", jpeg());
		startApp();
		LireActivity lire = openBottle(mid);
		click(lire, "zoomImage");
		// The zoom opens a plain Dialog rather than an AlertDialog, so ShadowDialog finds it.
		Dialog zoom = ShadowDialog.getLatestDialog();
		ImageView image = zoom.findViewById(R.id.your_image);
		View enregistrer = zoom.findViewById(R.id.buttonSaveToFile);
		// tapped before the picture has come
		assertEquals(lire.getString(R.string.fichier_non_sauve), toast(enregistrer));
		waitUntil("the picture", () -> image.getDrawable() != null);
		assertEquals(lire.getString(R.string.fichier_sauve), toast(enregistrer));
		File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one file exists, which shows the early tap, made before the picture arrived,
		// wrote nothing.
		assertEquals(1, photos.length);
		assertNotNull(ImageIO.read(photos[0]));
	}

	@Test
	public void reportABottleAndAComment() {
		String auteur = unique("auteur"), voisin = unique("voisin"), compte = unique("signale");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		server.createAccount(voisin, "secret", voisin + "@mail.fr");
		long mid = server.postBottle(auteur, "1", "Un texte douteux", unique("Bob"));
		long cid = server.postComment(voisin, mid, "Un commentaire douteux", unique("Vic"));
		startApp();
		LireActivity lire = openBottle(mid);
		click(lire, "onClickButtonContextualMenu");
		// Without a login, the bottle menu gives way to the login-needed dialog.
		assertEquals(lire.getString(R.string.besoin_connexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		startLoggedIn(compte);
		lire = openBottle(mid);
		click(lire, "onClickButtonContextualMenu");
		// A cancelled confirmation sends nothing; the wrong-category count below stays 0 until
		// item 2 is confirmed.
		choisir(2, false); // wrong category, cancelled
		click(lire, "onClickButtonContextualMenu");
		choisir(1, true); // offensive
		attendreToast(lire.getString(R.string.bouteille_signalee));
		assertEquals(1, server.getBottle(mid).reports());
		// Item 1 adds to the general report count only; item 2 has its own count.
		assertEquals(0, server.getBottle(mid).wrongCategoryReports());
		click(lire, "onClickButtonContextualMenu");
		choisir(2, true);
		attendreToast(lire.getString(R.string.bouteille_signalee));
		assertEquals(1, server.getBottle(mid).wrongCategoryReports());

		// Tapping a comment row opens that comment's own menu, not the bottle's.
		commentaire(lire, 0).performClick();
		choisir(1, true); // report this comment (a comment without photo has no zoom entry)
		attendreToast(lire.getString(R.string.commentaire_signale));
		assertEquals(1, server.getCommentReports(cid));
	}

	@Test
	public void filterAUserThenUnblockEveryone() {
		String filtre = unique("filtre"), autre = unique("autre"), compte = unique("filtreur");
		server.createAccount(filtre, "secret", filtre + "@mail.fr");
		server.createAccount(autre, "secret", autre + "@mail.fr");
		// Two bottles come from the account about to be filtered. A third, from another account,
		// gets one comment from each, so filtering can be seen in comments as well as in
		// reception.
		long b1 = server.postBottle(filtre, "5", "Un coup de gueule", unique("Grr"));
		long b2 = server.postBottle(filtre, "8", "Encore un coup de gueule", unique("Grr"));
		long b3 = server.postBottle(autre, "8", "Une question", unique("Zaz"));
		server.postComment(autre, b3, "La reponse de Zaz", unique("Zaz"));
		server.postComment(filtre, b3, "La reponse de Grr", unique("Grr"));
		startLoggedIn(compte);
		long mienne = server.postBottle(compte, "8", "Ma bouteille", unique("Moi"));
		LireActivity lire = openBottle(b1);
		click(lire, "onClickButtonContextualMenu");
		choisir(3, true); // filter the author of the bottle
		attendreToast(lire.getString(R.string.filtre_ok));

		LireActivity question = openBottle(b3);
		// Waiting for the first row makes sure the comments have loaded before they are counted.
		commentaire(question, 0);
		// Of the two comments only one is counted, because the filtered author's comment is left
		// out.
		assertEquals(1, question.adapter.getNbComms());
		assertTrue(visibleTexts(question).contains("La reponse de Zaz"));
		click(question, "onClickButtonHome");
		List<String> recus = new ArrayList<>();
		// A null id drains reception until the end dialog, collecting every id shown.
		ReceptionActivity reception = recevoir(next(MenuPrincipalActivity.class), null, recus);
		assertTrue(recus.contains(String.valueOf(b3)));
		// Neither of the filtered author's bottles reached the filterer.
		assertFalse(recus.contains(String.valueOf(b1)) || recus.contains(String.valueOf(b2)));

		// the filtered one's comment on the filterer's bottle is refused (KO2)
		reception.onBackPressed();
		changerDeCompte(next(MenuPrincipalActivity.class), filtre);
		// Now logged in as the filtered account, which tries to comment on the filterer's bottle.
		click(openBottle(mienne), "onClickButtonEditerCommentaire");
		repondre(AlertDialog.BUTTON_POSITIVE); // "Texte"
		CommentActivity comment = next(CommentActivity.class);
		((EditText) comment.findViewById(R.id.editCommentaire)).setText("Et toc");
		((EditText) comment.findViewById(R.id.pseudoJeterComment)).setText(unique("Grr"));
		comment.findViewById(R.id.buttonCommenter).performClick();
		attendreToast(comment.getString(R.string.vousetesfiltre));
		// The refusal stored nothing on the bottle.
		assertEquals(0, server.getBottle(mienne).comments());

		// Options: unblock everyone, and the comment is seen again
		click(changerDeCompte(startApp(), compte), "onClickOptions");
		OptionsActivity options = next(OptionsActivity.class);
		View debloquer = options.findViewById(R.id.optionsButtonUnblockUsers);
		debloquer.performClick();
		attendreToast(options.getString(R.string.tous_les_messages_sont_a_nouveau_visibles));
		// Once everyone is unblocked, the unblock button is hidden.
		assertEquals(View.INVISIBLE, debloquer.getVisibility());
		LireActivity encore = openBottle(b3);
		// Both comments are counted again after the unblock.
		waitUntil("both comments", () -> encore.adapter.getNbComms() == 2);
		commentaire(encore, 0); // the newest comes first
		assertTrue(visibleTexts(encore).contains("La reponse de Grr"));
	}

	@Test
	public void stopFollowingABottle() {
		String auteur = unique("auteur"), compte = unique("suiveur");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long oubliee = server.postBottle(auteur, "4", "Un secret a oublier", unique("Sam"));
		long suivie = server.postBottle(auteur, "4", "Un secret a suivre", unique("Sam"));
		startLoggedIn(compte);
		// Each bottle gets a comment from this account; the check at the end expects a commented
		// bottle to appear among those followed.
		server.postComment(compte, oubliee, "Je suis", unique("Moi"));
		server.postComment(compte, suivie, "Je suis aussi", unique("Moi"));
		LireActivity lire = openBottle(oubliee);
		click(lire, "onClickButtonContextualMenu");
		choisir(4, true); // stop following
		attendreToast(lire.getString(R.string.cest_note_vous_ne_verrez_plus_ces_bouteilles_dans_suivi));
		click(lire, "onClickButtonHome");
		click(next(MenuPrincipalActivity.class), "onClickReponsesCommentaires");
		MesCommentairesActivity suivies = next(MesCommentairesActivity.class);
		waitUntil("the followed bottles", () -> visibleTexts(suivies).contains("Un secret a suivre"));
		// Only the bottle that was not dropped is still listed.
		assertFalse(visibleTexts(suivies).contains("Un secret a oublier"));
	}

	@Test
	public void receiveMyBottleByEmailThenDeleteIt() {
		String auteur = unique("auteur"), compte = unique("efface");
		server.createAccount(auteur, "secret", auteur + "@mail.fr");
		long autrui = server.postBottle(auteur, "8", "Pas la mienne", unique("Sam"));
		startLoggedIn(compte);
		long effacee = server.postBottle(compte, "8", "Une bouteille a effacer", unique("Moi"));
		LireActivity lire = openBottle(effacee);
		click(lire, "onClickButtonContextualMenu");
		choisir(6, true); // receive by e-mail
		attendreToast(lire.getString(R.string.conversation_exportee));
		// The export is the outbox's last mail, sent to the address the account was created with.
		BalmStubServer.Mail mail = server.getOutbox().get(server.getOutbox().size() - 1);
		assertEquals(compte + "@mail.fr", mail.to());
		assertTrue(mail.body(), mail.body().contains("Une bouteille a effacer"));
		click(lire, "onClickButtonContextualMenu");
		choisir(5, true); // delete my bottle
		attendreToast(lire.getString(R.string.cest_note));
		// Deletion is recorded on the server's bottle.
		assertTrue(server.getBottle(effacee).deleted());

		// the item is offered on others' bottles too: the server refuses
		LireActivity autre = openBottle(autrui);
		click(autre, "onClickButtonContextualMenu");
		choisir(5, true);
		// On another's bottle the server refuses, so the app shows the generic error and the
		// bottle stays.
		attendreToast(autre.getString(R.string.une_erreur_est_survenue));
		assertFalse(server.getBottle(autrui).deleted());
	}
}
