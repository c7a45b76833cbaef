/*
 * Shows the user's own bottles. onResume loads the locally stored bottles from BouteillesDAO and
 * hands them to the Messages singleton. It then starts GetMessagesByUserWs on an AsyncTask while
 * the pgd progress view is visible. The service reports back through onWSCompleted, onWSFailed or
 * onWSError, and each of these switches to the UI thread and hides pgd; success and failure also
 * call majAffichageListe to fill the adapter from allMessages. The search field filters the
 * adapter as the text changes, and it is offered only once the list holds more than four bottles.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeBouteillesAdapter;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetMessagesByUserWs;

import java.util.ArrayList;

public class MesBouteillesActivity extends ActivityBase {

    RecyclerView bouteillesRecyclerView = null;
    public ListeBouteillesAdapter adapter = null;
    TextView nobottle = null;
    TextView pgd = null;
    EditText search = null;
    /**
     * Backing list for the adapter. Each onResume replaces it with a fresh DAO result, and
     * onWSCompleted extends it with the parsed server messages; both changes happen on the UI
     * thread.
     */
    ArrayList<BALMMessage> allMessages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_bouteilles);

        bouteillesRecyclerView = findViewById(R.id.mesBouteillesLayout);
        adapter = new ListeBouteillesAdapter(this);
        bouteillesRecyclerView.setAdapter(adapter);
        bouteillesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tags the shared Messages singleton with this screen's name; MesCommentairesActivity
        // writes "mescommentaires" to the same field.
        Messages.getInstance().ecranAvantLireMessage = "mesbouteilles";
        nobottle = findViewById(R.id.nobottle);
        pgd = findViewById(R.id.pgd);
        search = findViewById(R.id.search_mes_bouteilles);
        // Every edit re-filters the adapter with the whole current text, not just the changed
        // characters.
        search.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The adapter is not filled here; rows appear only once a web service callback reaches
        // majAffichageListe.
        allMessages = BouteillesDAO.getMesBouteilles();

        Messages.getInstance().peuplerUserMessages(allMessages, true);

        pgd.setVisibility(View.VISIBLE);

        // The web service call runs off the UI thread. Its outcome arrives through the onWS
        // callbacks below rather than through this task.
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... integers) {

                new GetMessagesByUserWs(MesBouteillesActivity.this).call();

                return 1;
            }

        }.execute();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            adapter.filtrerParTerme(search.getText().toString());

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the options menu be created.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always opens the main menu as a new activity and closes this one, instead of
        // popping the back stack.
        startActivity(new Intent(MesBouteillesActivity.this, MenuPrincipalActivity.class));
        finish();
    }

    /**
     * Fills the adapter from allMessages, then sets the empty-state and search views from the list
     * size. 0 bottles shows nobottle; 5 or more show the search field; 1 to 4 hide both.
     */
    public void majAffichageListe() {

        pgd.setVisibility(View.GONE);

        // This runs on the calling thread. The callers below reach it from inside runOnUiThread,
        // and Activity.runOnUiThread runs the nested block immediately when already on the UI
        // thread.
        adapter.peuplerListeFromMessages(allMessages);

        // Captures the current list so the runnable reads the same object the adapter was filled
        // from, even if a later onResume reassigns allMessages.
        final ArrayList<BALMMessage> messages = allMessages;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nobottle.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);

                int nbBouts = messages.size();

                search.setVisibility(nbBouts > 4 ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void onWSCompleted(BaseWS ws) {

        // The cast requires the reporting service to be a GetMessagesByUserWs; any other BaseWS
        // would throw ClassCastException here, before the base handler runs.
        GetMessagesByUserWs mws = (GetMessagesByUserWs) ws;

        super.onWSCompleted(ws);

        Log.d("firsttime", "onWsCompleted "+ ws.getClass().toString());

        // Clears the shared refresh flag in the Messages singleton; MesCommentairesActivity clears
        // the same flag when its own call succeeds.
        Messages.getInstance().updateMesMessagesNeeded = false;

        // Appends, on the UI thread, the bottles newer than the local rows loaded in onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                allMessages.addAll(mws.messagesParses);

                pgd.setVisibility(View.GONE);

                majAffichageListe();
            }
        });


    }

    @Override
    public void onWSFailed(BaseWS ws) {

        super.onWSFailed(ws);

        Log.d("menuactivity", "onWsFailed "+ ws.getClass().toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                pgd.setVisibility(View.GONE);
                // After a failed call the list is still built, but only from the local rows loaded
                // in onResume.
                majAffichageListe();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onWSError(BaseWS fWs, Exception fE) {

        // Unlike onWSFailed, this makes no majAffichageListe call, so the adapter keeps whatever
        // it held before this resume.
        super.onWSError(fWs, fE);

        Log.d("menuactivity", "onWsError "+ fWs.getClass().toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                pgd.setVisibility(View.GONE);

                // The toast appends the service class, the exception message and the service's
                // full URL to the generic error text.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue) + " [ " + fWs.getClass().toString() + " => " + fE.getMessage() + " (" + fWs.getFullUrl() + ") ]", Toast.LENGTH_LONG).show();

            }
        });
    }

}
