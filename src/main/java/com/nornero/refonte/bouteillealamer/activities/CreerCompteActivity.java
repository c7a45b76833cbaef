/*
 * Provides an account-creation form. If the terms have not been accepted, it redirects to the
 * terms screen and never binds its fields. Submitting validates the fields, wipes stored
 * preferences and runs CreerCompteWS in the background. When that succeeds, onWSCompleted saves
 * the pseudo and directly calls LoginCompteWS with the same credentials. That call completes
 * through onWSCompleted again, which stores the account and opens the main menu. Failures and
 * server errors are turned into toasts, and each path dismisses the shared progress dialog.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.CreerCompteWS;
import com.nornero.refonte.bouteillealamer.webseervices.LoginCompteWS;

import java.net.URLEncoder;

public class CreerCompteActivity extends ActivityBase {
	/**
	 * These four fields are left null when onCreate redirects to the terms screen.
	 */
	EditText mNomCompte;
	EditText mPassword;
	EditText mEmailRecup;
	EditText mPseudo;
	ProgressDialog pgd;
	/**
	 * The values captured at submit time are reused in onWSCompleted, both for the chained login
	 * and for saving the last pseudo.
	 */
	String nomCompte;
	String password;
	String emailRecup;
	String pseudo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creer_compte);
		// On redirect, the "redirect" extra is set to "oui" and this activity finishes without
		// binding any views.
		if (!UserId.getInstance().isCguAcceptee()){
			Intent intent = new Intent(CreerCompteActivity.this, TermsOfUseActivity.class);
			intent.putExtra("redirect", "oui");
			startActivity(intent);
			finish();
		}else{//force une nouvelle instance pour que seul les donnees de l'user id soit utilises
			UserId.getInstance();
			UserId.forceNouvelleInstance();
			mNomCompte = (EditText) findViewById(R.id.creerCompteTextLogin);
			mPassword = (EditText) findViewById(R.id.creerCompteTextPassword);
			mEmailRecup = (EditText) findViewById(R.id.creerCompteEmailRecupText);
			mPseudo = (EditText) findViewById(R.id.creerComptePseudoText);
			
		}
	}


	@Override
	public void onBackPressed() {
		startActivity(new Intent(
				CreerCompteActivity.this,
				MenuPrincipalActivity.class));
		finish();
	}

	public void GoCreateCompte(View v){
		nomCompte = mNomCompte.getText().toString().trim();
		password = mPassword.getText().toString().trim();
		emailRecup = mEmailRecup.getText().toString().trim();
		pseudo = mPseudo.getText().toString().trim();


		String nameurlenc = "";
		try {
			// A name is accepted only if URL-encoding leaves it unchanged. For example, "marin_42"
			// passes, while "jean paul" becomes "jean+paul" and "é" becomes "%C3%A9", so both are
			// rejected with the carsaccount message.
			nameurlenc = URLEncoder.encode(nomCompte, "UTF-8");
		} catch (Exception e) {
		}
		// The rules are: trimmed name of at least 3 characters, password of at least 3, recovery
		// email of at least 4 characters containing "@", and pseudo of at least 3. For example,
		// "a@b" fails on length.
		if ((nomCompte.trim().length() < 3)
				|| (password.length() < 3)
				|| (emailRecup.length() < 4)
				|| (!emailRecup.contains("@")) || (pseudo.length() < 3)) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.saisissez_bien_champs),
					Toast.LENGTH_LONG).show();
		} else if (!nameurlenc.equals(nomCompte)) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.carsaccount),
					Toast.LENGTH_LONG).show();

		} else {
			// All ok
			// All saved preferences but the language are wiped once the form is accepted.
			PreferencesFactory.sharedInstance().reinitAll();// on
                                                            // supprimer
                                                            // les
                                                            // anciennes
                                                            // donnees
                                                            // sauvegardees
                                                            // dans les
                                                            // préférences

			AsyncTask<Integer, Integer, Integer> td = new AsyncTask<Integer, Integer, Integer>() {
				@Override
				protected void onPreExecute() {
					// The dialog appears before the background call starts and is dismissed by one
					// of the onWS callbacks or by onResume.
					pgd = ProgressDialog.show(
							CreerCompteActivity.this,
							null,
							getResources().getString(
									R.string.chargement));
				}

				@Override
				protected Integer doInBackground(
						Integer... params) {

					// The account name is lowercased only for creation; the chained login and the
					// stored Account use nomCompte as typed. For example, "Marin" is created as
					// "marin" but logged in and stored as "Marin".
					new CreerCompteWS(
							CreerCompteActivity.this,
							nomCompte
									.trim()
									.toLowerCase(),
							password,
							emailRecup,
							pseudo)
							.call();
					return 1;

				}
			};

			// The single null argument is never read by doInBackground.
			td.execute((Integer) null);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Clears a leftover dialog when the activity returns to the foreground, swallowing any
		// exception from dismiss.
		if ((pgd != null) && (pgd.isShowing())) {
			try {
				pgd.dismiss();
			} catch (Exception e) {
			}
		}
		
	}

	@Override
	public void onWSCompleted(BaseWS ws) {
		// The dialog is dismissed on the first completion, so the chained login runs with no
		// progress dialog shown. The guarded dismiss further down then only acts if a dialog is
		// still showing.
		pgd.dismiss();
		if (ws.getClass() == CreerCompteWS.class) {
			// The pseudo is saved as soon as creation succeeds, before the login result is known.
			PreferencesFactory.sharedInstance().setLastPseudoUsed(pseudo);//sauvegarde de l'ancien pseudo
			// The login is called directly inside this callback, not through an AsyncTask. Its
			// completion re-enters this method and takes the LoginCompteWS branch.
			new LoginCompteWS(CreerCompteActivity.this, nomCompte, password).call();
		}
		if (ws.getClass() == LoginCompteWS.class) {
			// The account is set on the callback's thread, before the UI work is posted.
			Account.getInstance().setAccount(nomCompte);
			
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}
					} catch (Exception e) {

					}
					
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.connexion_reussie),
									Toast.LENGTH_LONG).show();
					// The flag is cleared only after a login that follows account creation, just
					// before going to the main menu.
					BALMMessage.isCompulsoryFirstMessage = false;
					Intent intent = new Intent(
							CreerCompteActivity.this,
							MenuPrincipalActivity.class);
					startActivity(intent);
					finish();
				}
			});

		}

	}

	@Override
	public void onWSFailed(BaseWS ws) {
		// The same network message is shown whether creation or the chained login failed.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.verifiez_internet),
						Toast.LENGTH_LONG).show();
			}
		});
		pgd.dismiss();
	}

	@Override
	public void onWSError(final BaseWS failedWs, Exception exception) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (failedWs instanceof CreerCompteWS){
					// Only the exact value "compte" means the account already exists; any other
					// messageErreur is reported as a pseudo already reserved.
					if (((CreerCompteWS)failedWs).messageErreur.equals("compte")){
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.compte_existant),
										Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ce_pseudo_est_deja_reserve),
										Toast.LENGTH_LONG).show();
					}
					
				}else{
					// Errors from the chained login, or from any other call, get the generic error
					// message.
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.erreur),
									Toast.LENGTH_LONG).show();
				}
			}
		});
		pgd.dismiss();
	}
}
