/*
 * Shows the latest messages from the user's groups in a RecyclerView list. On every resume,
 * onResume clears the current list and shows the pgd progress view. It then calls
 * DerniersMessagesMesGroupesWS on an AsyncTask background thread. When the call succeeds,
 * onWSCompleted takes the messages from the shared Messages instance, and majAffichageListe passes
 * them to the adapter and toggles the empty label and the search field. Search input filters the
 * adapter, and the back key and the group-search button open another activity and finish this one.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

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
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeBouteillesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.DerniersMessagesMesGroupesWS;

import java.util.ArrayList;

public class DerniersMessagesGroupesActivity extends ActivityBase {

    RecyclerView bouteilles = null;
    TextView nocomm = null;
    public ListeBouteillesAdapter adapter = null;
    TextView pgd = null;
    /**
     * Emptied on each resume and replaced by the Messages list when a fetch succeeds.
     */
    ArrayList<BALMMessage> toutesLesBouteillesSuivies = new ArrayList<>();
    EditText search;

    /**
     * Filters the adapter with the full current search text after each edit.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.filtrerParTerme(search.getText().toString());
        }
    };

    /***
     * A la création de l'activité
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is written on each creation, so it replaces any value an earlier screen left in the
        // shared Messages instance.
        Messages.getInstance().ecranAvantLireMessage = "mescommentaires";
        // Layout form bouteille
        setContentView(R.layout.activity_derniers_messages_groupes);

        // Lier les éléments de l'affichage à ceux du layout
        bouteilles = findViewById(R.id.mesCommentairesLayout);
        nocomm = findViewById(R.id.nocomment);
        pgd = findViewById(R.id.pgd);
        adapter = new ListeBouteillesAdapter(this);
        bouteilles.setAdapter(adapter);
        bouteilles.setLayoutManager(new LinearLayoutManager(this));
        pgd = findViewById(R.id.pgd);
        search = findViewById(R.id.search_mes_commentaires);
        search.addTextChangedListener(searchWatcher);
    }

    /**
     * A la fin d'une résurme de l'activité
     */
    @Override
    protected void onResume() {
        super.onResume();

        pgd.setVisibility(View.GONE);
        // Clearing first means a failed fetch shows the empty state rather than old messages.
        toutesLesBouteillesSuivies.clear();
        pgd.setVisibility(View.VISIBLE);
        /*
        Appels réseau pour récupérer les derniers messages de mes groupes
         */
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                // Appel webservice pour récupérer les derniers messages de mes groupes
                Log.d("menuactivity", "ws getMessagesComm launch");
                DerniersMessagesMesGroupesWS getBouteilles = new DerniersMessagesMesGroupesWS(DerniersMessagesGroupesActivity.this);
                // The result comes back through the onWS callbacks, not through this return value.
                getBouteilles.call();

                return 1;
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Always opens the main menu and finishes this screen instead of going back to the
        // previous one.
        Intent actiMesBouteilles = new Intent(this, MenuPrincipalActivity.class);
        startActivity(actiMesBouteilles);
        this.finish();
    }

    /**
     * Met à  jour l'affichage de la liste des bouteilles qu'on suit
     */
    public void majAffichageListe() {
        pgd.setVisibility(View.GONE);
        adapter.peuplerListeFromMessages(toutesLesBouteillesSuivies);
        final ArrayList<BALMMessage> messages = toutesLesBouteillesSuivies;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nocomm.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
                search.setVisibility(messages.size() <= 4 ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void allerRechercheGroupe (View v) {
        Intent actiGererGroupe = new Intent(this, SearchGroupActivity.class);
        startActivity(actiGererGroupe);
        // Finishing keeps this screen off the back stack after the group search opens.
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    /**
     * Quand un web service est terminé
     * @param ws
     */
    @Override
    public void onWSCompleted(BaseWS ws) {
        super.onWSCompleted(ws);
        Log.d("firsttime", "onWsCompleted " + ws.getClass().toString());
        DerniersMessagesMesGroupesWS dernierWs = (DerniersMessagesMesGroupesWS) ws;
        // The field now points to the list object returned by the Messages instance and is not
        // copied into the old list, so the next clear in onResume acts on that returned object.
        toutesLesBouteillesSuivies = Messages.getInstance().getGroupesMessages();
        // Goes through runOnUiThread so the views change on the main thread, whichever thread
        // calls this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pgd.setVisibility(View.GONE);
                majAffichageListe();
            }
        });
    }

    /**
     * Quand le web service est planté
     * @param ws
     */
    @Override
    public void onWSFailed(BaseWS ws) {
        super.onWSFailed(ws);
        Log.d("menuactivity", "onWsFailed " + ws.getClass().toString());
        runOnUiThread(() -> {
            pgd.setVisibility(View.GONE);
            // Shows the list again, which is usually empty because onResume cleared it, so nocomm
            // appears beside the toast.
            majAffichageListe();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Quand une erreur est survenue
     * @param ws
     * @param e
     */
    @Override
    public void onWSError(BaseWS ws, Exception e) {
        super.onWSError(ws, e);
        Log.d("menuactivity", "onWsError " + ws.getClass().toString());
        // The list is not shown again here; the toast carries the service class, exception message
        // and URL.
        runOnUiThread(() -> {
            pgd.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.une_erreur_est_survenue)
                            + " [ " + ws.getClass().toString() + " => " + e.getMessage() + " (" + ws.getFullUrl() + ") ]",
                    Toast.LENGTH_LONG).show();
        });
    }
}
