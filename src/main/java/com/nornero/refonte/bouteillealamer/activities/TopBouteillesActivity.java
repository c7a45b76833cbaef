/*
 * Shows the list of top challenges fetched from the server. Each resume starts a TopsDefisWs
 * request on an AsyncTask and shows the pgd text as a loading indicator. On completion, the list
 * is read from the shared Messages buffer into the adapter on the UI thread and the indicator is
 * hidden. A failure is turned into an error, which hides the indicator and shows an alert. Back
 * always goes to the main menu.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.nornero.refonte.bouteillealamer.webseervices.TopsDefisWs;

import java.util.ArrayList;

public class TopBouteillesActivity extends ActivityBase
{
    /**
     * A TextView used as the loading indicator, not a dialog: it is shown while the request runs
     * and hidden when the request answers.
     */
    TextView    pgd = null;
    RecyclerView bouteilles = null;
    ListeBouteillesAdapter adapter = null;
    TextView topTitle = null;

    ArrayList<BALMMessage> userMessages = new ArrayList<BALMMessage>();

    private final TextWatcher searchWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };






    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_bouteilles);

        bouteilles = (RecyclerView) findViewById(R.id.topBouteillesLayout);
        // Written in onCreate, not on resume, so the shared Messages buffer holds "topbouteilles"
        // in ecranAvantLireMessage from the moment this screen is created.
        Messages.getInstance().ecranAvantLireMessage = "topbouteilles";
        adapter = new ListeBouteillesAdapter(this, true);
        bouteilles.setAdapter(adapter);
        pgd = (TextView) findViewById(R.id.pgd);

        topTitle = (TextView)findViewById(R.id.topTitle);
        topTitle.setText(getResources().getString(R.string.top_defis));



        bouteilles.setLayoutManager(new LinearLayoutManager(this));



    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hidden first, then shown again by onPreExecute on the UI thread just before the request
        // starts.
        pgd.setVisibility(View.GONE);


        // A new request runs on every resume, so coming back to the screen reloads the list.
        new AsyncTask<Integer, Integer, Integer>()
        {
            String nomCompte = "";
            String password = "";
            String emailRecup;

            @Override
            protected void onPreExecute()
            {
                pgd.setVisibility(View.VISIBLE);

            }

            @Override
            protected Integer doInBackground(Integer... params)
            {
                new TopsDefisWs(TopBouteillesActivity.this).call();

                return 1;
            }

        }.execute((Integer) null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {

        startActivity(new Intent(this, MenuPrincipalActivity.class));
        finish();
    }


    @Override
    public void onWSCompleted(BaseWS ws)
    {
        // Other requests completing here are ignored.
        if (ws instanceof TopsDefisWs)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The adapter is filled from Messages.getTopDefi as it stands at this moment,
                    // on the UI thread.
                    adapter.peuplerListeFromMessages(
                            Messages.getInstance().getTopDefi()
                    );
                    pgd.setVisibility(View.GONE);
                }
            });
        }
    }



    /**
     * A failed call is shown as an error: the loading view is hidden and the alert shown.
     */
    @Override
    public void onWSFailed(BaseWS ws)
    {
        // Wraps the messageErreur text in an Exception so the error path does the UI work for both
        // cases.
        onWSError(ws, new Exception(messageErreur));
    }

    @Override
    public void onWSError(BaseWS ws, Exception e)
    {
        // Only errors of the top challenges request are shown; any others pass silently.
        if (ws instanceof TopsDefisWs)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any exception while hiding the indicator is swallowed, so the alert is still
                    // shown.
                    try{pgd.setVisibility(View.GONE);}catch(Exception e) {}
                    AlertDialog.Builder builder = new AlertDialog.Builder(TopBouteillesActivity.this);
                    builder.setMessage(R.string.une_erreur_est_survenue);
                    // OK only dismisses the alert; the list stays as it was, and a new request
                    // starts on the next resume.
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
    }


}
