/*
 * Runs the settings screen: onCreate loads saved preferences into the checkboxes and wires each
 * control to a listener that writes changes back to PreferencesFactory. Some changes also go to
 * the server: web service calls run in AsyncTasks, and their results come back through the
 * onWSCompleted, onWSError and onWSFailed overrides. Those callbacks share the pgdNotifs progress
 * dialog and the emailUser field with the listeners. The Account singleton gates every server
 * call, and onResume sends the user to the login screen when no account exists.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.DefiltrerToutWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetInfosUserWS;
import com.nornero.refonte.bouteillealamer.webseervices.InscritPush;
import com.nornero.refonte.bouteillealamer.webseervices.UpdateInfoUserWS;
import com.nornero.refonte.bouteillealamer.webseervices.UpdateUserAccountWs;

@SuppressWarnings("unused")
public class OptionsActivity extends ActivityBase {
	
	Button filtreCategories;
	Button debloqueUsers;
	Button purgeCache;
	Button oublieMessagesVus;
	Button selectionLangue;
	EditText pseudoText;
	EditText emailUser;
	CheckBox mNotifsMail;
	CheckBox mNotifsPush;
	CheckBox mActiverMiniatures;
	CheckBox mNotifsPreview;
	LinearLayout optionsLayout;
	/**
	 * Stays null until the first mail-notification toggle creates it; the web service callbacks
	 * dismiss it.
	 */
	ProgressDialog pgdNotifs;

	/**
	 * Opens the category filter without finishing, so Back returns to this screen.
	 */
	View.OnClickListener filtreListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent itFiltreCategorie=new Intent(OptionsActivity.this, FiltreCategorieActivity.class);
			startActivity(itFiltreCategorie);
		}
	};
	
	/**
	 * Calls finish() after starting the language screen, so this activity is removed from the back
	 * stack.
	 */
	View.OnClickListener selectionLangueListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent itSelectionLangue=new Intent(OptionsActivity.this, SelectionLangueActivity.class);
			startActivity(itSelectionLangue);
			finish();
		}
	};
	
	/**
	 * Clears the stored view counts and, through raz, the in-memory Messages buffer, then confirms
	 * with a toast.
	 */
	View.OnClickListener oublieMessagesVusListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PreferencesFactory.sharedInstance().resetNbVuesMessageReception();	
			Messages.getInstance().raz();
    		Toast.makeText(OptionsActivity.this, getResources().getString(R.string.cest_note),Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * The button is hidden right after the call is started, without waiting for the server, so it
	 * cannot be pressed again while this screen lives. It is hidden even when defiltrerTout
	 * returns early for lack of an account.
	 */
	View.OnClickListener debloqueListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			defiltrerTout();
			debloqueUsers.setVisibility(View.INVISIBLE);
		}
	};

	
	/**
	 * Nothing is cleared until the user confirms with OK. On OK the SQL cache is emptied and
	 * forceNouvelleInstance is called on the Conversations and Messages buffers. Cancelling or
	 * tapping outside the dialog does nothing.
	 */
	View.OnClickListener purgeCacheListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivity.this);
			builder.setMessage(R.string.warning_purge);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   CacheDAO.videCacheSql();
			    	   Conversations.forceNouvelleInstance();
			    	   Messages.forceNouvelleInstance();
			    	   Toast.makeText(OptionsActivity.this, getResources().getString(R.string.cest_note),Toast.LENGTH_LONG).show();
			           }
			       });
			builder.show();
		}
	};

	View.OnClickListener miniaturesListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CheckBox cb = (CheckBox) view;
			PreferencesFactory.sharedInstance().setActiverMiniatures(cb.isChecked());
			// Reads the value back from preferences, so the log shows what was stored, not just
			// the checkbox state.
			Log.d("options_miniatures","etat miniatures :"+ (PreferencesFactory.sharedInstance().getActiverMiniatures()?" actif ":" sans "));

		}
	};

	View.OnClickListener previewListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CheckBox cb = (CheckBox) view;
			// A checked box disables the web preview
			PreferencesFactory.sharedInstance().setPreviewWebEnabled(!cb.isChecked());

		}
	};

	View.OnClickListener notifsMailListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog opens before anything else and is dismissed only from the callbacks for
			// UpdateUserAccountWs or InscritPush.
			pgdNotifs = ProgressDialog.show(OptionsActivity.this, null,getResources().getString(R.string.chargement));
			CheckBox cb = (CheckBox) view;
			// The preference is saved locally whether or not an account exists; only the server
			// update depends on it.
			PreferencesFactory.sharedInstance().setNotificationsMail(cb.isChecked());
			if (Account.getInstance().hasAccount()){
				(new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						// The account is checked again on the background thread because it could
						// change between scheduling and running.
						if (Account.getInstance().hasAccount()) {
							UpdateUserAccountWs upd = new UpdateUserAccountWs(OptionsActivity.this);
							upd.call();
						}
						return null;
					}
				}
				).execute();
			}
		}
	};

	View.OnClickListener infoProfilListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
           if (optionsLayout!=null) {
        	   openInfoMessage(getResources().getString(R.string.help_un_mot_sur_vous),optionsLayout);
           }
		}
	};

	/**
	 * No progress dialog is opened here. The saved flag chooses the call: enabled uses InscritPush
	 * with only the context, disabled passes the account and the user id.
	 */
	View.OnClickListener notifsPushListener= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CheckBox cb = (CheckBox) view;
			PreferencesFactory.sharedInstance().setPushEnabled(cb.isChecked());
			if (Account.getInstance().hasAccount()){
				(new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						if (PreferencesFactory.sharedInstance().isPushEnabled()) {
							InscritPush ws = new InscritPush(OptionsActivity.this);
							ws.call();
						} else {
							InscritPush ws = new InscritPush(OptionsActivity.this,Account.getInstance().getAccount(),UserId.getInstance().getUserId(null));
							ws.call();
						}
						return null;
					}
				}
				).execute();
			}

		}
	};

	/**
	 * Not cancelable, so the only way out is OK, which opens ConnexionActivity and finishes this
	 * screen.
	 */
	private void showAlertConnexion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.besoin_connexion);
		builder.setCancelable(false);
		builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent itConnexion=new Intent(OptionsActivity.this, ConnexionActivity.class);
				startActivity(itConnexion);
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Sends only the email, with an empty string in the info position of UpdateInfoUserWS.
	 */
	private void updateEmail(final String fEmail){
		if (Account.getInstance().hasAccount()) {
			(new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					if (Account.getInstance().hasAccount()) {
						UpdateInfoUserWS ws = new UpdateInfoUserWS(OptionsActivity.this, fEmail, "");
						ws.call();
					}
					return null;
				}
			}
			).execute();
		}
	}

	/**
	 * Sends only the info text, with an empty string in the email position.
	 */
	private void updateInfos(final String fInfos){
		if (Account.getInstance().hasAccount()) {
			(new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					if (Account.getInstance().hasAccount()) {
						UpdateInfoUserWS ws = new UpdateInfoUserWS(OptionsActivity.this, "", fInfos);
						ws.call();
					}
					return null;
				}
			}
			).execute();
		}
	}
	
	/**
	 * Only starts the request; the email arrives later in onWSCompleted, which fills emailUser.
	 */
	private void peupleChampsUser() {
		if (Account.getInstance().hasAccount()) {
			(new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					if (Account.getInstance().hasAccount()) {
						GetInfosUserWS ws = new GetInfosUserWS(OptionsActivity.this);
						ws.call();
					}
					return null;
				}
			}
			).execute();
		}
	}

	/**
	 * Returns without doing anything when there is no account. Otherwise the toast in
	 * onPostExecute appears as soon as doInBackground returns, whatever ws.call reported.
	 */
	private void defiltrerTout() {
		if (!Account.getInstance().hasAccount()){
			return;
		}

		AsyncTask<Integer,Integer,Integer> run = new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected void onPreExecute() {
			}
			
			protected Integer doInBackground(Integer... params) {
				DefiltrerToutWS ws = new DefiltrerToutWS(OptionsActivity.this, Account.getInstance().getAccount());
				ws.call();
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
	            Toast.makeText(OptionsActivity.this, getResources().getString(R.string.tous_les_messages_sont_a_nouveau_visibles),Toast.LENGTH_LONG).show();
			}

		};
		// The parameter is unused; a single null is passed only to satisfy the Integer varargs.
		run.execute((Integer)null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including right after onCreate. With no account, the alert covers
		// the screen and peupleChampsUser has sent no request.
		if (!Account.getInstance().hasAccount()){
			showAlertConnexion();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);

		optionsLayout=(LinearLayout)this.findViewById(R.id.layoutOptions);

		filtreCategories=(Button)this.findViewById(R.id.btnOptionsCategoriesPreferees);
		debloqueUsers=(Button)this.findViewById(R.id.optionsButtonUnblockUsers);
		oublieMessagesVus=(Button)this.findViewById(R.id.optionsOubliMessagesRecus);
		purgeCache=(Button)this.findViewById(R.id.optionsPurgeCache);
		selectionLangue=(Button)this.findViewById(R.id.optionsSelLangue);
		mActiverMiniatures=(CheckBox)this.findViewById(R.id.chbOptionsActiverMiniatures);
		emailUser=(EditText)this.findViewById(R.id.emailUserText);
		// Read-only: the field only shows the email returned by GetInfosUserWS.
		emailUser.setEnabled(false);
		mNotifsMail=(CheckBox)this.findViewById(R.id.chbOptionsNotifMail);
		mNotifsPush=(CheckBox)this.findViewById(R.id.chbOptionsNotifPush);
		mNotifsPreview=(CheckBox)this.findViewById(R.id.chbOptionsPreview);

		filtreCategories.setOnClickListener(filtreListener);
		debloqueUsers.setOnClickListener(debloqueListener);
		oublieMessagesVus.setOnClickListener(oublieMessagesVusListener);
		purgeCache.setOnClickListener(purgeCacheListener);
		selectionLangue.setOnClickListener(selectionLangueListener);
		
		mActiverMiniatures.setChecked(PreferencesFactory.sharedInstance().getActiverMiniatures());
		// Inverted on purpose: a checked box means web preview is off, matching previewListener.
		mNotifsPreview.setChecked(!PreferencesFactory.sharedInstance().isPreviewWebEnabled());
		mNotifsMail.setChecked(PreferencesFactory.sharedInstance().isNotificationsMail());
		mNotifsPush.setChecked(PreferencesFactory.sharedInstance().isPushEnabled());
		
		mActiverMiniatures.setOnClickListener(miniaturesListener);
		mNotifsPreview.setOnClickListener(previewListener);
		mNotifsMail.setOnClickListener(notifsMailListener);
		mNotifsPush.setOnClickListener(notifsPushListener);

		// Called last, after all listeners are attached; its result returns asynchronously.
		peupleChampsUser();
	}
	
	/**
	 * Back always goes to the main menu and finishes, instead of popping the back stack.
	 */
	@Override
	public void onBackPressed() {
		Intent itMenuPrincipal=new Intent(this,MenuPrincipalActivity.class);
		startActivity(itMenuPrincipal);
		this.finish();
	}

	@Override
	public void onWSCompleted(BaseWS ws) {
		// Only the notification-mail and push calls open pgdNotifs, so only their completion
		// dismisses it; other service calls such as GetInfosUserWS or DefiltrerToutWS leave the
		// dialog alone. pgdNotifs is null if push was toggled before any mail toggle, so the
		// posted dismissal checks it (the catch cannot reach code run later on the UI thread).
		if (ws.getClass()== UpdateUserAccountWs.class ||ws.getClass()== InscritPush.class) {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						if (pgdNotifs != null) pgdNotifs.dismiss();
					}
				});
			} catch (Exception e) {
			}
		}
		if (ws.getClass() == GetInfosUserWS.class) {
			// The value is read on the callback's thread and copied into a final local, so the
			// Runnable can set it on the UI thread.
			final String email = ((GetInfosUserWS) ws).emailRecup;
			runOnUiThread(new Runnable() {
				public void run() {
					emailUser.setText(email);
				}
			});
		}
	}

	@Override
	public void onWSError(BaseWS ws,Exception e){
		// The dialog is dismissed directly. Any exception from dismiss is swallowed, including a
		// NullPointerException when no mail toggle ever created pgdNotifs.
		if (ws.getClass()== UpdateUserAccountWs.class ||ws.getClass()== InscritPush.class) {
			try {
				pgdNotifs.dismiss();
			} catch (Exception e1) {

			}
		}
	}

	@Override
	public void onWSFailed(BaseWS ws){
		// Same handling as onWSError: only the two notification calls close the dialog, and any
		// exception is ignored.
		if (ws.getClass()== UpdateUserAccountWs.class ||ws.getClass()== InscritPush.class) {
			try {
				pgdNotifs.dismiss();
			} catch (Exception e1) {

			}
		}
	}

}
