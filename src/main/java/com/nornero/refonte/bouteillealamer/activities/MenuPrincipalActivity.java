package com.nornero.refonte.bouteillealamer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.groupes.DerniersGroupesCreesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.DerniersMessagesGroupesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.MesGroupesActivity;
import com.nornero.refonte.bouteillealamer.activities.groupes.SearchGroupActivity;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetCategoriesMessagesWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetDefiDuJourWs;
import com.nornero.refonte.bouteillealamer.webseervices.GetNotificationsWs;
import com.nornero.refonte.bouteillealamer.webseervices.InscritPush;

import java.util.Date;

/**
 * Home screen. Every button leaves this activity with finish(), so back navigation is disabled and
 * returning goes through a fresh launch.
 */
public class MenuPrincipalActivity extends ActivityBase {

	TextView buttonSplashChatbox2;
    TextView textButtonReponsesBouteilles;
    TextView textButtonReponsesCommentaires;
	LinearLayout lesChatboxs;
	TextView textButtonChatBox;
	LinearLayout layoutChatBoxPremium;
    TextView textButtonReponsesMPs;
	TextView welcomeMessage ;
	TextView welcomeText ;

	private DrawerLayout mDrawerLayout;

	/**
	 * Shown when an action needs an account; OK leaves the menu for the login screen.
	 */
	private void showAlertConnexion() {
		Log.d("menuactivity", "show alert");
		AlertDialog.Builder builderSource = new AlertDialog.Builder(this);
	    builderSource.setMessage(R.string.besoin_connexion);
	    builderSource.setCancelable(true);
	    builderSource.setNegativeButton("OK",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	Intent co = new Intent(MenuPrincipalActivity.this, ConnexionActivity.class);
				        startActivity(co);
				        finish();
	                }
	            }
	    );
	    builderSource.show();
	}

	/**
	 * Reloads the data every 5 seconds while refreshTimer is true. chargeTousMessagesNecessaires
	 * reposts this runnable, so clearing the flag or removing the callback is what stops the loop.
	 */
	private final Runnable m_refresh = new Runnable() {
	    public void run() {
	    	if (refreshTimer ) {
	    		chargeTousMessagesNecessaires();
	    	}
	    }
	};

	public boolean refreshTimer = true; 
	public Boolean firstTime = true; 


    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshTimer = true;
		setContentView(R.layout.activity_menu_principal);
		Log.d("menuactivity","onCreate");
		textButtonReponsesBouteilles=(TextView) findViewById(R.id.textButtonReponsesBouteilles);
		textButtonReponsesCommentaires=(TextView) findViewById(R.id.textButtonReponsesCommentaires);
		LinearLayout ll = (LinearLayout) findViewById(R.id.defidujourencart);
		lesChatboxs=(LinearLayout) findViewById(R.id.lesChatboxs);
		textButtonChatBox=(TextView) findViewById(R.id.buttonChatBox);
		defiLayout = ll;
		buttonSplashChatbox2=(Button) findViewById(R.id.buttonSplashChatbox);
		layoutChatBoxPremium=(LinearLayout) findViewById(R.id.layoutChatBoxPremium);
		textButtonReponsesMPs=(TextView) findViewById(R.id.textButtonReponsesMPs);

		welcomeMessage = (TextView)findViewById(R.id.welcomessage);
		welcomeText = (TextView) findViewById(R.id.myImageViewText);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


		// Clears the current conversation state before the first load so the menu starts from an
		// empty conversation.
		firstTime = true;
		Conversations.getInstance().idDerniereConv="";
		Conversations.getInstance().messageEnCours = "";
		CacheDAO.setIdDerniereBouteilleEnvoyee(BouteillesDAO.getIdLastBouteilleEnvoyeeLocal());


		if (Account.getInstance().hasAccount()){
            welcomeText.setText(getResources().getText(R.string.bienvenue_exclam) + ", " + Account.getInstance().getAccount());
			// The push token is registered on a background thread because the web service call
			// blocks; its completion is ignored in onWSCompleted.
			if (PreferencesFactory.sharedInstance().isSendingTokenRequired()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        InscritPush iPush = new InscritPush(MenuPrincipalActivity.this);
                        iPush.call();
                        return null;
                    }
                }.execute();
            }
		}

		// timer
		mHandler = new Handler();


		// Runs before the first load so refreshTimer is already false for inactive users when the
		// first refresh fires.
		checkPopupWarningActivite();
		chargeTousMessagesNecessaires();
	}

	public void onClickHelp(View e)
	{
		Intent co = new Intent(MenuPrincipalActivity.this, HelpActivity.class);
		startActivity(co);
		finish();
	}

	public void onClickMesGroupes(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        Intent in = new Intent(MenuPrincipalActivity.this, MesGroupesActivity.class);
        startActivity(in);
        finish();
    }

    public void onClickDerniersGroupes(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        Intent in = new Intent(MenuPrincipalActivity.this, DerniersGroupesCreesActivity.class);
        startActivity(in);
        finish();
    }

    public void onClickReponsesGroupes(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        Intent in = new Intent(MenuPrincipalActivity.this, DerniersMessagesGroupesActivity.class);
        startActivity(in);
        finish();
    }


    public void onClickReleverDefi(View e)
	{

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        BALMMessage.isDedicace = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.relever_defi_en))
		.setPositiveButton(this.getResources().getString(R.string.texte), new DialogInterface.OnClickListener() {

	           @Override
	           public void onClick(DialogInterface dialog, int which) {

	               Intent i = new Intent(MenuPrincipalActivity.this, JeterActivity.class);
				   i.putExtra("catId",DefiDuJour.categorieDefi);
				   i.putExtra("catName", getResources().getString(R.string.defi_du_jour));
				   startActivity(i);
				   finish();
	           }
	       })
		.setNegativeButton(this.getResources().getString(R.string.photo), new DialogInterface.OnClickListener() {

	           @Override
	           public void onClick(final DialogInterface dialog, int which) {
	        	   dialog.dismiss();
	        	   Intent i = new Intent(MenuPrincipalActivity.this, JeterPhotoActivity.class);
					i.putExtra("catId",DefiDuJour.categorieDefi);
					i.putExtra("catName", getResources().getString(R.string.defi_du_jour));
					startActivity(i);
				    finish();

	           }
	       });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	public void onClickChatbox(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        // The same shoutbox activity serves both chatboxes; this static flag tells it which one to
        // open.
        BouteilleApplication.isPremium = false;
        Intent in = new Intent(MenuPrincipalActivity.this, ShoutboxActivity.class);
        startActivity(in);
        finish();
    }

	public void onClickChatboxPremium(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        BouteilleApplication.isPremium = true;
        Intent in = new Intent(MenuPrincipalActivity.this, ShoutboxActivity.class);
        startActivity(in);
        finish();
    }

	public void onClickOptions(View e)
	{
		Intent co = new Intent(MenuPrincipalActivity.this, OptionsActivity.class);
        startActivity(co);
        finish();
	}


	public void onClickJeter(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        // Reset here so a plain bottle is not sent as a dedication left over from an earlier
        // choice.
        BALMMessage.isDedicace = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.jeter))
		.setPositiveButton(this.getResources().getString(R.string.texte), new DialogInterface.OnClickListener() {

	           @Override
	           public void onClick(DialogInterface dialog, int which) {

                   Intent i = new Intent(MenuPrincipalActivity.this,
                           JeterActivity.class);
				    startActivity(i);
				    finish();
	           }
	       })
		.setNegativeButton(this.getResources().getString(R.string.photo), new DialogInterface.OnClickListener() {

	           @Override
	           public void onClick(final DialogInterface dialog, int which) {
	        	   dialog.dismiss();
	        	   Intent i = new Intent(MenuPrincipalActivity.this, JeterPhotoActivity.class);
				    startActivity(i);
				    finish();

	           }
	       });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }

    public void onClickDedicace(View e)
    {

        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        BALMMessage.isDedicace = true;

        Intent i = new Intent(MenuPrincipalActivity.this, JeterActivity.class);
        startActivity(i);
        finish();
    }

	public void onClickReponsesBouteilles(View e)
    {
        // check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        Intent i = new Intent(MenuPrincipalActivity.this, MesBouteillesActivity.class);
        startActivity(i);
        finish();
    }

	public void onClickReponsesCommentaires(View e)
	{
		// check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }
        
        Intent i = new Intent(MenuPrincipalActivity.this, MesCommentairesActivity.class);
        startActivity(i);
        finish();
	}
		
	public void onClickSearchBox(View e)
	{
		Intent co = new Intent(MenuPrincipalActivity.this, SearchActivity.class);
        startActivity(co);
        finish();
	}
		
	public void onClickReponsesMPs(View e)
	{
		// check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }
        
        Intent i = new Intent(MenuPrincipalActivity.this, MesConversationsActivity.class);
        startActivity(i);
        finish();
	}
		
	public void onClickRecevoir(View e)
	{
		Log.d("menuactivity", "clic recevoir");
		// Clears cached messages so reception starts from an empty list.
		Messages.getInstance().raz();
		Intent i = new Intent(MenuPrincipalActivity.this, ReceptionActivity.class);
        startActivity(i);
        finish();
	}
		
	public void onClickTops(View e)
	{
		AlertDialog.Builder dialogCreditsmessagegratuits = new AlertDialog.Builder(this);

        CharSequence[] items1 = {getResources().getString(R.string.top_bouteilles),getResources().getString(R.string.top_defis)};
        dialogCreditsmessagegratuits.setTitle(this.getResources().getString(R.string.selectionnez));

        dialogCreditsmessagegratuits.setItems(items1, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                    	  dialog.dismiss();
                    	  if (which == 0) {
                    		  Intent i = new Intent(MenuPrincipalActivity.this, TopCommentairesActivity.class);
                              startActivity(i);
                              finish();
                    	  } else if (which == 1) {
                    		  Intent i = new Intent(MenuPrincipalActivity.this, TopBouteillesActivity.class);
                              startActivity(i);
                              finish();
                    	  }
                      }
                  });
		AlertDialog dCreditsmessagegratuits = dialogCreditsmessagegratuits.show();
	}
	
    public void onClickGroupes(View e)
	{
		// check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }

        final AlertDialog.Builder dialogCreditsmessagegratuits = new AlertDialog.Builder(this);

        CharSequence[] items1 = {getResources().getString(R.string.recherchercreergroupe),
        						 getResources().getString(R.string.derniersgroupes),
        						 getResources().getString(R.string.vos_groupes)};
        dialogCreditsmessagegratuits.setTitle(this.getResources().getString(R.string.selectionnez));

        dialogCreditsmessagegratuits.setItems(items1, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                    	  dialog.dismiss();
                    	  if (which == 0) {
                    		  Intent i = new Intent(MenuPrincipalActivity.this, SearchGroupActivity.class);
                              startActivity(i);
                              finish();
                    	  } else if (which == 1) {
                    		  Intent i = new Intent(MenuPrincipalActivity.this, DerniersGroupesCreesActivity.class);
                              startActivity(i);
                              finish();
                    	  } else if (which == 2) {
                    		  Intent i = new Intent(MenuPrincipalActivity.this, MesGroupesActivity.class);
                              startActivity(i);
                              finish();
                    	  }
                      }
                  });
		AlertDialog dCreditsmessagegratuits = dialogCreditsmessagegratuits.show();
	}
	
	 public void onClickConnexion(View e)
	{
		Intent i = new Intent(MenuPrincipalActivity.this, ConnexionActivity.class);
		startActivity(i);
	    finish();
	}

	 public void onClickDefi(View e)
	{
		// check donnees
        if (!Account.getInstance().hasAccount()) {
        	showAlertConnexion();
            return;
        }
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}


	/**
	 * Counts each call as an app opening; the rating prompt appears only when the preferences say
	 * it is due, and OK marks it as done before opening the store page.
	 */
	public void incitationNotationCheck() {
		PreferencesFactory.sharedInstance().incNbOuverturesAppli();
		if (PreferencesFactory.sharedInstance().isDemandeNotationTodo()) {
			AlertDialog.Builder builderSource = new AlertDialog.Builder(this);
			builderSource.setTitle(R.string.titre_notation);
			builderSource.setMessage(R.string.si_vous_aimez_lappli_soutenez_la_avec_5etoiles);
			builderSource.setCancelable(true);
			builderSource.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PreferencesFactory.sharedInstance().setNotationFaite(true);
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
					}
			);
			builderSource.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builderSource.create();
			alert.show();

		}
	}


	Handler mHandler ;

	/**
	 * Stops the refresh loop while the screen is not visible; onResume restarts it.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		try {
			refreshTimer = false;
			mHandler.removeCallbacks(m_refresh);
		} catch (Exception ex) {}
	}

	/**
	 * Restarts the web service chain from its first step on a background thread and schedules the
	 * next refresh 5 seconds later.
	 */
	public void chargeTousMessagesNecessaires() {

	webserviceSuivant = "categories";
	new AsyncTask<Integer, Integer, Integer>() {
		 @Override
		 protected Integer doInBackground(Integer ... progress) {
			 appelWebserviceSuivant();
			 return 1;

		 }
	}.execute();
	 mHandler.postDelayed(m_refresh,5000);
    }

    public boolean warningDone = false;
    LinearLayout defiLayout = null;
    Intent intent = null;

	@Override
	public void onResume()
	{
		super.onResume();

		// Request code 4 identifies the notification permission request.
		BouteilleApplication.checkPermissions(Manifest.permission.POST_NOTIFICATIONS, 4, R.string.permission_notif, this);

		if (Account.getInstance().hasAccount()) {
			PreferencesFactory.sharedInstance().resetNbVuesMessageReception();
		}

		// Unread counters are rebuilt from scratch on each return to the menu.
		Messages.getInstance().raz();
        BALMMessage.isCompulsoryFirstMessage = false;
		incitationNotationCheck();
		// An inactive user's refresh stays off until the warning is dismissed; the refresh that
		// onCreate scheduled is replaced, so only one loop runs.
		refreshTimer = isUserActif || warningDone;
		mHandler.removeCallbacks(m_refresh);
		mHandler.postDelayed(m_refresh, 5000);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
	    // disable going back
	}




	String webserviceSuivant = "categories";


    /**
     * Read once when the activity is created, not again on each check.
     */
    boolean isUserActif = PreferencesFactory.sharedInstance().isUserActif();
     /**
      * For inactive users, the refresh stays stopped until the warning is dismissed. The warning
      * is shown once per process through a static flag; on later launches the refresh stays off.
      */
     void checkPopupWarningActivite() {

     try {
         if (!isUserActif) {

             refreshTimer = false;

             if (!BouteilleApplication.warningInactiviteFait) {
                 BouteilleApplication.warningInactiviteFait = true;

                 AlertDialog.Builder builder = new AlertDialog.Builder(this);

                 builder.setMessage(getResources().getString(R.string.warning_utilite));
                 builder.setNegativeButton("OK",
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 refreshTimer = true;
                                 warningDone = true;
                                 mHandler.removeCallbacks(m_refresh);
                                 mHandler.postDelayed(m_refresh, 5000);
                                 dialog.dismiss();
                             }
                         }
                 );

                 builder.show();

             }


         }
     } catch (Exception e) { }
 }

	 // Chains the calls: categories, defis, notifications, notificationsmp, then refreshes the counters
	 public void appelWebserviceSuivant() {
		Log.d("firsttime","appel webservice demande " + webserviceSuivant);
		switch (webserviceSuivant) {
		case "categories" :
			webserviceSuivant = "defis";
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
			// Fewer than 3 cached categories triggers a download; its completion callback
			// re-enters this chain. With 3 or more, the chain recurses straight into "defis".
			if (Categories.getInstance().getCategories().size() < 3)
				new GetCategoriesMessagesWS(this).call();
			else appelWebserviceSuivant();
			break;
			
		case "defis" :
			Date dateMaintenant = new Date();
			if (DefiDuJour.getInstance().dateDernierChargement != null) {
				// 86400000 ms is 24 hours, so dateMax is exactly one day after the last load.
				Date dateMax = new Date(DefiDuJour.getInstance().dateDernierChargement.getTime()+86400000L);
				if (dateMaintenant.after(dateMax)) {
				
				}	
			}
			// Without an account the chain skips both notification steps and goes straight to the
			// counter refresh in the default branch.
			if (Account.getInstance().hasAccount()) {
				webserviceSuivant = "notifications";
			}
			else webserviceSuivant = "";
			// The call is followed immediately by a recursive step, so the notification step can
			// start before the challenge result arrives; onWSCompleted for this service then calls
			// appelWebserviceSuivant again with whatever step is current at that moment.
			new GetDefiDuJourWs(this).call();
			appelWebserviceSuivant();
			break;
			
		case "notifications" :
			// Set before checkNotifications, which itself recurses into "notificationsmp"; the
			// message and private-message requests are therefore both issued in the same pass.
			webserviceSuivant = "notificationsmp";
			if (Account.getInstance().hasAccount()) {
				checkNotifications();
			}  else {
				webserviceSuivant = "";
			}
			break;

            case "notificationsmp" :
                // Cleared first so the completion of the private-message request lands in the
                // default branch and refreshes the counters.
                webserviceSuivant = "";
                if (Account.getInstance().hasAccount()) {
                    checkNotificationsMPs();
                }
			break;

		// Reached with an empty step name: it shows or hides the premium chatbox and recolours the
		// three unread counters, green (4,180,4) when above zero and red at zero.
		default:
			if (Account.getInstance().hasAccount())  {
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	try {
		                	if (PreferencesFactory.sharedInstance().isPremium()) {
		                		if (PreferencesFactory.sharedInstance().isPremium()) {
			                		layoutChatBoxPremium.setVisibility(View.VISIBLE);
			                		
			                	} else {
			                		layoutChatBoxPremium.setVisibility(View.GONE);
			                	}
			                	
		            			// The unlock toast is shown once; setChatboxNotifOk marks it done
		            			// so later refreshes stay silent.
		            			if (!PreferencesFactory.sharedInstance().getChatBoxNotifOk()) {
		            				Toast.makeText(getApplicationContext(), getResources().getString(R.string.chatbox_debloquee) , Toast.LENGTH_LONG).show();
		            				PreferencesFactory.sharedInstance().setChatboxNotifOk();
		            			} 	
		            		} else {
		            			layoutChatBoxPremium.setVisibility(View.GONE);
		            		}
		        			
		        			Integer nMyMessagesNonLus = Messages.getInstance().getNMyMessagesNonLus();
		        			Integer nMessagesCommentesNonLus = Messages.getInstance().getNMessagesCommentesNonLus();
		        			Integer nombreMessagesConversationsNonLus = Conversations.getInstance().getUnreadCount();
		        			textButtonReponsesCommentaires.setTextColor(nMessagesCommentesNonLus > 0 ? Color.rgb(4,180,4) : Color.RED);
		        			textButtonReponsesBouteilles.setTextColor(nMyMessagesNonLus > 0 ? Color.rgb(4,180,4) : Color.RED);
		        			textButtonReponsesMPs.setTextColor(nombreMessagesConversationsNonLus > 0 ? Color.rgb(4,180,4) : Color.RED);
			        		textButtonReponsesBouteilles.setText(nMyMessagesNonLus.toString());
			        		textButtonReponsesCommentaires.setText(nMessagesCommentesNonLus.toString());
			        		textButtonReponsesMPs.setText(nombreMessagesConversationsNonLus.toString());
	                	}
						catch(Exception ex) {}
		        	}
				});
			} else {
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                }
				});
			}
			
			break;
		}
	}


	 /**
	  * Unread counts are reset before the request so the response rebuilds them. The chain always
	  * moves on, even without an account.
	  */
	 public void checkNotifications() {
		 if (Account.getInstance().hasAccount()) {
		        Log.d("menuactivity","ws getNotifMsg launch");
		        Messages.getInstance().reinitMesMessagesNonLus();
		        Messages.getInstance().reinitMessagesCommentesNonLus();
		        GetNotificationsWs uw = new GetNotificationsWs(this, false);
		        uw.call();
			} 
		appelWebserviceSuivant();
	}

    public void checkNotificationsMPs() {
		if (Account.getInstance().hasAccount()) {
			GetNotificationsWs uw2 = new GetNotificationsWs(this, true);
			Log.d("menuactivity","ws getNotifMP launch");
			uw2.call();
		}
    }

	/**
	 * Counts consecutive failures; any success resets it to zero.
	 */
	private int nbErrorsWs = 0;

	@Override
	public void onWSCompleted(BaseWS ws) {
		super.onWSCompleted(ws);
		nbErrorsWs = 0;
		
		// Token registration is not part of the chain and must not advance it.
		if (ws instanceof InscritPush) {
			return;
		}

        // Runs on the UI thread because this callback may arrive from a background thread.
        if (ws instanceof GetDefiDuJourWs) {
        	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	defiLayout.setVisibility(View.VISIBLE);
                	welcomeMessage.setText(DefiDuJour.getInstance().getEnonce() + " " + getResources().getString(R.string.cliquer_zone_defi));
                }
            });
        	
        }

		Log.d("firsttime","onWsCompleted "  + ws.getClass().toString());
        appelWebserviceSuivant();
	}
	
	@Override
	public void onWSFailed(final BaseWS ws) {
		// The error toasts appear only after more than 10 consecutive failures (the 11th), then
		// the count restarts, so a lost connection does not show a toast every 5 seconds. A
		// failure does not advance the chain; the next timer tick starts it again.
		nbErrorsWs = nbErrorsWs+1;
		super.onWSFailed(ws);
		Log.d("menuactivity","onWsFailed " + ws.getClass().toString());
		runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The challenge area is hidden on any failure, since its content may be missing.
                try {defiLayout.setVisibility(View.GONE);} catch (Exception ex) {}
				if (nbErrorsWs > 10) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
					nbErrorsWs = 0;
				}
            }
		});

	}
	@Override
	public void onWSError(final BaseWS ws, final Exception e) {
		nbErrorsWs = nbErrorsWs+1;
		super.onWSError(ws, e);
		Log.d("menuactivity","onWsError " + ws.getClass().toString());
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	try {defiLayout.setVisibility(View.GONE);} catch (Exception ex) {}
        		if (nbErrorsWs > 10) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
					nbErrorsWs = 0;
				}
            }
		});

	}


}
