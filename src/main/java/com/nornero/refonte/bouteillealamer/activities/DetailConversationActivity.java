/*
 * Shows one private-message conversation and lets the user reply with text or a photo, export it
 * by mail, filter the other account or delete it. onCreate reads conversationId and destinataireId
 * from the intent and, for an active user, rebuilds the shared Conversations entry from the local
 * MessagesPrivesDAO store before filling the adapter. While the screen is visible, onResume starts
 * a loop that requests GetConversationWS in the background and reposts itself every 2 seconds
 * until onStop removes it. Web-service requests are made from AsyncTask background work, and their
 * results come back through onWSCompleted, onWSFailed and onWSError, which post UI changes with
 * runOnUiThread. The text send shares leMessage, lePseudo, withStatus, texteToSend and leReste
 * between the click handler, the background send and the completion callback.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Conversation;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.TouchImageView;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeMessagesPrivesAdapter;
import com.nornero.refonte.bouteillealamer.sqllite.MessagesPrivesDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.EnvoiMessagePriveWS;
import com.nornero.refonte.bouteillealamer.webseervices.ExporterConversationMailWS;
import com.nornero.refonte.bouteillealamer.webseervices.FiltrerCompteWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetConversationWS;
import com.nornero.refonte.bouteillealamer.webseervices.SupprimerConversationWS;

import java.util.ArrayList;
import java.util.List;

public class DetailConversationActivity extends ActivityBase  {

	RecyclerView bouteilles = null;
	
	/**
	 * Empty while no conversation exists yet: loading and polling skip their request, and
	 * onWSCompleted replaces it with the id the server returns for the first reply.
	 */
	private String conversationId ="";
	public ListeMessagesPrivesAdapter adapter = null;
	private Conversation conv = null;
	
	/**
	 * Created in onCreate on the UI thread, so m_refresh runs there.
	 */
	Handler mHandler;
	/**
	 * Cleared by onBackPressed and set again in onResume; while false, loadLastMPConv returns
	 * without rescheduling, which ends the polling loop.
	 */
	Boolean timerWork = true;
	
	EditText message;
	EditText pseudo;
	CheckBox checkboxStatut;
	Button go;
	ProgressDialog pgd = null;
	
	/**
	 * Snapshots of the form taken in onPreExecute on the UI thread; the background send and
	 * onWSCompleted read them, including for later parts of a split message.
	 */
	String leMessage ="";
	String lePseudo = "";
	Boolean withStatus = true;
	
	/**
	 * Id of the other party; while empty, text and photo replies are refused with a wait toast.
	 */
	String destinataireId ="";
	
	/**
	 * texteToSend is the part sent by the latest call; leReste is what still has to go after it,
	 * empty once the last part is sent.
	 */
	String texteToSend="";
	String leReste ="";
	
	public TouchImageView tv = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_detail_conversation);
		
		message = (EditText)findViewById(R.id.MPAJeter);
		pseudo = (EditText)findViewById(R.id.pseudoJeterMP);
		
		// Prefilled with the pseudo that onWSCompleted saves after a successful send.
		pseudo.setText(PreferencesFactory.sharedInstance().getLastPseudoUsed());
		checkboxStatut = (CheckBox)findViewById(R.id.statutMp);
		
		bouteilles = findViewById(R.id.detailConversationLayout);
		
		// Starts empty; chargeConversation fills it from the shared conversation.
		adapter = new ListeMessagesPrivesAdapter(new ArrayList<MessagePrive>(), this);
		bouteilles.setAdapter(adapter);
		bouteilles.setLayoutManager(new LinearLayoutManager(this));
		
		mHandler = new Handler();
		
		Bundle extras = getIntent().getExtras();
		// Either id may come in empty; destinataireId is then taken from the conversation's first
		// message.
		conversationId = extras.getString("conversationId","");
		destinataireId = extras.getString("destinataireId", "");
		// Only an active user loads the stored history at creation.
		if (PreferencesFactory.sharedInstance().isUserActif())
		    chargeConversation();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// onStop removed the pending m_refresh, so re-arming the flag and calling loadLastMPConv
		// starts exactly one new loop; with no conversation id yet, onWSCompleted starts it once
		// the server gives one.
		timerWork = true;
		
		if (!conversationId.equalsIgnoreCase(""))
			loadLastMPConv();
			
	}
	
	/**
	 * Splits long text into parts. For 1500 characters, the first 1000 go now and leReste becomes
	 * "(...) " plus the text from index 1000 on. The pseudo suffix " [pseudo]" is only added to a
	 * part short enough to go whole. Runs off the UI thread.
	 */
	public void sendMessagePriveBg(String txt, String pseudo)
	{
		texteToSend="";
		leReste="";
		// The test uses the trimmed length, but the split cuts the raw text: exactly 1000
		// characters goes whole with the pseudo suffix, 1001 is split.
		if (txt.trim().length() >1000)
		{
			texteToSend = txt.substring(0, 1000);
			leReste = "(...) " + txt.substring(1000);
		}
		else
		{
			texteToSend = txt + " [" + pseudo.trim() + "]";
			leReste ="";
		}
	
		// withStatus and the current conversationId go with each part; after the first part's
		// response conversationId holds the server's id, so later parts join the same
		// conversation.
		new EnvoiMessagePriveWS(this, destinataireId,texteToSend,conversationId,withStatus, pseudo).call();
	}
	
	private void chargeConversation()
	{
		if (conversationId.equalsIgnoreCase(""))
			return;
		
		// The shared in-memory copy is cleared before the loop below refills it, so it is rebuilt
		// from the local database alone and also marked read with its notification removed.
		Conversations.getInstance().removeNotifRam(conversationId);
		Conversations.getInstance().clearConversation(conversationId);
		Conversations.getInstance().setRead(conversationId);
		
		List<MessagePrive> messages = MessagesPrivesDAO.getMessagesPrivesPourConversation(conversationId);
		for (MessagePrive msg : messages)
		{
			Conversations.getInstance().addNewMP(msg,false);
		}
		
		conv = Conversations.getInstance().getConversation(conversationId);
		if (conv != null)
		{
			MessagePrive premierMsg = conv.getFirstMessage();
			if (premierMsg != null)
			{
				// Set only when the intent gave none: if the first message was addressed to our
				// account, the other party is its sender, otherwise its receiver; e.g. a first
				// message we sent gives its mIdReceiver.
				if (destinataireId == null || destinataireId.equals(""))
				{
					destinataireId=premierMsg.mCompteDest.equals(Account.getInstance().getAccount())?
						premierMsg.mIdSender:premierMsg.mIdReceiver;
				}
			}
			
			adapter.peuplerListeFromMessages(conv.getMessages());
		}
	}
	
	
	private void loadLastMPConv()
	{	
		// Returning here without posting m_refresh is how the loop stops.
		if (!timerWork)
				return;
		
		// With an empty id no request goes out, but the method below still reposts itself, so the
		// loop keeps running until an id arrives.
		if (conversationId != null && !conversationId.equals(""))
		{
			new AsyncTask<Void, Void, Void>(){
				@Override
		        protected Void doInBackground(Void... voids) {
					new GetConversationWS(DetailConversationActivity.this,conversationId).call();
					return null;
		        }
			}.execute();
		}
		
		// Poll the conversation every 2 seconds
		mHandler.postDelayed(m_refresh, 2000);
	}
	
	/**
	 * One shared instance, so onStop can remove it with removeCallbacks and onWSCompleted can run
	 * it directly to start polling.
	 */
	private final Runnable m_refresh = new Runnable()
	{
	    public void run()
	    {
	    	loadLastMPConv(); 
	    }
	};
	
	
	@Override
	public void onBackPressed() {
		
		// Clearing the flag stops a run already queued from scheduling another; the main menu is
		// then opened and this screen finished instead of going back.
		timerWork = false;
		
		Intent intent = new Intent(this, MenuPrincipalActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void buttonReponsePhotoMP(View v)
	{
	    // Same check as the text send: no recipient id yet, no photo screen.
	    if (destinataireId == null || destinataireId.equals(""))
        {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.attendre_chargement_conv), Toast.LENGTH_LONG).show();
            return;
        }
	    	
		// Both ids are passed so the photo is sent to the same recipient and conversation.
		Intent i = new Intent(this, EnvoiMpPhotoActivity.class);
		i.putExtra("destinataireId", destinataireId);
		i.putExtra("conversationId", conversationId);
		startActivity(i);
	}
	
	public void onClickExportMP(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.warning_conversation_exportee));
		builder.setIcon(R.drawable.email);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			    // The export request runs off the UI thread; its failures are reported by
			    // onWSFailed and onWSError.
			    new AsyncTask<Void, Void, Void>(){
	                @Override
	                protected Void doInBackground(Void... voids) {
	                    new ExporterConversationMailWS(DetailConversationActivity.this,conversationId).call();
	                    return null;
	                }
	            }.execute();
				
				// Shown as soon as the request starts, without waiting for its outcome.
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.conversation_exportee)	, Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onClickEnvoyerTexte(View v)
	{
		if (destinataireId==null || destinataireId.equals(""))
		{
		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.attendre_chargement_conv), Toast.LENGTH_LONG).show();
		    return;
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's visibility rather than only hiding it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		// The pseudo needs at least 2 characters after trimming; a message of only whitespace is
		// refused below.
		if (pseudo.getText().toString().trim().length()<2)
		{
		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.veuillez_saisir_pseudo), Toast.LENGTH_LONG).show();
		    return;
		}
		
		if (message.getText().toString().trim().length()==0)
		{
		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.votre_message_doit_comporter_plus_de) + " " + 0 + " " + getResources().getString(R.string.caracteres), Toast.LENGTH_LONG).show();
		    return;
		}		

		
		new AsyncTask<Integer, Integer, Integer>(){
					
			@Override
			protected void onPreExecute() {
			    // onPreExecute runs on the UI thread, so the views are read here and
			    // doInBackground works only on these copies.
			    leMessage = message.getText().toString();
	            lePseudo = pseudo.getText().toString();
	            withStatus = checkboxStatut.isChecked();
			}

			@Override
			protected Integer doInBackground(Integer... i) {
				sendMessagePriveBg(leMessage,lePseudo);
				return 1;
			}
		}.execute((Integer)null);
	}
	
	@Override
	public void onWSCompleted(final BaseWS ws)
	{
		Log.d("menuactivity", "onWsCompleted " + ws.getClass().toString());
		// instanceof also matches subclasses, while the branches below compare the exact class.
		if (ws instanceof SupprimerConversationWS)
		{
			runOnUiThread(new Runnable() {
		           public void run() {
		        	   Toast.makeText(DetailConversationActivity.this, R.string.conversation_supprimee, Toast.LENGTH_LONG).show();
		           }
		    });
		}
		else if (ws.getClass() == EnvoiMessagePriveWS.class)
		{
		    EnvoiMessagePriveWS ws2 = (EnvoiMessagePriveWS)ws;
		    // "KO2" means the sender is filtered: the text and the shared draft are cleared and
		    // the method returns before adopting an id, sending further parts or saving the
		    // pseudo.
		    if (ws2.codeRetour.equals("KO2"))
		    {
		        runOnUiThread(new Runnable() {
                     public void run() {
                         try
                         {
                             message.setText("");
                             Conversations.getInstance().messageEnCours = "";
                         
                             Toast.makeText(getApplicationContext(),getResources().getString(R.string.vousetesfiltre), Toast.LENGTH_LONG).show();
                         }
                         catch (Exception e) {}
                     }
		        });
		        return;
		    }
		    
		    // Adopts the server's conversation id so that later parts, polling and export target
		    // the conversation just created; a new conversation starts its polling here.
		    String avant = conversationId;
		    conversationId = ws2.getNewConversationId();
		    if (avant.equals("")) runOnUiThread(m_refresh);
		    
		    // Each part's response sends the next part, so a long message goes out as a chain;
		    // e.g. 2500 characters: 1000 sent, then "(...) " plus 1500 (1506) gives 1000 sent,
		    // then "(...) " plus 506 (512) goes whole with the pseudo suffix, three parts in all.
		    if (leReste!= "") // Multi part
		    {
		    	runOnUiThread(new Runnable() {
	                 public void run() {
	                     try
	                     {
	                    	 Toast.makeText(getApplicationContext(),getResources().getString(R.string.mpmultipart), Toast.LENGTH_LONG).show();
	                     }
	                     catch (Exception e) {}
	                 }
	        	});
		    	sendMessagePriveBg(leReste, lePseudo);
		    }
		    
		    
		    // Runs after every successful part, so the pseudo is saved and the box cleared with a
		    // sent toast each time.
		    PreferencesFactory.sharedInstance().setLastPseudoUsed(lePseudo);
		    
		    runOnUiThread(new Runnable() {
                 public void run() {
                     try
                     {
                         message.setText("");
                         Conversations.getInstance().messageEnCours = "";
                     
                         Toast.makeText(getApplicationContext(),getResources().getString(R.string.message_prive_envoye), Toast.LENGTH_LONG).show();
                     }
                     catch (Exception e) {}
                 }
            });
		}
		else if (ws.getClass() == GetConversationWS.class)
		{
		    
		    // Unlike chargeConversation, each poll result recomputes destinataireId from the first
		    // message, even over a value given by the intent.
		    conv = Conversations.getInstance().getConversation(conversationId);
	        if (conv != null)
	        {
	            MessagePrive premierMsg = conv.getFirstMessage();
	            if (premierMsg != null)
	            {
	                destinataireId=premierMsg.mCompteDest.equals(Account.getInstance().getAccount())?
	                        premierMsg.mIdSender:premierMsg.mIdReceiver;
	            }
	        }
		}
	}
	
	@Override
    public void onWSFailed(BaseWS ws)
    {
	    Log.d("DetailConversation", "onWsFailed " + ws.getClass().toString());
	    // Only these three request types get a toast on failure; others fail silently here.
	    if  (ws.getClass() == GetConversationWS.class)
        {
            runOnUiThread(new Runnable() {
                 public void run() {
                     try
                     {
                    	 Toast.makeText(getApplicationContext(),getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
                     }
                     catch (Exception e) {}
                 }
            });
        }
	    else if (ws.getClass() == ExporterConversationMailWS.class)
	    {
	    	runOnUiThread(new Runnable() {
                 public void run() {
                     try
                     {
                    	 Toast.makeText(getApplicationContext(),getResources().getString(R.string.conversation_exportee_erreur), Toast.LENGTH_LONG).show();
                     }
                     catch (Exception e) {}
                 }
        	});
	    }
	    else if (ws.getClass() == EnvoiMessagePriveWS.class)
        {
            // A failed send leaves the typed text in the box and any remaining parts unsent.
            runOnUiThread(new Runnable() {
		           public void run() {
		               try
		               {
            			   if (pgd != null && pgd.isShowing())
            				   pgd.dismiss();
            			   
		            	   Toast.makeText(getApplicationContext(),getResources().getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
		               }
		               catch (Exception e) {}
		           }
		    });
        }
    }
	
	@Override
	public void onWSError(final BaseWS ws, Exception e)
	{
		Log.d("menuactivity", "onWsError " + ws.getClass().toString());
		
		if (ws.getClass() == GetConversationWS.class)
		{
			runOnUiThread(new Runnable() {
		           public void run() {
		               try
		               {
		            	   Toast.makeText(getApplicationContext(),getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
		               }
		               catch (Exception e) {}
		           }
		    });
		}
		else if (ws.getClass() == EnvoiMessagePriveWS.class)
        {
            runOnUiThread(new Runnable() {
		           public void run() {
		               try
		               {
            			   if (pgd != null && pgd.isShowing())
            				   pgd.dismiss();
		               }
		               catch (Exception e) {}
		
		               // A send error is reported as an already reserved pseudo, except while
		               // BaseWS.cancelAllCalls is set.
		               if (!BaseWS.cancelAllCalls)
		               {
                           Toast.makeText(getApplicationContext(),getResources().getString(R.string.ce_pseudo_est_deja_reserve), Toast.LENGTH_LONG).show();
		               }
		           }
		    });
        }
        else if (ws.getClass() == ExporterConversationMailWS.class)
        {
            runOnUiThread(new Runnable() {
                 public void run() {
                     try
                     {
                    	 Toast.makeText(getApplicationContext(),getResources().getString(R.string.conversation_exportee_erreur), Toast.LENGTH_LONG).show();
                     }
                     catch (Exception e) {}
                 }
            });
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds no items, so no options menu entries appear.
		return true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		try
		{
			// Stops polling while the screen is not visible; onResume restarts it.
			mHandler.removeCallbacks(m_refresh);
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	private void filtrerUser(String destinataireId)
	{
		// Filtering needs our account id, so without an account nothing is sent.
		if (!Account.getInstance().hasAccount())
			return;
		
		new AsyncTask<Integer, Integer, Integer>(){
					
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Integer doInBackground(Integer... i) {
				new FiltrerCompteWS(DetailConversationActivity.this, Account.getInstance().getAccount(), destinataireId,"").call();
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Runs on the UI thread once call() has returned in the background.
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.filtre_ok), Toast.LENGTH_LONG).show();
			}
		}.execute((Integer)null);
	}
	
	public void onClickScrollMP(View v)
	{
		// Skips an empty list, where the last position would be -1.
		if (adapter.getItemCount() > 0)
			bouteilles.smoothScrollToPosition(adapter.getItemCount() - 1);
	}
	
	/**
	 * Uses its own local copy of the conversation, not the conv field; none loaded yet is told as empty.
	 */
	public void onClickFiltrerMP(View v)
	{
		Conversation conv = Conversations.getInstance().getConversation(conversationId);
		MessagePrive leMessage = conv == null ? null : conv.getFirstMessage();
		if (leMessage == null)
		{
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.attendre_chargement_conv), Toast.LENGTH_LONG).show();
			return;
		}
			
		String account = Account.getInstance().getAccount();
		// Same rule as in chargeConversation: if the first message was addressed to us, its sender
		// is filtered, otherwise its receiver; final so the OK listener can use it.
		final String  destinataireId = leMessage.mCompteDest.equals(account)?
		leMessage.mIdSender:leMessage.mIdReceiver;
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.filtrer_destinataire));
		builder.setIcon(R.drawable.signaler);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				filtrerUser(destinataireId);
					dialog.dismiss();
				}
			});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onClickSupprimerMP(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Supprimer");
        builder.setMessage(getResources().getString(R.string.supprimer_cette_conv));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The deletion request runs in the background, while the local removal and
                        // the return to the main menu below happen at once without waiting for it.
                        new SupprimerConversationWS(DetailConversationActivity.this, conversationId).call();
                        return null;
                    }
                }.execute();

                Conversations.getInstance().removeConversation(conversationId);
                Intent i = new Intent(DetailConversationActivity.this, MenuPrincipalActivity.class);
                startActivity(i);
                finish();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
