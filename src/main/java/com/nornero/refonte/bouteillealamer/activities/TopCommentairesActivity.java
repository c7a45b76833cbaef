/*
 * Shows a list of top messages fetched from a web service, using a ListeBouteillesAdapter with its
 * default sorting. onCreate builds the RecyclerView and adapter. Each onResume starts a
 * TopsCommentsWs call on a background thread and shows the pgd progress view. onWSCompleted then
 * fills the adapter from Messages.getInstance().getTopCommentes() on the UI thread, while
 * onWSFailed and onWSError hide the progress view and show a generic error dialog. Callbacks from
 * any other service type are ignored.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeBouteillesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.TopsCommentsWs;

import java.util.ArrayList;

public class TopCommentairesActivity extends ActivityBase {

    TextView pgd=null;
    RecyclerView bouteilles=null;
    ListeBouteillesAdapter adapter=null;
    ArrayList<BALMMessage> userMessages=new ArrayList<BALMMessage>();
    TextView topTitle=null;


    /**
     * Returns true without adding any items, so no menu entries are created here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this screen's key in the shared Messages instance each time the activity is
        // created.
        Messages.getInstance().ecranAvantLireMessage="topcommentaires";

        setContentView(R.layout.activity_top_bouteilles);
        this.bouteilles=(RecyclerView)findViewById(R.id.topBouteillesLayout);
        adapter=new ListeBouteillesAdapter(this);
        bouteilles.setAdapter(adapter);
        bouteilles.setLayoutManager(new LinearLayoutManager(this));
        this.pgd=(TextView)findViewById(R.id.pgd);
        topTitle=(TextView)findViewById(R.id.topTitle);
        // The title uses the top_bouteilles string resource.
        topTitle.setText(getResources().getString(R.string.top_bouteilles));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden first; onPreExecute shows it again on the UI thread just before the background
        // call starts, and the completion or error callback hides it.
        pgd.setVisibility(View.GONE);
        // The request runs on every resume, so coming back to this screen reloads the list.
        new AsyncTask<Integer, Integer, Integer>() {
            String nomCompte="";String password="",emailRecup="";

            protected Integer doInBackground(Integer... args) {
                // The service gets this activity as its context, and the activity's onWS callbacks
                // below handle the outcome.
                TopsCommentsWs ws=new TopsCommentsWs(TopCommentairesActivity.this);
                ws.call();
                return 1;
            }



            protected void onPreExecute() {
                pgd.setVisibility(View.VISIBLE);

            }

        }.execute((Integer) null);

    }

    @Override
    public void onBackPressed() {
        // Back always goes to the main menu and finishes this activity, instead of returning to
        // whatever screen was below it.
        Intent i=new Intent(this, MenuPrincipalActivity.class);
        startActivity(i);
        this.finish();
    }
    @Override
    public void onWSCompleted(BaseWS service)
    {
        if(service instanceof TopsCommentsWs) {

            // Posted with runOnUiThread so the adapter and views are only touched on the main
            // thread, whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.peuplerListeFromMessages(Messages.getInstance().getTopCommentes());

                    try {
                        pgd.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }

    }

    @Override
    public void onWSFailed(BaseWS service)
    {
        // Wraps the inherited messageErreur text in an Exception and reuses the error dialog path.
        onWSError(service, new Exception(messageErreur));
    }

    @Override
    public void onWSError(BaseWS service, final Exception e)
    {
        if(service instanceof TopsCommentsWs) {



            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgd.setVisibility(View.GONE);
                    AlertDialog.Builder b = new AlertDialog.Builder(TopCommentairesActivity.this);
                    // The dialog shows a fixed string, not the exception's message.
                    b.setMessage(R.string.une_erreur_est_survenue);
                    b.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.show();

                }
            });
        }


    }
}
