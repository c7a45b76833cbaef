/*
 * Shows the bottles the user follows, using the same flow as the own-bottles screen. onResume
 * loads the followed bottles from BouteillesDAO, passes them to the Messages singleton and starts
 * GetMessagesSuivisWS on an AsyncTask with pgd visible. On success the list is replaced by the
 * singleton's getUserSuivis result rather than appended to, and majAffichageListe then refills the
 * adapter on the UI thread. On failure the local rows are shown with a connection toast; on error
 * only a toast with the service details appears. The search field filters the adapter and appears
 * only when more than four bottles are listed.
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
import com.nornero.refonte.bouteillealamer.webseervices.GetMessagesSuivisWS;

import java.util.ArrayList;

public class MesCommentairesActivity extends ActivityBase {

    RecyclerView bouteilles = null;
    TextView nocomm = null;
    public ListeBouteillesAdapter adapter = null;
    TextView pgd = null;
    EditText search;
    /**
     * Backing list for the adapter. It is reset from the DAO on each onResume and swapped for the
     * singleton's followed list when the web service succeeds.
     */
    ArrayList<BALMMessage> toutesLesBouteillesSuivies = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the layout is inflated; MesBouteillesActivity writes "mesbouteilles" to the
        // same singleton field.
        Messages.getInstance().ecranAvantLireMessage = "mescommentaires";

        setContentView(R.layout.activity_mes_commentaires);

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

    @Override
    protected void onResume() {

        super.onResume();

        pgd.setVisibility(View.GONE);

        // As on the own-bottles screen, the adapter is not filled here; the list appears only
        // through majAffichageListe, called from a callback.
        toutesLesBouteillesSuivies = BouteillesDAO.getAllBouteillesSuivies();

        Messages.getInstance().peuplerUserComments(toutesLesBouteillesSuivies, true);

        pgd.setVisibility(View.VISIBLE);

                // GetMessagesSuivisWS runs on a background thread. The activity learns the outcome
                // through onWSCompleted, onWSFailed or onWSError.
                new AsyncTask<Integer, Integer, Integer>() {

                    @Override
                    protected Integer doInBackground(Integer... integers) {

                        Log.d("menuactivity", "ws getMessagesComm launch");

                        new GetMessagesSuivisWS(MesCommentairesActivity.this).call();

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
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always opens the main menu as a new activity and finishes this one.
        startActivity(new Intent(MesCommentairesActivity.this, MenuPrincipalActivity.class));
        finish();
    }

    /**
     * Uses the same display rule as the own-bottles list: 0 entries shows nocomm, 5 or more show
     * search, and 1 to 4 hide both.
     */
    public void majAffichageListe() {

        pgd.setVisibility(View.GONE);

        adapter.peuplerListeFromMessages(toutesLesBouteillesSuivies);
        // Captured so the runnable measures the same list the adapter was just filled from.
        final ArrayList<BALMMessage> messages = toutesLesBouteillesSuivies;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nocomm.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);

                int nbBouts = messages.size();

                search.setVisibility(nbBouts > 4 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onWSCompleted(BaseWS ws) {

        super.onWSCompleted(ws);

        Log.d("firsttime", "onWsCompleted "+ ws.getClass().toString());

        // The cast requires the reporting service to be a GetMessagesSuivisWS; any other BaseWS
        // would throw ClassCastException.
        GetMessagesSuivisWS mws = (GetMessagesSuivisWS) ws;

        // This runs on the callback's thread, before the UI runnable. Reassigning the field makes
        // majAffichageListe show the singleton's list instead of the DAO rows from onResume.
        toutesLesBouteillesSuivies = Messages.getInstance().getUserSuivis();

        // MesBouteillesActivity clears this same flag when its own call succeeds.
        Messages.getInstance().updateMesMessagesNeeded = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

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
                // After a failure, only the locally stored followed bottles from onResume are
                // displayed.
                majAffichageListe();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onWSError(BaseWS fWs, Exception fE) {

        // No list refresh happens here, so the adapter keeps its previous contents. The toast adds
        // the service class, the exception message and the full URL.
        super.onWSError(fWs, fE);

        Log.d("menuactivity", "onWsError "+ fWs.getClass().toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                pgd.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue) + " [ " + fWs.getClass().toString() + " => " + fE.getMessage() + " (" + fWs.getFullUrl() + ") ]", Toast.LENGTH_LONG).show();

            }
        });
    }

}
