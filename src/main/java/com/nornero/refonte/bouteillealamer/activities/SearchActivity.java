/*
 * Searches messages by words and lists the results in a RecyclerView through
 * ListeBouteillesAdapter. clickSearch hides the keyboard, trims the input, rejects fewer than
 * three characters, then runs SearchWS in a background task while a progress dialog is posted to
 * the UI thread. onWSCompleted reads the results from the ResultatsRecherche singleton, not from
 * the service object, fills the adapter and shows the count in a toast. onWSFailed is routed into
 * onWSError, which dismisses the progress dialog and shows a generic error dialog.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.ResultatsRecherche;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeBouteillesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.SearchWS;

import java.util.ArrayList;

public class SearchActivity extends ActivityBase {

    ListeBouteillesAdapter adapter = null;
    RecyclerView bouteilles = null;
    EditText textSearch;
    /**
     * Set by clickSearch before the task starts and read from the background thread when the
     * service is built.
     */
    public String searchWords;
    /**
     * Created on the UI thread from inside the background task and null until the first search,
     * hence the null checks before dismissing.
     */
    ProgressDialog pgd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // initialise adapteur pour le listing
        bouteilles = (RecyclerView) findViewById(R.id.resultsLayout);

        this.textSearch = (EditText) findViewById(R.id.mots_recherche);

        // Records "search" as the screen preceding message reading for messages opened from this
        // list.
        Messages.getInstance().ecranAvantLireMessage = "search";
        adapter = new ListeBouteillesAdapter(this);
        bouteilles.setAdapter(adapter);
        bouteilles.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void clickSearch(View vv) {
        // INPUT_METHOD_SERVICE is the static Context constant, here reached through the
        // application context instance.
        InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        // The three-character minimum counts the trimmed text, so "  ab  " becomes "ab", length 2,
        // and only the toast is shown.
        this.searchWords = this.textSearch.getText().toString().trim();
        // la recherche necessite au moins 3 caracteres
        if (searchWords.length() < 3) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.recherche3chars),
                    Toast.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Built in doInBackground so that call() keeps the network work off the main
                // thread.
                SearchWS w = new SearchWS(SearchActivity.this, SearchActivity.this.searchWords);
                SearchActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        pgd = ProgressDialog.show(SearchActivity.this, null,getResources().getString(R.string.chargement));
                    }
                });
                w.call();
                return null;
            }

        }.execute();

    }

    public void onBackPressed() {
        Intent i = new Intent(this, MenuPrincipalActivity.class);
        startActivity(i);
        finish();
    }

    public void onWSCompleted(BaseWS ws) {
        super.onWSCompleted(ws);
        if (ws instanceof SearchWS) {
            // Results come from the shared singleton; this method must run after SearchWS has
            // stored them there.
            final ArrayList<BALMMessage> resultats = ResultatsRecherche.getInstance().getResultatsDerniereRecherche();
            Log.d("search", "recus activity : " + new Integer(resultats.size()).toString() + " resultats ");

            // met a jour ui
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (pgd != null && pgd.isShowing()) {
                        pgd.dismiss();
                    }
                    Log.d("search", "adapter activity : " + new Integer(resultats.size()).toString() + " resultats ");
                    // The adapter is refilled on the UI thread, where RecyclerView changes must
                    // happen.
                    adapter.peuplerListeFromMessages(resultats);
                    Toast.makeText(getApplicationContext(),
                            new Integer(resultats.size()).toString() + " " + getResources().getString(R.string.resultats),
                            Toast.LENGTH_LONG).show();


                }
            });
        }
    }

    /**
     * Failure reuses the error path, wrapping the inherited messageErreur text in an exception.
     */
    public void onWSFailed(BaseWS ws) {
        onWSError(ws, new Exception(messageErreur));
    }

    public void onWSError(BaseWS ws, Exception e) {
        super.onWSError(ws, e);
        if (ws instanceof SearchWS) {
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (pgd != null && pgd.isShowing()) pgd.dismiss();
                    AlertDialog.Builder dlg = new AlertDialog.Builder(SearchActivity.this);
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



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
