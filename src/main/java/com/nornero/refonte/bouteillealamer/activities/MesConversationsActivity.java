/*
 * Lists the user's private conversations. onResume clears the Conversations singleton, refills it
 * from every message stored by ConversationsDAO and shows the result at once, before any network
 * call. When Account reports an account, GetMessagesPrivesWs runs on an AsyncTask with a date read
 * from CacheDAO. onWSCompleted then re-reads the singleton's conversations and repaints the
 * adapter, the empty-state text and the search field on the UI thread. Failures and errors only
 * hide pgd and show a toast, which leaves the locally built list in place.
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

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Conversation;
import com.nornero.refonte.bouteillealamer.MessagePrive;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeConversationsAdapter;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;
import com.nornero.refonte.bouteillealamer.sqllite.ConversationsDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetMessagesPrivesWs;

import java.util.List;

public class MesConversationsActivity extends ActivityBase {

    RecyclerView bouteilles = null;
    TextView nomp = null;
    TextView pgd = null;
    public ListeConversationsAdapter adapter = null;
    EditText search;

    /**
     * Redirects to the main menu and finishes this activity when PreferencesFactory reports the
     * user as not active; for an active user it does nothing.
     */
    public void interdireSiInactif() {

        if (!PreferencesFactory.sharedInstance().isUserActif()) {

            Intent intent = new Intent(MesConversationsActivity.this, MenuPrincipalActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_mes_conversations);

        bouteilles = (RecyclerView) findViewById(R.id.mesConversationsLayout);
        nomp = (TextView) findViewById(R.id.nomp);
        adapter = new ListeConversationsAdapter(MesConversationsActivity.this);
        bouteilles.setAdapter(adapter);
        bouteilles.setLayoutManager(new LinearLayoutManager(MesConversationsActivity.this));

        pgd = (TextView) findViewById(R.id.pgd);

        search = findViewById(R.id.search_mes_conversations);
        search.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onResume() {

        super.onResume();

        pgd.setVisibility(View.GONE);

        // The singleton is emptied first, so each resume rebuilds the conversations from local
        // storage alone instead of adding to the previous set.
        Conversations.getInstance().reset();

        List<MessagePrive> privesLocales = ConversationsDAO.getAllConversations();

        for (MessagePrive prive : privesLocales) {
            // Stored private messages are fed in one at a time; getConversations afterwards
            // returns Conversation objects built by the singleton from them.
            Conversations.getInstance().addNewMP(prive, false);
        }

        List<Conversation> usersMessages = Conversations.getInstance().getConversations();

        adapter.peuplerListeFromMessages(usersMessages);

        // nomp appears only when no conversation was built locally. The search field's visibility
        // is not set until the web service succeeds.
        nomp.setVisibility(usersMessages.size() == 0 ? View.VISIBLE : View.GONE);

        // Without an account no web service is started and pgd stays hidden, so only the local
        // conversations are shown.
        if (Account.getInstance().hasAccount()) {

            pgd.setVisibility(View.VISIBLE);

            new AsyncTask<Integer, Integer, Integer>() {

                @Override
                protected Integer doInBackground(Integer... integers) {

                    Log.d("menuactivity", "ws getMPs launch");


                    String dateUpdateConversations = CacheDAO.getDateUpdateConversations();

                    // no local conversation although a sync date exists: reset the cache and fetch everything
                    if (!dateUpdateConversations.equals("") && usersMessages.size() == 0) {
                        CacheDAO.reinitCacheConv();
                        dateUpdateConversations = "";
                    }

                    // This activity is handed to the service, whose outcome returns through the
                    // onWS callbacks below.
                    new GetMessagesPrivesWs(MesConversationsActivity.this, dateUpdateConversations).call();

                    return 1;
                }

            }.execute();
        }

    }

    private final TextWatcher searchWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            adapter.filtrerParTerme(search.getText().toString());

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always opens the main menu as a new activity and finishes this one.
        startActivity(new Intent(MesConversationsActivity.this, MenuPrincipalActivity.class));
        finish();
    }

    @Override
    public void onWSCompleted(BaseWS ws) {

        super.onWSCompleted(ws);

        Log.d("firsttime", "onWsCompleted "+ ws.getClass().toString());

        // Only the private-message flag is cleared here; the two bottle screens clear
        // updateMesMessagesNeeded instead.
        Messages.getInstance().updateMessagesPriveesNeeded = false;

        // The list is fetched again rather than reusing the one from onResume, so the adapter
        // shows the singleton's state at completion time. It is final so the UI runnable can read
        // it.
        final List<Conversation> usersMessages = Conversations.getInstance().getConversations();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    pgd.setVisibility(View.GONE);

                    adapter.peuplerListeFromMessages(usersMessages);

                    if (usersMessages.size() > 0) nomp.setVisibility(View.GONE);
                    else nomp.setVisibility(View.VISIBLE);

                    // Uses the same threshold as the bottle screens: 5 or more conversations show
                    // the search field, and 4 or fewer hide it.
                    search.setVisibility(usersMessages.size() > 4 ? View.VISIBLE : View.GONE);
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

                // The list built from local storage in onResume stays on screen; only the progress
                // view and a toast change.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onWSError(BaseWS fWs, Exception fE) {

        super.onWSError(fWs, fE);

        Log.d("menuactivity", "onWsError "+ fWs.getClass().toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                pgd.setVisibility(View.GONE);

                // The toast appends the service class, the exception message and the full URL to
                // the generic error text.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue) + " [ " + fWs.getClass().toString() + " => " + fE.getMessage() + " (" + fWs.getFullUrl() + ") ]", Toast.LENGTH_LONG).show();

            }
        });
    }

}
