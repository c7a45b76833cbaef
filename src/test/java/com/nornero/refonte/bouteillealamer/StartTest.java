/*
 * Checks the app's start as its host launches it. A first launch reaches the main menu with French
 * chosen, at least three categories from the server and the daily challenge card shown. A splash
 * launch carrying the extras t="p" and v="42" goes through the welcome screen to the conversation
 * whose id is 42.
 */
package com.nornero.refonte.bouteillealamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.activities.BienvenueActivity;
import com.nornero.refonte.bouteillealamer.activities.DetailConversationActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.SplashscreenActivity;

import org.junit.Test;

/**
 * The app's start, as its host starts it. `mvn test -Dtest=StartTest` is the README's
 * start command: it prints each screen reached and its visible texts.
 */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartPicksFrenchThenWelcomeThenMenu() {
		afficherEcrans = true;
		MenuPrincipalActivity menu = startApp();

		assertEquals("fr", PreferencesFactory.sharedInstance().getLanguage());
		// At least three categories must have arrived from the server by the time the menu is
		// returned.
		assertTrue("categories from the server", Categories.getInstance().getCategories().size() >= 3);
		View carte = menu.findViewById(R.id.defidujourencart);
		waitUntil("the daily challenge card", () -> carte.getVisibility() == View.VISIBLE);
		String enonce = ((TextView) menu.findViewById(R.id.welcomessage)).getText().toString();
		// The welcome text ends with the hint to tap the challenge zone.
		assertTrue(enonce, enonce.endsWith(menu.getString(R.string.cliquer_zone_defi)));
	}

	@Test
	public void notificationExtrasOpenTheConversation() {
		startApp();
		// The value of "v" reaches the conversation screen as its conversationId extra.
		Intent intent = new Intent().putExtra("t", "p").putExtra("v", "42");
		launch(SplashscreenActivity.class, intent);
		next(BienvenueActivity.class);
		DetailConversationActivity conv = next(DetailConversationActivity.class);
		assertEquals("42", conv.getIntent().getStringExtra("conversationId"));
	}
}
