/*
 * Lets a signed-in user compose and send a message to a category or a group, optionally with a
 * dedication e-mail and a status flag. onCreate restores the draft kept in
 * BALMMessage.messageEnCours and any category or group preselected through the intent; picking one
 * in a child activity moves from the first part of the form to the second. The go button validates
 * the form, then an AsyncTask copies the fields and sends PublierMessageWS. Text beyond 1500
 * characters is kept in resteMessage and sent as a chain of PublierCommentaireWS calls, each
 * started from onWSCompleted, before the dialog closes and the menu opens.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.groupes.ChoixGroupeActivity;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.PublierCommentaireWS;
import com.nornero.refonte.bouteillealamer.webseervices.PublierMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.RegisterPseudoWS;

public class JeterActivity extends ActivityBase implements View.OnClickListener{
	
	EditText message;
	EditText pseudo;
	Button choixCat;
	Button choixGroupe = null;
	/**
	 * Empty means no group; sending needs either this or mCategorie set.
	 */
	String mGroupe = "";
	
	Button go;
	Boolean withStatus=false;
	CheckBox checkboxStatut;
	ProgressDialog pgd=null;
	/**
	 * Null means no category chosen; reset to null after a successful send.
	 */
	String mCategorie = null;
	/**
	 * leMessage, lePseudo, withStatus and emailDedicaceString are copies taken in onPreExecute on
	 * the UI thread, because doInBackground and the send callbacks read these fields instead of
	 * the widgets.
	 */
	String leMessage = "";
	String lePseudo = "";
    String emailDedicace = "";
	LinearLayout layout = null;
    LinearLayout pseudoLayout = null;
    TextView instructionsPremierMessage = null;
 	
 	/**
 	 * Set in doInBackground when the text passed 1500 characters; onWSCompleted then sends
 	 * resteMessage as comments under idMessageCree.
 	 */
 	boolean bouteilleTronquee = false;
 	public String idMessageCree = null;
 	
 	/**
 	 * Only one part shows at a time: a category other than "-1" or a chosen group switches to
 	 * secondPart, and back switches to firstPart again.
 	 */
 	LinearLayout firstPart = null;
 	LinearLayout secondPart = null;

    EditText mailDedicace = null;
    ImageView infoDedicace = null;
    String emailDedicaceString = "";
    ImageView aideDedicace = null;
    TextView titreActivite = null;
    TextView explicationDedicace = null;

	
	/**
	 * Text still to be sent; each envoyerCommentaire call takes up to 1500 characters and stores
	 * the rest here, and the chain ends when this is empty.
	 */
	String resteMessage = "";
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jeter_texte);


        // Without an account the method returns before any view is looked up, so every widget
        // field stays null.
        if (!Account.getInstance().hasAccount()) {
            showAlertConnexion();
            return;
        }



        message=(EditText)findViewById(R.id.bouteilleAJeter);
        pseudo=(EditText)findViewById(R.id.pseudoJeter);
        layout = (LinearLayout) findViewById(R.id.jeterTexteLayout);
        pseudo.setText(PreferencesFactory.sharedInstance().getLastPseudoUsed());

        go=(Button)findViewById(R.id.buttonJeter);
        choixCat=(Button)findViewById(R.id.buttonChoisirCat);
        choixCat.setOnClickListener(this);
        choixGroupe=(Button)findViewById(R.id.buttonChoisirGroupe);
        choixGroupe.setOnClickListener(this);

        checkboxStatut = (CheckBox) findViewById(R.id.statutMess);

        firstPart = (LinearLayout) findViewById(R.id.firstpart);
        secondPart = (LinearLayout) findViewById(R.id.secondpart);
        pseudoLayout = (LinearLayout) findViewById(R.id.pseudopart);
        instructionsPremierMessage = (TextView) findViewById(R.id.instructions_premier_message);

        aideDedicace = (ImageView) findViewById(R.id.infoDedicace);

        mailDedicace = (EditText) findViewById(R.id.emailDedicace);

        go.setOnClickListener(this);
        aideDedicace.setOnClickListener(this);

        titreActivite = (TextView) findViewById(R.id.titreJeter);
        explicationDedicace = (TextView) findViewById(R.id.explicationDedicace);

        infoDedicace = (ImageView) findViewById(R.id.infoDedicace);

        // Restores the draft that onBackPressed saved.
        if (BALMMessage.messageEnCours.length()>0){
            message.setText(BALMMessage.messageEnCours);
        }


        if (BALMMessage.isDedicace){
            infoDedicace.setVisibility(View.VISIBLE);
            mailDedicace.setVisibility(View.VISIBLE);
            explicationDedicace.setVisibility(View.VISIBLE);
            titreActivite.setText(getResources().getString(R.string.dedicace));
        } else {
            infoDedicace.setVisibility(View.GONE);
            mailDedicace.setVisibility(View.GONE);
            explicationDedicace.setVisibility(View.GONE);
            titreActivite.setText(getResources().getString(R.string.jeter_une_bouteille));
        }




		// getExtras returns null when the intent has no extras; the try blocks catch that and keep
		// the empty defaults.
		Bundle extras = this.getIntent().getExtras();

		String catId="";
		String catName="";
		String groupeId="";
		String groupeName="";

		try {
			catId = extras.getString("catId", "");
		} catch (Exception e) {
		}
		try {
			catName = extras.getString("catName", "-");
		} catch (Exception e) {
			catName = "";
		}
		
		try {
			groupeId = extras.getString("groupeId", "");
			groupeName = extras.getString("groupeName", "");
		} catch (Exception e) {
			
		}

		// Category "-1" is shown on the button but keeps the first part visible; any other id
		// jumps straight to the second part.
		if (catId.length()>0){
			mCategorie = catId;
			choixCat.setText(catName);

			if (!mCategorie.equals("-1")){
				firstPart.setVisibility(View.GONE);
				secondPart.setVisibility(View.VISIBLE);
			}
		}

		if (groupeId.length()>0){
			mGroupe = groupeId;
			choixGroupe.setText(groupeName);
			if (!mGroupe.isEmpty()){
				firstPart.setVisibility(View.GONE);
				secondPart.setVisibility(View.VISIBLE);
			}
		}


        // For the compulsory first message the pseudo field is hidden but filled with the last
        // pseudo, and the status box is forced on.
        if(BALMMessage.isCompulsoryFirstMessage) {
            pseudo.setText(PreferencesFactory.sharedInstance().getLastPseudoUsed());
            checkboxStatut.setChecked(true);
            pseudoLayout.setVisibility(View.GONE);
            instructionsPremierMessage.setVisibility(View.VISIBLE);
        }


    }

    /**
     * OK opens ConnexionActivity and finishes this activity.
     */
    private void showAlertConnexion() {
        Log.d("menuactivity", "show alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion);

        builder.setMessage(R.string.besoin_connexion);
        builder.setCancelable(true);

        builder.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(JeterActivity.this, ConnexionActivity.class);
                        JeterActivity.this.startActivity(intent);
                        finish();

                    }
                });

        builder.show();
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jeter, menu);
        return true;
    }


    @Override
    public void onBackPressed() {
        if (BALMMessage.isCompulsoryFirstMessage){
            // RIEN
        } else {
            // The draft is saved first, then back either returns from the second part to the first
            // part or leaves for the main menu.
            // Without an account the form was never set up: back goes to the menu.
            if (message != null) BALMMessage.messageEnCours=message.getEditableText().toString();
            if (firstPart != null && firstPart.getVisibility() != View.VISIBLE){
                firstPart.setVisibility(View.VISIBLE);
                secondPart.setVisibility(View.GONE);
            } else {
                Intent main=new Intent(this,MenuPrincipalActivity.class);
                startActivity(main);
                finish();
            }
        }
    }
    
	@Override
	public void onResume(){
    	super.onResume();

		// A progress dialog from an earlier send may still be showing when the activity resumes;
		// it is closed here, and any error from dismiss is ignored.
		if (pgd!=null){
			if (pgd.isShowing()){
				try {
					pgd.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {


		if (v == choixCat){
			Intent i=new Intent(this, ChoixCategorieActivity.class);
			startActivityForResult(i,REQUEST_CHOIX_CATEGORIE);
		}
        if (v == choixGroupe){
            Intent i = new Intent(this, ChoixGroupeActivity.class);
            startActivityForResult(i,REQUEST_CHOIX_GROUPE);
        }
        // layout is only set once an account exists, so this help opens only on a fully built
        // form.
        if (v == aideDedicace && layout!=null){
            openInfoMessage(getResources().getString(R.string.help_dedicace), layout);
        }

		if(v==go){

            String messageVerif = message.getText().toString().toLowerCase().trim();
            int nbdePourVerif = messageVerif.trim().length();
            // Un lien seul (hors gif) ne compte pas comme texte
            if (messageVerif.startsWith("http") && !messageVerif.contains(".gif")){
                int premierEspace = messageVerif.indexOf(" ");
                if (premierEspace>=0){
                    nbdePourVerif = nbdePourVerif - premierEspace;
                } else {
                    nbdePourVerif = 0;
                }
            }


            // Checks run in order and stop at the first failure with a toast: a dedication e-mail
            // of at least 4 characters (dedication mode only), a pseudo of at least 2, text of at
            // least 10, then a category or group.
            if (BALMMessage.isDedicace){
                if (mailDedicace!=null){
                    if (mailDedicace.getText().toString().trim().length()<4){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saisissez_mail_dedicace), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

			if(pseudo.getText().toString().trim().length()<2){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.veuillez_saisir_pseudo), Toast.LENGTH_LONG).show();
				return;
			}
			
			if(nbdePourVerif<10){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.votre_message_doit_comporter_plus_de) +" 10 "+ getResources().getString(R.string.caracteres), Toast.LENGTH_LONG).show();
				return;
			}

			if((mCategorie==null || mCategorie.isEmpty()) && (mGroupe==null || mGroupe.isEmpty())){
				Toast.makeText(getApplicationContext(),R.string.selectionnez_une_categorie_dabord, Toast.LENGTH_LONG).show();

				return;
			}


			// onPreExecute runs on the UI thread and copies the widgets into fields;
			// doInBackground reads only those fields and starts the send.
			class TextSender extends AsyncTask<Integer, Integer, Integer>{


				
				@Override
				protected void onPreExecute(){
					
					leMessage=message.getText().toString();

                    if(BALMMessage.isDedicace) {
                        emailDedicaceString = mailDedicace.getText().toString().trim();
                    } else {
                        emailDedicaceString = "";
                    }
                    withStatus=checkboxStatut.isChecked();
					lePseudo=pseudo.getText().toString();
					// Hiding go prevents a second send while this one runs; the failure and error
					// callbacks show it again.
					go.setVisibility(View.INVISIBLE);
					// The dialog is cancelable, and cancelling it runs onBackPressed, which saves
					// the draft and steps back.
					pgd=ProgressDialog.show(JeterActivity.this, null, getResources().getString(R.string.votre_bouteille_selance_dans_les_flots),true,true,new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							
							onBackPressed();
							
						}
					});
				}

				@Override
				protected Integer doInBackground(Integer... arg0) {

                    // Example: 3200 characters sends the first 1500 plus the suite_en_commentaire
                    // text and " [pseudo]", leaving 1700 in resteMessage for comments. The length
                    // test uses the trimmed text while the cut uses the untrimmed one.
                    if (leMessage.trim().length() > 1500){
						
						bouteilleTronquee = true;
						
						String debutMessage = leMessage.substring(0, 1500);
						resteMessage = leMessage.substring(1500);
						
						 String messageTronque=debutMessage+getResources().getString(R.string.suite_en_commentaire)+" ["+lePseudo+"]";
						 
						 new PublierMessageWS(JeterActivity.this, mCategorie, messageTronque, withStatus, lePseudo, emailDedicaceString, mGroupe).call();
						 
					}else{
						
						bouteilleTronquee = false;
						
						resteMessage = "";
						// A short message gets the pseudo appended as " [pseudo]" and leaves
						// nothing for comments.
						leMessage=leMessage+" ["+lePseudo+"]";
						new PublierMessageWS(JeterActivity.this, mCategorie, leMessage,withStatus, lePseudo, emailDedicaceString, mGroupe).call();
						
					}
					return 1;
				}

			}
			new TextSender().execute((Integer) null);
			
		}
		
		
	}
	
	
	/**
	 * Sends one piece of the remainder as a comment under idParent. Continuing the 3200 example,
	 * 1700 left sends 1500 and keeps 200, then the next call sends 200 and empties resteMessage.
	 * Every piece ends with " [pseudo]", and a piece cut short also carries the
	 * suite_en_commentaire text.
	 */
	private void envoyerCommentaire(String idParent, String comm, Boolean isSharedOnFacebook, String monPseudo){
    	
    	String leCommentaire = comm;
    	String texteEnvoye;
    	
    	if (leCommentaire.length() > 1500){
    		String debutCommentaire = leCommentaire.substring(0, 1500);
    		resteMessage = leCommentaire.substring(1500);
    		 texteEnvoye=debutCommentaire+getResources().getString(R.string.suite_en_commentaire)+" ["+monPseudo+"]";
    	}else{
    		resteMessage = "";
    		 texteEnvoye=leCommentaire+" ["+monPseudo+"]";
    	}
    	
    	new PublierCommentaireWS(this, idParent, texteEnvoye, isSharedOnFacebook, monPseudo).call();
    	
    	
    }
	

			
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
 	     // result holds the chosen id and resultTexte its label.
 	     if (requestCode == REQUEST_CHOIX_CATEGORIE) {
 	         mCategorie=data.getStringExtra("result");
 	         choixCat.setText(data.getStringExtra("resultTexte"));
			 if (!mCategorie.equals("-1")){
				 firstPart.setVisibility(View.GONE);
				 secondPart.setVisibility(View.VISIBLE);
			 }
 	         int catId=0;
 	         try {
 			  // The background drawable is found by reflection under the name "fond" plus the id,
 			  // e.g. fond3 for category "3"; if none exists the exception is ignored and the
 			  // background stays unchanged.
 			  catId=R.drawable.class.getField("fond"+mCategorie).getInt(null);
 			layout.setBackgroundResource(catId);
 		} catch (Exception e) {
 		} 
 	     } else if (requestCode == REQUEST_CHOIX_GROUPE){
            mGroupe = data.getStringExtra("result");

            // The group label comes back as HTML and is parsed before display.
            choixGroupe.setText(Html.fromHtml(data.getStringExtra("resultTexte")));

            if (mGroupe!=null && mGroupe!=""){
				firstPart.setVisibility(View.GONE);
				secondPart.setVisibility(View.VISIBLE);
			}
        }
 	  
 	 }

	@Override
	public void onWSCompleted(final BaseWS ws) {
		
		
		// The branches compare exact classes, so a subclass of these web services matches none of
		// them.
		if(ws.getClass()==PublierMessageWS.class){
			
			// Only on success: the pseudo is saved for prefilling next time, and the user's
			// message list is flagged for refresh.
			PreferencesFactory.sharedInstance().setLastPseudoUsed(lePseudo);
			Messages.getInstance().updateMesMessagesNeeded=true;

			idMessageCree = ((PublierMessageWS)ws).getIdCree();
			
			// With text left over, the progress dialog stays open and the first comment goes under
			// the id of the message just created.
			if (bouteilleTronquee  && resteMessage.length() > 0){
				
				envoyerCommentaire(idMessageCree, resteMessage, withStatus, lePseudo);
				
			}else{
			
				
				// The view changes are posted to the UI thread; any exception inside, including
				// one from a null pgd, is swallowed and skips the remaining steps.
				runOnUiThread(new Runnable(){	
					@Override
					public void run(){
	
	                    PreferencesFactory.sharedInstance().setDateDernierMessageUtile();
	
	                    try {
							
	                        pgd.dismiss();
	                        
	                        BALMMessage.messageEnCours = "";
							
							message.setText("");
							
							choixCat.setText("Categ");
							mCategorie = null;

                            // A normal send shows a toast and returns to the menu; a compulsory
                            // first message instead shows a confirmation whose OK goes to the
                            // menu.
                            if (!BALMMessage.isCompulsoryFirstMessage) {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.bouteille_jetee_a_la_mer), Toast.LENGTH_LONG).show();

                                Intent main=new Intent(JeterActivity.this,MenuPrincipalActivity.class);
                                startActivity(main);
                                finish();
                            } else {
                                AlertDialog.Builder builder=new AlertDialog.Builder(JeterActivity.this);

                                builder.setMessage(R.string.confirmation_premier_message);

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent main=new Intent(JeterActivity.this,MenuPrincipalActivity.class);
                                        startActivity(main);
                                        finish();
                                    }
                                });
                                builder.show();
                            }
							
						} catch (Exception e) {
							
						}
					}
				});
			}
		}else if(ws.getClass()==PublierCommentaireWS.class){
			
			// Each completed comment sends the next piece until resteMessage is empty; only then
			// does the screen close.
			if (resteMessage.length() > 0){
				
				envoyerCommentaire(idMessageCree, resteMessage, withStatus,lePseudo);
				
			}else{
							
				// Unlike the message branch, this end always shows a toast and returns to the
				// menu, with no first-message confirmation.
				runOnUiThread(new Runnable(){	
					@Override
					public void run(){
	
	                    PreferencesFactory.sharedInstance().setDateDernierMessageUtile();
	
	                    try {
							
	                        pgd.dismiss();
							
							BALMMessage.messageEnCours = "";
							
							message.setText("");
							
							choixCat.setText("Categ");
							mCategorie = null;
							
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.bouteille_jetee_a_la_mer), Toast.LENGTH_LONG).show();
							
							startActivity(new Intent(JeterActivity.this, MenuPrincipalActivity.class));
							finish();
						} catch (Exception e) {
							
						}
					}
				});
					

				
			}
			
		}
		
		
	}

	@Override
	public void onWSFailed(BaseWS ws) {
		// ERREUR ENVOI
		
		if (ws.getClass()==RegisterPseudoWS.class){
			// A failed RegisterPseudoWS restores the go button and asks the user to check the
			// connection.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					go.setVisibility(View.VISIBLE);
					try {
						pgd.dismiss();
					} catch (Exception e) {
					}
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();		
					
				}});
			
		}
		
		// The error toast is skipped when BaseWS.cancelAllCalls is set. A piece of a long message
		// sent as a comment fails the same way.
		if (ws.getClass()==PublierMessageWS.class || ws.getClass()==PublierCommentaireWS.class){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					go.setVisibility(View.VISIBLE);
					try {
						pgd.dismiss();
					} catch (Exception e) {
					}
                    if (!BaseWS.cancelAllCalls){
					    Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi), Toast.LENGTH_LONG).show();
                    }
					
					
				}});
					
		}
		
	}



	@Override
	public void onWSError(BaseWS ws, Exception e) {

		// An error from PublierMessageWS is always reported as the pseudo being already reserved,
		// whatever the exception.
		if (ws.getClass()==PublierMessageWS.class){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {

					go.setVisibility(View.VISIBLE);
					try {
						pgd.dismiss();
					} catch (Exception e) {
					}


					AlertDialog.Builder builder=new AlertDialog.Builder(JeterActivity.this);

					builder.setMessage(R.string.ce_pseudo_est_deja_reserve);

					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();


				}});

		}
		// Errors on comment pieces are handled like failures: go reappears, the dialog closes, and
		// the error toast shows unless calls were cancelled.
		if (ws.getClass()==PublierCommentaireWS.class) onWSFailed(ws);



	}
	
	
	
	

}
