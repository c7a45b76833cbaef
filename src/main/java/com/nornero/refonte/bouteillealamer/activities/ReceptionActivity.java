/*
 * Shows received messages one at a time, taking them from the shared Messages buffer and moving
 * forward or back on button taps or horizontal swipes. When the buffer has no next or previous
 * message, a RecevoirMessagesWs call runs in a background task with the progress view shown.
 * onWSCompleted then calls nextMessage again to display what arrived, and the failure and error
 * callbacks hide the progress view and show an error dialog. Each message reached has its id
 * recorded in preferences, and messages from blocked senders are skipped by recursing in the same
 * direction. updateAffichageMessage renders a photo through Glide or text with an optional web
 * preview, plus the group or category, counters and date.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.TouchImageView;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.LikeMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.RecevoirMessagesWs;

import java.lang.reflect.Field;

public class ReceptionActivity extends ActivityBase
{
    /**
     * Message on screen, replaced by onResume, nextMessage and onGoToPrevious; it is null after
     * the buffer runs out, which is why onComment checks it and why rendering is only triggered
     * for a non-null value.
     */
    BALMMessage mMessageCourant;

    ScrollView mScrollText;
    ImageView mImageMessage;
    WebView mWebMessage;

    TextView mInfoGroupe;
	TextView mInfoCategorie;
	TextView mInfoDate;
	TextView intituleDefi;
	
    TextView mNbComms;
    TextView mNbLikes;
    LinearLayout layout;
    /**
     * Progress indicator shown while a RecevoirMessagesWs fetch is running and hidden again by
     * every completion, failure and error path as well as by each render.
     */
    TextView pgd;
    ImageView rlike;

    private boolean isNextBottleInterstitial = false;

    TextView mTextMessage;

    ImageView btnZoom = null;

    private int niveauActivite = 20;

    Button btnPrevious = null;
    TouchImageView tv = null;

    /**
     * Count of forward moves, incremented inside a runOnUiThread post so the increment happens on
     * the main thread.
     */
    private int nbBouteillesPassees = 0;

    /**
     * Opens a title-less dialog holding a zoomable copy of the current message image, loaded by
     * Glide with the shared application options; it reads mMessageCourant, so it needs a message
     * to be on screen.
     */
    void zoomImageMessage() {
        final Dialog maBoiteDeDialog = new Dialog(this);
        maBoiteDeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater inflater = getLayoutInflater();
        // attachToRoot is false, so receptionLayout only supplies layout parameters and the dialog
        // becomes the real parent through setContentView.
        View dialoglayout = inflater.inflate(R.layout.image_layout,
                       (LinearLayout) findViewById(R.id.receptionLayout),
                       false);
        // Kept in a field so the save button listener below can reach the same image view.
        tv = (TouchImageView) dialoglayout.findViewById(R.id.your_image);

        Button boutonSaveToFile = (Button) dialoglayout.findViewById(R.id.buttonSaveToFile);
        boutonSaveToFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean r = tv.saveToFile();
                if (r) {
                    Toast.makeText(ReceptionActivity.this, R.string.fichier_sauve, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReceptionActivity.this, R.string.fichier_non_sauve, Toast.LENGTH_LONG).show();
                }
            }
        });

        Glide.with(this).load(mMessageCourant.getImagePath()).apply(BouteilleApplication.optionsGlide).into(tv);
        maBoiteDeDialog.setContentView(dialoglayout);
        maBoiteDeDialog.show();
    }

    /**
     * Cancelable dialog: dismissing it leaves the user here, while OK opens ConnexionActivity and
     * finishes this screen.
     */
    private void showAlertConnexion() {
        Log.d("menuactivity", "show alert");

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.besoin_connexion);
        dlg.setCancelable(true);
        dlg.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(ReceptionActivity.this, ConnexionActivity.class);
                startActivity(i);
                finish();
            }
        });
        dlg.show();

    }

    /**
     * Binds the views and wires left swipe to the next message and right swipe to the comment
     * screen, on both the text and the image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("reception activity", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception);


        mImageMessage = (ImageView)findViewById(R.id.receptionMessageImage);
        mTextMessage = (TextView)findViewById(R.id.receptionMessagetext);
        mWebMessage = (WebView)findViewById(R.id.webview_reception);
        // The custom client plus JavaScript let a link preview load inside mWebMessage when
        // updateAffichageMessage finds a message that starts with a URL.
        mWebMessage.setWebViewClient(new HelloWebViewClient());
        mWebMessage.getSettings().setJavaScriptEnabled(true);
        
        mScrollText = (ScrollView)findViewById(R.id.scrollMessagetext);
        layout = (LinearLayout)findViewById(R.id.receptionLayout);

        mNbComms = (TextView)findViewById(R.id.nbrcomms);

        this.btnPrevious = (Button) findViewById(R.id.btnPrevious);

        this.rlike = (ImageView) findViewById(R.id.rlike);
        this.mNbLikes = (TextView)findViewById(R.id.nblikes);

	    mInfoDate = (TextView)findViewById(R.id.texteDateMessage);
	    intituleDefi = (TextView)findViewById(R.id.receptionMessageDefiText);
	    pgd = (TextView)findViewById(R.id.pgd);
        this.niveauActivite = PreferencesFactory.sharedInstance().getNiveauActivite();

		
        mTextMessage.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeLeft() {
                Log.d("receptionws", "appel next message depuis swipe");
                ReceptionActivity.this.nextMessage();
            }

            public void onSwipeRight() {
                ReceptionActivity.this.onComment(null);
            }
        });

        mImageMessage.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeLeft() {
                Log.d("receptionws", "appel next message depuis swipe");
                ReceptionActivity.this.nextMessage();
            }

            public void onSwipeRight() {
                ReceptionActivity.this.onComment(null);
            }
            public void onClick() {
            }

        });


        mInfoCategorie = (TextView)findViewById(R.id.textReceptionCategorie);
    }

    /**
     * Back goes explicitly to the main menu and finishes this screen instead of returning to
     * whatever is underneath in the task.
     */
    public void onBackPressed() {
        Intent i = new Intent(this, MenuPrincipalActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Runs on every return to this screen, so each resume advances by one message, or starts a
     * fetch if the buffer has nothing left.
     */
    @Override
    protected void onResume() {
        super.onResume();

        pgd.setVisibility(View.GONE);

        // charge le message courant puis affiche le suivant

        Log.d("receptionws", "appel next message depuis create");
        mMessageCourant = Messages.getInstance().currentMessage();

	            nextMessage();

    }

    /**
     * Shows a title-less dialog with the left-swipe and right-swipe tips separated by a blank
     * line.
     */
    public void swipeHelp( View v ) {
        Log.d("receptionws", "appel next message depuis onGotoNext");


                final Dialog maBoiteDeDialog = new Dialog(this);
                maBoiteDeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = getLayoutInflater();
                View dialoglayout = inflater.inflate(R.layout.info_layout,
                        layout, false);
                TextView  tv = (TextView) dialoglayout.findViewById(R.id.your_info);

                tv.setText(getResources().getString(R.string.swipetipgauche)+"\n\n"+getResources().getString(R.string.swipetipdroite));

        maBoiteDeDialog.setContentView(dialoglayout);
                maBoiteDeDialog.show();


    }

    public void onRLike( View v) {
        likeMessage();
    }

    public void onZoomBouteille( View v) {
        zoomImageMessage();
    }

    /**
     * Hides the like icon and count before the account check, so the control disappears for this
     * message even without an account; next and previous navigation make them visible again. With
     * an account, LikeMessageWS runs on a background thread with the current message id, and the
     * confirmation toast is shown once the call returns.
     */
    private void likeMessage() {
        rlike.setVisibility( View.GONE);
        mNbLikes.setVisibility(View.GONE);

        if (!Account.getInstance().hasAccount()) {
            return;
        }

        new AsyncTask<Integer, Integer, Integer>()
        {

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Integer doInBackground(Integer... params)
            {
                LikeMessageWS w = new LikeMessageWS(ReceptionActivity.this, mMessageCourant.id);
                w.call();
                return null;
            };

            protected void onPostExecute(Integer result) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.cest_note),
                        Toast.LENGTH_LONG).show();
            };
        }.execute((Integer) null);


    }

    public void onGoToNext(View v) {
        Log.d("receptionws", "appel next message depuis onGotoNext");

        nextMessage();
    }

    /**
     * Mirror of nextMessage in the other direction: restores the like controls and takes
     * previousMessage from the buffer. When that returns null a fetch starts, and its completion
     * calls nextMessage, not this method.
     */
    public void onGoToPrevious(View v) {
        Log.d("receptionws", "appel next message depuis onGotoNext");
        rlike.setVisibility( View.VISIBLE);
        mNbLikes.setVisibility(View.VISIBLE);

        mMessageCourant = Messages.getInstance().previousMessage();
        if (mMessageCourant == null) {
            // The network call must leave the main thread, so it runs in doInBackground while the
            // progress view is switched on through runOnUiThread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    RecevoirMessagesWs ws = new RecevoirMessagesWs(ReceptionActivity.this);
                    ReceptionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pgd.setVisibility( View.VISIBLE);
                            Log.d("menuactivity", "lancement reception message");
                        }
                    });
                    ws.call();
                    return null;
                }
            }.execute();
        } else {
            // The view is recorded before the blocked check, so skipped messages are recorded too;
            // recursion ends at the first message from an unblocked sender or at null.
            PreferencesFactory.sharedInstance().setVueMessageReception(mMessageCourant.id);
            if (PreferencesFactory.sharedInstance().isBlocked(mMessageCourant.idSender)) {
                // expediteur bloque : on passe au message precedent
                onGoToPrevious(v);
            } else {
                updateAffichageMessage();
            }
        }
    }

    /**
     * Entry point for buttons, left swipes, onResume and onWSCompleted; it reveals the previous
     * button, counts the move and pulls the next message from the buffer.
     */
    public void nextMessage() {

        btnPrevious.setVisibility(View.VISIBLE);

        ReceptionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nbBouteillesPassees += 1;
            }
        });
        rlike.setVisibility( View.VISIBLE);
        mNbLikes.setVisibility(View.VISIBLE);

        // Null means the buffer has no further message, so received messages are fetched and
        // onWSCompleted calls this method again.
        mMessageCourant = Messages.getInstance().nextMessage();
        if (mMessageCourant == null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    RecevoirMessagesWs ws = new RecevoirMessagesWs(ReceptionActivity.this);
                    ReceptionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pgd.setVisibility( View.VISIBLE);
                            Log.d("menuactivity", "lancement reception message");
                        }
                    });
                    ws.call();
                    return null;
                }
            }.execute();
        } else {
            PreferencesFactory.sharedInstance().setVueMessageReception(mMessageCourant.id);
            // A blocked sender makes the method call itself to take the following message,
            // stopping at the first unblocked sender or at an empty buffer.
            if (PreferencesFactory.sharedInstance().isBlocked(mMessageCourant.idSender)) {
                // expediteur bloque : on passe au message suivant
                nextMessage();
            } else {
                updateAffichageMessage();
            }
        }
    }

    /**
     * All rendering is posted to the UI thread and reads mMessageCourant when the post runs. Both
     * content panels are hidden and the old bitmap cleared first, so the previous message never
     * shows under the new one.
     */
    public void updateAffichageMessage() {

        this.runOnUiThread(new Runnable() {
            public void run() {
                pgd.setVisibility( View.GONE);

                if (mScrollText.getVisibility() == View.VISIBLE) {
                    mScrollText.setVisibility(View.GONE);
                }
                if (mImageMessage.getVisibility() == View.VISIBLE) {
                    mImageMessage.setVisibility( View.GONE);
                }
                mImageMessage.setImageBitmap(null);
                System.gc();

                if (mMessageCourant.isPhoto()) {
                    // Messages in the daily challenge category also show the challenge statement
                    // above the content, for photos and text alike.
                    if (mMessageCourant.catId.equals(DefiDuJour.categorieDefi) ) {
                        intituleDefi.setVisibility(View.VISIBLE);
                        intituleDefi.setText(DefiDuJour.getInstance().getEnonce());
                    } else {
                        intituleDefi.setVisibility(View.GONE);
                    }

                    try {
                        // Loaded with the application context; a thrown exception is only logged
                        // and leaves the image view hidden.
                        Glide.with(BouteilleApplication.getContext() ).load(mMessageCourant.getImagePath()).apply(BouteilleApplication.optionsGlide).into(mImageMessage);
                        mImageMessage.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.d("ReceptionActivity", "ImageCharger exception:"+e.getMessage());
                    }
                } else {

                    // The raccourcit results are written back onto the message object itself, not
                    // only onto the display.
                    mMessageCourant.pseudo = raccourcit(50, mMessageCourant.pseudo);
                    mMessageCourant.statutSender = raccourcit(50, mMessageCourant.statutSender);
                    mMessageCourant.groupeNom = raccourcit(50, mMessageCourant.groupeNom);

                    if ( mMessageCourant.catId.equals(DefiDuJour.categorieDefi) ) {
                        intituleDefi.setVisibility(View.VISIBLE);
                        intituleDefi.setText(DefiDuJour.getInstance().getEnonce());
                    } else {
                        intituleDefi.setVisibility(View.GONE);
                    }


                    String fm;
                    String source = mMessageCourant.content;
                    String text = BALMMessage.html2text(source).trim();
                    if (text.startsWith("http") && PreferencesFactory.sharedInstance().isPreviewWebEnabled()) {
                        int pos = text.indexOf(" ");
                        if (pos > 0) {
                            fm = text.substring(pos);
                            text = text.substring(0, pos);
                        } else {
                            fm = "";
                        }

                        mWebMessage.loadUrl(text);

                        fm += "...<br/>";
                        mWebMessage.setVisibility(View.VISIBLE);
                    } else {
                        mWebMessage.setVisibility(View.GONE);
                        // Without a preview the raw content, markup included, is wrapped in a
                        // black font tag and parsed by Html.fromHtml below.
                        fm = "<";
                        fm += "font color=#000000>" + mMessageCourant.content + "</font><br/>";
                    }
                    mTextMessage.setText(Html.fromHtml(fm));
                    mTextMessage.setAutoLinkMask(Linkify.ALL);


                    mScrollText.setVisibility(View.VISIBLE);
                }

                // A group id that is non-null, non-empty and not "-1" marks a group message,
                // labelled by replacing the "groupename" placeholder in the string resource with
                // the group name.
                if (mMessageCourant.groupeId != null && !mMessageCourant.groupeId.isEmpty() && !mMessageCourant.groupeId.equals("-1")) {
                    mInfoCategorie.setText(getResources().getString(R.string.groupedeuxpoints).replace("groupename", capitalizeFirstLetter(mMessageCourant.groupeNom)));
                } else {
                    mInfoCategorie.setText(capitalizeFirstLetter(mMessageCourant.cat));
                    // fond propre a la categorie, recherche par nom de ressource
                    try {
                        Field f;
                        // The background drawable is looked up by name through reflection, for
                        // example catId "3" gives R.drawable.fond3; if no such field exists the
                        // exception is logged and the previous background stays.
                        f = R.drawable.class.getField("fond" + mMessageCourant.catId);
                        int id = f.getInt(null);
                        layout.setBackgroundResource(id);
                    } catch (Exception e) {
                        Log.d("ReceptionActivity", "fond pour categorie " + mMessageCourant.cat);
                    }
                }

                mNbLikes.setText("" + mMessageCourant.nbLikes);
                mNbComms.setText("" + mMessageCourant.nbComms);

                // dateorg is read by fixed positions, 0-4 year, 5-7 month, 8-10 day, so it must
                // hold at least ten characters in a YYYY-MM-DD shape, otherwise substring throws.
                String anneeMess = mMessageCourant.dateorg.substring(0, 4);
                String moisMess = mMessageCourant.dateorg.substring(5, 7);
                String jourMess = mMessageCourant.dateorg.substring(8, 10);
                String blocMessageDate = "";
                // Sender name in bold and sender status go only on text messages; photos show just
                // the posting date.
                if (!mMessageCourant.isPhoto()) {
                    blocMessageDate += "<b>" + mMessageCourant.pseudo + "</b><br/>" + mMessageCourant.statutSender + "<br/>";
                }
                blocMessageDate += getResources().getString(R.string.poste_le) + " ";
                // French shows day/month/year, every other language year/month/day.
                if (PreferencesFactory.sharedInstance().getLanguage().equals("fr")) {
                    blocMessageDate += jourMess + "/" + moisMess + "/" + anneeMess;
                } else {
                    blocMessageDate += anneeMess + "/" + moisMess + "/" + jourMess;
                }
                mInfoDate.setText(Html.fromHtml(blocMessageDate));

            }
        });


    }

	/**
	 * Records "reception" as the screen before reading, then hands the current message to
	 * LireActivity through the static Messages.currentMessageBuffer and finishes this screen; with
	 * no message it records the origin but opens nothing.
	 */
	public void onComment(View v) {
		
		Messages.getInstance().ecranAvantLireMessage= "reception";
		if (mMessageCourant == null) {
            return;
		}
		Messages.currentMessageBuffer = mMessageCourant; 
		
		Intent i = new Intent(this, LireActivity.class);
        startActivity(i);
        finish();
	}
	
	
	
    /* 
     * Fin d'appel du service web de reception d'un message.
     */
	public void onWSCompleted(BaseWS ws) {
		// Only RecevoirMessagesWs results are handled here. After hiding the progress view,
		// nextMessage takes the freshly fetched message, and would start another fetch if the
		// buffer is still empty.
		super.onWSCompleted(ws);
		if (ws.getClass() == RecevoirMessagesWs.class) {
			
            Log.d("receptionws", "appel next message depuis fin appel WS reception");
            
			ReceptionActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	try {
                		// Any exception from hiding the view is ignored.
                		pgd.setVisibility( View.GONE);
                	} catch (Exception e) {
                		
                	}
                }
            });

			nextMessage();
		}
	}
	
	/**
	 * Clears the stored view counts for received messages and shows a generic error dialog;
	 * exceptions while building or showing the dialog are ignored.
	 */
	public void onWSFailed(BaseWS ws) {
		super.onWSFailed(ws);
		if (ws.getClass() == RecevoirMessagesWs.class) {
			
            Log.d("receptionws", "appel next message depuis fin appel WS reception");
            PreferencesFactory.sharedInstance().purgeNbVuesMessageReception();
            ReceptionActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {

                    //affiche un popup d'erreur
                    try {
                        pgd.setVisibility( View.GONE);
                        AlertDialog.Builder dlg = new AlertDialog.Builder(ReceptionActivity.this);
                        dlg.setMessage(R.string.une_erreur_est_survenue);
                        dlg.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                        });
                        dlg.show();
                    } catch (Exception e) {

                    }
                }
            });
		}
	}


    /**
     * Same handling as onWSFailed, but without the try block around the dialog.
     */
    public void onWSError(BaseWS ws, Exception e) {
        super.onWSError(ws, e);
        if (ws.getClass() == RecevoirMessagesWs.class) {

            PreferencesFactory.sharedInstance().purgeNbVuesMessageReception();

            ReceptionActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    pgd.setVisibility( View.GONE);
                    AlertDialog.Builder dlg = new AlertDialog.Builder(ReceptionActivity.this);
                    dlg.setMessage(R.string.une_erreur_est_survenue);
                    dlg.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.show();
                }
            });


        }
    }


}
