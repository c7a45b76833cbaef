package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.activities.BienvenueActivity;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.LireActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.SelectionLangueActivity;
import com.nornero.refonte.bouteillealamer.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.BalmStubServer;

/**
 * Runs the app under Robolectric against the stub server (one per test JVM), as a fresh process
 * for each test, and follows the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Started once and shared by every test in the JVM, so data from earlier tests stays on it.
	 */
	protected static BalmStubServer server;
	/**
	 * Feeds unique(); never reset between tests.
	 */
	private static int compteur = 0;
	/**
	 * Screens launched in this test, kept until they finish so launch() can stop and destroy them.
	 */
	private static final List<ActivityController<? extends Activity>> ecrans = new ArrayList<>();
	/** When set, each screen reached is printed with its visible texts. */
	protected static boolean afficherEcrans = false;

	@Before
	public void nouveauProcessus() throws Exception {
		if (server == null) {
			server = BalmStubServer.start(0);
		}
		// Both the app's calls and the Giphy search are pointed at the stub server before each
		// test.
		System.setProperty("balm.baseUrl", server.getBaseUrl());
		System.setProperty("balm.giphyUrl", server.getBaseUrl());
		// A new process starts without the singletons of the previous one.
		Field instance = PreferencesFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ecrans.clear();
		afficherEcrans = false;
	}

	/** A name that no other test uses, since the stub server lives as long as the JVM. */
	protected static String unique(String prefix) {
		// e.g. prefix Neuf, third call, nanoTime ending in 4821 gives Neuf34821; the time part is
		// not zero-padded.
		return prefix + (++compteur) + System.nanoTime() % 100000;
	}

	/**
	 * Runs the main looper, its clock going 100 ms ahead at each turn so that the app's timers fire,
	 * until the condition holds, for at most thirty seconds.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Real time bounds the wait while the looper's clock jumps 100 ms per turn, so thirty
		// seconds cover far more app time.
		long fin = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Gives background threads, such as OkHttp calls, time to deliver between turns.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and falls through to fail().
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next screen the app started, created and resumed as the host would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Class<T> expected) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		// A one-element array because the lambda cannot assign a local variable.
		waitUntil("a screen " + expected.getSimpleName(), () -> (started[0] = nextScreen(app)) != null);
		// Fails if the app opened a different screen first.
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return launch(expected, started[0]);
	}

	/** The next intent the app started for one of its screens; the host's own (permission requests) are passed over. */
	private static Intent nextScreen(Application app) {
		Intent intent;
		do {
			// Intents without a component are consumed here and lost.
			intent = shadowOf(app).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}

	/** Creates and resumes a screen as the host would, then stops and destroys the screens that finished. */
	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() runs create, start and resume, then makes the screen visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		ecrans.add(controller);
		if (afficherEcrans) {
			System.out.println("[" + cls.getSimpleName() + "] " + visibleTexts(controller.get()));
		}
		// The new screen is checked too, in case it finished during onCreate.
		for (Iterator<ActivityController<? extends Activity>> it = ecrans.iterator(); it.hasNext(); ) {
			ActivityController<? extends Activity> ecran = it.next();
			if (ecran.get().isFinishing()) {
				ecran.pause().stop().destroy();
				it.remove();
			}
		}
		return controller.get();
	}

	/** Launcher → language (French on first start) → welcome → menu. */
	protected static MenuPrincipalActivity startApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains intents left by earlier steps, so the first one read comes from this start.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// screens that earlier steps opened and the test did not follow
		}
		launch(SplashscreenActivity.class, new Intent());
		Intent[] started = new Intent[1];
		waitUntil("the first screen", () -> (started[0] = nextScreen(app)) != null);
		// The language screen shows only when no language is stored; French is picked so texts
		// match the French strings.
		if (classOf(started[0]) == SelectionLangueActivity.class) {
			click(launch(SelectionLangueActivity.class, started[0]), "flagClickedFr");
			next(BienvenueActivity.class);
		} else {
			assertEquals(BienvenueActivity.class, classOf(started[0]));
			launch(BienvenueActivity.class, started[0]);
		}
		return next(MenuPrincipalActivity.class);
	}

	/** Logs in through the menu's Connexion screen, back to the menu. */
	protected static MenuPrincipalActivity login(MenuPrincipalActivity menu, String compte, String motDePasse) {
		click(menu, "onClickConnexion");
		ConnexionActivity connexion = next(ConnexionActivity.class);
		((EditText) connexion.findViewById(R.id.cnxTextLogin)).setText(compte);
		((EditText) connexion.findViewById(R.id.cnxTextPassword)).setText(motDePasse);
		click(connexion, "GoConnexion");
		MenuPrincipalActivity retour = next(MenuPrincipalActivity.class);
		// The app stores the account lowercased, whatever case was typed.
		assertEquals(compte.toLowerCase(), Account.getInstance().getAccount());
		return retour;
	}

	/** A new account on the server, logged in from the app's start. */
	protected static MenuPrincipalActivity startLoggedIn(String compte) {
		server.createAccount(compte, "secret", compte + "@mail.fr");
		return login(startApp(), compte, "secret");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the view whose android:onClick names this handler. */
	protected static void click(Activity activity, String handler) {
		View v = findByOnClick(activity.getWindow().getDecorView(), handler);
		assertNotNull("no view calls " + handler, v);
		v.performClick();
	}

	/**
	 * Depth-first, so the first matching view in layout order wins.
	 */
	private static View findByOnClick(View v, String handler) {
		// android:onClick is kept by the framework as a DeclaredOnClickListener with the method name
		try {
			// mListenerInfo is null on views that never had a listener.
			Object info = field(View.class, "mListenerInfo").get(v);
			Object listener = info == null ? null : field(info.getClass(), "mOnClickListener").get(info);
			if (listener != null && listener.getClass().getName().endsWith("DeclaredOnClickListener")
					&& handler.equals(field(listener.getClass(), "mMethodName").get(listener))) {
				return v;
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByOnClick(((ViewGroup) v).getChildAt(i), handler);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The texts a person sees on the screen, in layout order. */
	protected static String visibleTexts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		// Each text is followed by " | ", so two texts A and B give "A | B |" after trim.
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden group hides all its children, whatever their own visibility.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** A bottle, opened as its push notification opens it. */
	protected static LireActivity openBottle(long id) {
		// Drains already-followed intents so next() sees the splash screen's first.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens already followed
		}
		// The extras t and v are the ones the notification carries; v holds the id as a string.
		launch(SplashscreenActivity.class, new Intent().putExtra("t", "g").putExtra("v", String.valueOf(id)));
		next(BienvenueActivity.class);
		return next(LireActivity.class);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	/** The stub server's answer to this request, sent as the app sends its calls. */
	protected static String stubGet(String requete) {
		try (InputStream in = new URL(server.getBaseUrl() + requete).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A call to the stub server from another device, signed as the app signs its calls. */
	protected static String callAs(String uid, String service, String parametres) {
		// Signed with the stub's own signature, so a test can act as a user other than the app's.
		return stubGet(service + "?uid=" + uid + "&sig=" + BalmStubServer.signature(uid) + "&" + parametres);
	}

	/** Whether this screen still shows its (non-cancelable) progress dialog. */
	protected static boolean progressionAffichee(Activity ecran) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != ecran) c = ((ContextWrapper) c).getBaseContext();
			if (d instanceof ProgressDialog && c == ecran && d.isShowing()) return true;
		}
		return false;
	}

	/** Waits for the "une erreur est survenue" alert and taps its OK. */
	protected static void fermerAlerteErreur() {
		AlertDialog[] alerte = new AlertDialog[1];
		waitUntil("the error alert", () -> {
			alerte[0] = ShadowAlertDialog.getLatestAlertDialog();
			return alerte[0] != null && alerte[0].isShowing() && !(alerte[0] instanceof ProgressDialog)
					&& alerte[0].getContext().getString(R.string.une_erreur_est_survenue).equals(String.valueOf(shadowOf(alerte[0]).getMessage()));
		});
		// The OK of this alert is its negative button.
		alerte[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
