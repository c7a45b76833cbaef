/*
 * Shows one group's name, description and recent messages, and lets the user subscribe,
 * unsubscribe or post a text or photo message to it. The group id comes from the shared
 * Messages.currentGroupeBuffer. Each onResume fetches the group with DetailsGroupeWS on a
 * background task. onWSCompleted then fills allMessages, sets isAbonne and reveals the header and
 * buttons on the UI thread. Subscription changes go through clickAboDesabo; when that request
 * completes, the user is sent to the main menu. Failures and errors hide pgd and show a toast, and
 * both back and posting leave this screen for another activity.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterActivity;
import com.nornero.refonte.bouteillealamer.activities.JeterPhotoActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeBouteillesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.AbonnerGroupeWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.DesabonnerGroupeWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.DetailsGroupeWS;

import java.util.ArrayList;

public class DetailGroupeActivity extends ActivityBase {

    RecyclerView bouteillesRecyclerView = null;

    public ListeBouteillesAdapter adapter = null;

    Button nobottle = null;

    TextView pgd = null;

    TextView nomGroupe = null;

    Button btnAbonnement = null;

    TextView descGroupe = null;

    TextView lblLastMessages = null;

    LinearLayout layoutBoutons = null;

    /**
     * Subscription state from the last details response. It is false until that response arrives,
     * and it picks which dialog and web service clickAboDesabo uses.
     */
    Boolean isAbonne = false;

    /**
     * Messages of the current group, cleared and refilled on each successful details response. The
     * failure path redraws the list from whatever it still holds.
     */
    ArrayList<BALMMessage> allMessages = new ArrayList<BALMMessage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_groupe);

        nomGroupe = (TextView) this.findViewById(R.id.titreGroupe);

        descGroupe = (TextView) this.findViewById(R.id.descGroupe);
        btnAbonnement = (Button) this.findViewById(R.id.btnAbonnement);
        lblLastMessages = (TextView) this.findViewById(R.id.lastmessagespublished);

        bouteillesRecyclerView = (RecyclerView) findViewById(R.id.mesBouteillesLayout);
        this.adapter = new ListeBouteillesAdapter(this);
        bouteillesRecyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        bouteillesRecyclerView.setLayoutManager(layoutManager);

        layoutBoutons = (LinearLayout) this.findViewById(R.id.panelBoutons);

        // Written on every creation, so each entry to this screen overwrites any earlier value in
        // the shared Messages singleton.
        Messages.getInstance().ecranAvantLireMessage = "detailgroupe";

        nobottle = (Button) this.findViewById(R.id.nobottle);
        pgd = (TextView) this.findViewById(R.id.pgd);

        // Without an account the login prompt is shown on top of the layout already set up. Its
        // button opens ConnexionActivity and finishes this screen.
        if(!Account.getInstance().hasAccount())
        {
            showAlertConnexion();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Made visible before each request and hidden again by each of the three web service
        // callbacks.
        pgd.setVisibility(View.VISIBLE);

        // Runs on every resume, so coming back to this screen fetches the group again.
        // Messages.currentGroupeBuffer must already be set when this runs. The activity is passed
        // to the web service, and the onWS callbacks below handle its DetailsGroupeWS result.
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                DetailsGroupeWS ws = new DetailsGroupeWS(DetailGroupeActivity.this, Messages.currentGroupeBuffer.id);
                ws.call();

                return 1;
            }

        }.execute();

    }

    /**
     * Everything follows isAbonne. True asks to unsubscribe and calls DesabonnerGroupeWS; false
     * asks to subscribe and calls AbonnerGroupeWS. Both use Messages.currentGroupeBuffer.id.
     */
    public void clickAboDesabo(View v) {
        if(isAbonne) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailGroupeActivity.this);
            builder.setMessage(getResources().getString(R.string.info_desabonnement));
            builder.setIcon(R.drawable.groupes);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The request runs off the UI thread, and the toast below is shown at once,
                    // before the server has answered.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            DesabonnerGroupeWS ws = new DesabonnerGroupeWS(DetailGroupeActivity.this, Messages.currentGroupeBuffer.id);
                            ws.call();

                            return null;
                        }

                    }.execute();
                    // onWSCompleted then adds its own confirmation.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirm_desabo), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailGroupeActivity.this);
            builder.setMessage(getResources().getString(R.string.info_abonnement));
            builder.setIcon(R.drawable.groupes);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            AbonnerGroupeWS ws = new AbonnerGroupeWS(DetailGroupeActivity.this, Messages.currentGroupeBuffer.id);
                            ws.call();

                            return null;
                        }

                    }.execute();
                    // Shown without waiting for the request, so it appears even if the call later
                    // fails.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirm_abo), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    private void showAlertConnexion() {
        Log.d("menuactivity", "show alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion).setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(DetailGroupeActivity.this, ConnexionActivity.class);
                DetailGroupeActivity.this.startActivity(intent);
                DetailGroupeActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Needs an account; otherwise it shows the login prompt and returns. The dialog offers text
     * (JeterActivity) or photo (JeterPhotoActivity). Either choice passes the group id and name as
     * the groupeId and groupeName extras and finishes this screen.
     */
    public void lancerBouteilleGroupe(View v)
    {
        if(!Account.getInstance().hasAccount())
        {
            showAlertConnexion();
            return;
        }

        // Static flag reset before composing a group message, so a value left by an earlier flow
        // does not carry into it.
        BALMMessage.isDedicace = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailGroupeActivity.this);
        // Concatenating the Spanned from Html.fromHtml turns it into plain text, so markup in the
        // group name is not shown raw.
        builder.setMessage(getResources().getString(R.string.messagegroupe) + Html.fromHtml(Messages.currentGroupeBuffer.nom));
        builder.setPositiveButton(getResources().getString(R.string.texte), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(DetailGroupeActivity.this, JeterActivity.class);
                intent.putExtra("groupeId", Messages.currentGroupeBuffer.id);
                intent.putExtra("groupeName", Messages.currentGroupeBuffer.nom);
                DetailGroupeActivity.this.startActivity(intent);
                DetailGroupeActivity.this.finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.photo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(DetailGroupeActivity.this, JeterPhotoActivity.class);
                intent.putExtra("groupeId", Messages.currentGroupeBuffer.id);
                intent.putExtra("groupeName", Messages.currentGroupeBuffer.nom);
                DetailGroupeActivity.this.startActivity(intent);
                DetailGroupeActivity.this.finish();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Hides pgd, fills the adapter from allMessages, then shows nobottle only when the list is
     * empty. messages is the same list object as allMessages, not a copy.
     */
    public void majAffichageListeMessagesDuGroupe() {
        pgd.setVisibility(View.GONE);

        adapter.peuplerListeFromMessages(allMessages);

        final ArrayList<BALMMessage> messages = allMessages;

        runOnUiThread(new Runnable() {
            public void run() {
                nobottle.setVisibility((messages.size() == 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back always goes to MenuPrincipalActivity and finishes, instead of returning to whatever
     * screen opened this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MenuPrincipalActivity.class);
        startActivity(intent);
        finish();
    }



    /**
     * Dispatches on the exact class with ==, so a subclass of these web services matches neither
     * branch. Only the details branch calls super.
     */
    @Override
    public void onWSCompleted(BaseWS ws) {

        if(ws.getClass() == DetailsGroupeWS.class) {
            final DetailsGroupeWS detailsWs = (DetailsGroupeWS) ws;
            super.onWSCompleted(ws);
            Log.d("firsttime", "onWsCompleted " + ws.getClass().toString());

            // The list is copied here on the calling thread; the views are updated afterwards on
            // the UI thread.
            allMessages.clear();
            allMessages.addAll(detailsWs.groupeMessages.messages);

            runOnUiThread(new Runnable() {
                public void run() {

                    pgd.setVisibility(View.GONE);

                    layoutBoutons.setVisibility(View.VISIBLE);

                    nomGroupe.setText(Html.fromHtml(detailsWs.groupeMessages.nom), TextView.BufferType.SPANNABLE);

                    descGroupe.setText(Html.fromHtml(detailsWs.groupeMessages.description), TextView.BufferType.SPANNABLE);

                    // The server sends the flag as a string. "1" means subscribed and shows the
                    // sedesabonner label; any other value, such as "0", shows sabonner.
                    isAbonne = detailsWs.groupeMessages.isAbonne.equals("1");

                    btnAbonnement.setVisibility(View.VISIBLE);
                    descGroupe.setVisibility(View.VISIBLE);
                    lblLastMessages.setVisibility(View.VISIBLE);

                    if(isAbonne) {
                        btnAbonnement.setText(getResources().getString(R.string.sedesabonner));
                    } else {
                        btnAbonnement.setText(getResources().getString(R.string.sabonner));
                    }

                    // Refreshes the list from the allMessages filled just above.
                    majAffichageListeMessagesDuGroupe();
                }
            });

        } else if(ws.getClass() == AbonnerGroupeWS.class || ws.getClass() == DesabonnerGroupeWS.class){

            // After a subscribe or unsubscribe succeeds, the screen is left for the main menu
            // rather than refreshed, so the button label is never updated in place.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cest_note), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(DetailGroupeActivity.this, MenuPrincipalActivity.class);
                    DetailGroupeActivity.this.startActivity(intent);
                    DetailGroupeActivity.this.finish();
                }
            });

        }


    }

    /**
     * Redraws the list from allMessages as it stands. On a first load it is empty, so nobottle
     * appears; after an earlier success it holds the messages from that load.
     */
    @Override
    public void onWSFailed(BaseWS ws) {
        super.onWSFailed(ws);
        Log.d("menuactivity", "onWsFailed " + ws.getClass().toString());

        runOnUiThread(new Runnable() {
            public void run() {

                pgd.setVisibility(View.GONE);

                majAffichageListeMessagesDuGroupe();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The toast includes the web service class, the exception message and the full request URL.
     * The message list is left as it was.
     */
    @Override
    public void onWSError(final BaseWS ws, final Exception e) {
        super.onWSError(ws, e);
        Log.d("menuactivity", "onWsError " + ws.getClass().toString());

        runOnUiThread(new Runnable() {
            public void run() {
                pgd.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue) + " [ " + ws.getClass().toString() + " => " + e.getMessage() + " (" + ws.getFullUrl() + ") ]", Toast.LENGTH_LONG).show();
            }
        });
    }

}
