/*
 * Runs sign-in, sign-out and lost-password requests, and shows either a signed-in panel or the
 * login form depending on whether Account holds an account. Login and password recovery each build
 * a web-service call inside an AsyncTask and show the shared progress dialog pgd first. The
 * outcome arrives later through onWSCompleted, onWSError or onWSFailed, which pick a branch by the
 * type of call. Each branch switches to the UI thread to dismiss pgd and update views or show a
 * toast. A successful login stores the typed login in Account and returns to the main menu, while
 * logout clears local state and can unsubscribe from push in the background.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.InscritPush;
import com.nornero.refonte.bouteillealamer.webseervices.LoginCompteWS;
import com.nornero.refonte.bouteillealamer.webseervices.MdpperduWs;

public class ConnexionActivity extends ActivityBase {

	EditText mEditLogin;
	EditText mEditPassword;
	Button mForgottenPW;
	Button mCreerCompte;
	/**
	 * One dialog is shared by the login and recovery tasks. It is created in onPreExecute and
	 * dismissed by whichever callback or onResume runs first.
	 */
	ProgressDialog pgd;
	/**
	 * loginText and passwordText are captured on the UI thread so the background task reads plain
	 * strings rather than the EditText views.
	 */
	String loginText;
	String passwordText;
	
	TextView mTextPseudo;
	LinearLayout mLayoutDejaConnecte;
	LinearLayout mLayoutConnexion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connexion);

		mTextPseudo = (TextView) findViewById(R.id.cnxPseudoTextview);
		mLayoutDejaConnecte = (LinearLayout)findViewById(R.id.cnxLayoutDejaconnecte);
		mLayoutConnexion = (LinearLayout)findViewById(R.id.cnxLayoutConnexion);
		mEditLogin = (EditText) findViewById(R.id.cnxTextLogin);
		mEditPassword = (EditText) findViewById(R.id.cnxTextPassword);
		mForgottenPW = (Button) findViewById(R.id.cnxButtonLostPW);
		mCreerCompte = (Button) findViewById(R.id.cnxButtonCreerCompte);

		// The same panel switch is applied again in onWSCompleted after a successful login, so
		// both places must stay in step.
		if (Account.getInstance().hasAccount()) {
			mTextPseudo.setText("("+Account.getInstance().getAccount()+")");
			mLayoutDejaConnecte.setVisibility(View.VISIBLE);
			mLayoutConnexion.setVisibility(View.GONE);
			mForgottenPW.setVisibility(View.GONE);
			mCreerCompte.setVisibility(View.GONE);

		} else {
			mLayoutDejaConnecte.setVisibility(View.GONE);
			mLayoutConnexion.setVisibility(View.VISIBLE);
			mForgottenPW.setVisibility(View.VISIBLE);
			mCreerCompte.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears a dialog left open when the activity comes back to the foreground. Any exception
		// from dismiss is swallowed here.
		if ((pgd != null) && (pgd.isShowing())) {
			try {
				pgd.dismiss();
			} catch (Exception e) {
			}
		}
		
	}
	
	public void GoConnexion(View v){
		// The user id is renewed before validation, so input that is rejected still triggers the
		// renewal.
		PreferencesFactory.sharedInstance().forceNewUserId();
		loginText = mEditLogin.getText().toString().trim();
		passwordText = mEditPassword.getText().toString().trim();
		// The checks run on trimmed text. For example, "  ab " becomes "ab" (length 2) and is
		// rejected, and the password needs at least 2 characters.
		if (loginText.length()<3) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.vous_devez_saisir_votre_ident),
					Toast.LENGTH_LONG).show();
		} else if (passwordText.length()<2) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.vous_devez_saisir_votre_mdp),
					Toast.LENGTH_LONG).show();

		} else {

			// The returned 1 is ignored and there is no onPostExecute. The result reaches the
			// activity only through the onWS callbacks.
			AsyncTask<Integer, Integer, Integer> loginTask = new AsyncTask<Integer, Integer, Integer>() {

				@Override
				protected void onPreExecute() {
					pgd = ProgressDialog.show(ConnexionActivity.this, null, getResources().getString(
							R.string.chargement), true);
				}

				@Override
				protected Integer doInBackground(Integer... params) {

					// Only the login is lowercased; the password is sent exactly as trimmed. For
					// example, "Marin" is sent as "marin".
					new LoginCompteWS(ConnexionActivity.this, loginText.trim().toLowerCase(),
							passwordText).call();

					return 1;
				}
			};
			loginTask.execute();
		
		}
		
	}
	
	public void GoLogout(View v) {
		final String accountName = Account.getInstance().getAccount();
		// The user id is read while the account still exists, because the unsubscribe call needs
		// both values.
		final String userId = UserId.getInstance().getUserId(ConnexionActivity.this);
		// The push call is built here too, before the account is removed: it reads its signature then.
		final InscritPush desinscription = new InscritPush(ConnexionActivity.this, accountName, userId);
		// Resetting the terms acceptance means CreerCompteActivity will redirect to the terms
		// screen before a new account can be created.
		UserId.getInstance().setCguNonAcceptee();
		Account.getInstance().removeAccount();
		
		// Unsubscribing happens only when push is enabled, and it runs in the background. The
		// activity does not wait for it before leaving.
		if (PreferencesFactory.sharedInstance().isPushEnabled()) {
			AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					desinscription.call();
					return null;
				}
			};
			loginTask.execute();
		}
		
		
		// The message and conversation buffers are reset only after the account has been removed.
		Messages.forceNouvelleInstance();
		Conversations.forceNouvelleInstance();
		
		
		// Logout always ends on the main menu and finishes this screen, whether or not the push
		// call has completed.
		startActivity(new Intent(
				ConnexionActivity.this,
				MenuPrincipalActivity.class));
		finish();
	}
	
	public void GoLostPW(View v){
		String login = mEditLogin.getText().toString().trim();

		// Recovery only needs the login, and it applies the same minimum of 3 trimmed characters
		// as sign-in.
		if (login.length()<3) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.vous_devez_saisir_votre_ident),
					Toast.LENGTH_LONG).show();
		} else {

			AsyncTask<Integer, Integer, Integer> forgotTask = new AsyncTask<Integer, Integer, Integer>() {
				// This local loginText shadows the field. It is re-read in onPreExecute, so the
				// field set by GoConnexion is left untouched.
				String loginText;
				@Override
				protected void onPreExecute() {
					loginText = mEditLogin.getText().toString().trim();
					pgd = ProgressDialog.show(ConnexionActivity.this, null, getResources().getString(
							R.string.chargement), true);
				}

				@Override
				protected Integer doInBackground(Integer... params) {

					new MdpperduWs(ConnexionActivity.this, loginText.trim().toLowerCase()).call();

					return 1;

				}
			};
			
			// The single null argument is never read by doInBackground.
			forgotTask.execute((Integer) null);
		}

	}
	
	/**
	 * Back always opens the main menu and finishes this screen, instead of returning to whatever
	 * was below it.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(
				ConnexionActivity.this,
				MenuPrincipalActivity.class));
		finish();
	}

	public void GoCreerCompte(View v) {
		startActivity(new Intent(
				ConnexionActivity.this,
				CreerCompteActivity.class));
		finish();
	}
	

	
	@Override
	public void onWSCompleted(BaseWS ws) {

		// This test matches the exact class, whereas onWSError and onWSFailed use instanceof. A
		// subclass of either call would fall through both branches here.
		if (ws.getClass() == MdpperduWs.class) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}
					} catch (Exception e) {

					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ConnexionActivity.this);
					builder.setMessage(R.string.nouveau_mdp_envoye_adr_mail_configuree_a_creation_compte);
					// The single OK button sits in the negative slot and only closes the dialog.
					builder.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}

							});
					builder.show();
				}
			});

		} else if (ws.getClass() == LoginCompteWS.class) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}
					} catch (Exception e) {
						Log.d("erreur inscritpush", e.getMessage());
					}

					// The account name is taken from the EditText at completion time, untrimmed
					// and in its original case, not from the lowercased loginText that was sent.
					// For example, " Marin " is sent as "marin" but stored as " Marin ".
					Account.getInstance().setAccount(mEditLogin.getText().toString());
					mTextPseudo.setText("("+Account.getInstance().getAccount()+")");
					mLayoutDejaConnecte.setVisibility(View.VISIBLE);
					mLayoutConnexion.setVisibility(View.GONE);
					mForgottenPW.setVisibility(View.GONE);
					mCreerCompte.setVisibility(View.GONE);

					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.vous_etes_connecte),
							Toast.LENGTH_LONG).show();

					// After a successful login, the screen leaves at once for the main menu; the
					// toast stays visible over the next activity.
					Intent intent = new Intent(
							ConnexionActivity.this,
							MenuPrincipalActivity.class);
					startActivity(intent);
					finish();
				}
			});

		}

	}

	@Override
	public void onWSError(BaseWS ws, Exception e) {
		if (ws instanceof MdpperduWs ) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}

						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.mauvais_mail_recup),
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {

					}

				}

			});

		}else if (ws instanceof LoginCompteWS ) {
			// The compteVerrouille flag on the finished call decides between the locked-account
			// message and the wrong-credentials message.
			final LoginCompteWS loginWs = (LoginCompteWS)ws;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}
						if (loginWs.compteVerrouille) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.compte_verrouille),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.identifiant_ou_mdp_incorrect),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {

					}

				}

			});
		

		}
	}

	@Override
	public void onWSFailed(BaseWS ws) {
		// Both branches show the same generic error with messageErreur appended; they differ only
		// in which call they match.
		if (ws instanceof MdpperduWs ) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}

						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.une_erreur_est_survenue)+" => "+messageErreur, Toast.LENGTH_LONG).show();
					} catch (Exception e) {

					}

				}

			});

		} else {

			// The else branch handles LoginCompteWS and any other call type, such as the push
			// unsubscribe started by GoLogout.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if ((pgd != null) && (pgd.isShowing())) {
							pgd.dismiss();

						}

						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.une_erreur_est_survenue)+" => "+messageErreur, Toast.LENGTH_LONG).show();
					} catch (Exception e) {

					}

				}

			});

		}
	}

}
