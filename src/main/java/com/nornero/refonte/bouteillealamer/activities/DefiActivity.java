/*
 * Shows the daily challenge text held by DefiDuJour and lets the user answer it with either text
 * or a photo. Both choices open a sending screen with the challenge category id and the localized
 * challenge label as extras, then finish this screen. Back always returns to the main menu.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.R;

public class DefiActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defi);
		final TextView text = (TextView) findViewById(R.id.theme_jour);
		// The statement is read from the in-memory singleton; this screen fetches nothing itself.
		String sentence = DefiDuJour.getInstance().getEnonce();
		text.setText(sentence);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(
				DefiActivity.this,
				MenuPrincipalActivity.class));
		finish();
	}

	public void onClickReleverDefi(View v) {
		// The dedication flag is cleared before the choice dialog appears, so it stays false
		// whichever button is picked, or if the dialog is cancelled.
		BALMMessage.isDedicace = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(DefiActivity.this);
		builder.setMessage(getResources().getString(R.string.jeter));
		// The positive button opens the text screen, JeterActivity; the negative button opens the
		// photo screen, JeterPhotoActivity.
		builder.setPositiveButton(getResources().getString(R.string.texte),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								DefiActivity.this,
								JeterActivity.class);
						// The category id comes from the static DefiDuJour.categorieDefi, not from
						// the user, and catName is always the "défi du jour" label.
						intent.putExtra("catId",
								DefiDuJour.categorieDefi);

						intent.putExtra("catName", getResources().getString(
								R.string.defi_du_jour));
						startActivity(intent);
						finish();
					}

				});

		builder.setNegativeButton(getResources().getString(R.string.photo),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Only the photo branch dismisses the dialog explicitly; both branches
						// finish this activity after starting the next one.
						dialog.dismiss();
						Intent intent = new Intent(
								DefiActivity.this,
								JeterPhotoActivity.class);
						intent.putExtra("catId",
								DefiDuJour.categorieDefi);

						intent.putExtra("catName", getResources().getString(
								R.string.defi_du_jour));
						startActivity(intent);
						finish();
					}

				});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
