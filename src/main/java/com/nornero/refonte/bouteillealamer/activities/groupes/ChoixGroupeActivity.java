/*
 * Shows the user's discussion groups as radio buttons and returns the chosen group to the calling
 * activity. Each resume shows a cancellable progress dialog and starts background MesGroupesWS
 * calls. onWSCompleted then refills allMessages on the UI thread and rebuilds the buttons. Typing
 * in the search field rebuilds the buttons and hides those whose name does not contain the text.
 * Checking a button finishes with RESULT_OK and the group's id and name in "result" and
 * "resultTexte"; back finishes with RESULT_CANCELED and empty extras.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.MesGroupesWS;

import java.util.ArrayList;

/**
 *  Activité de choix d'un groupe de discussion: renvoie l'id et le nom du groupe sélectionné.
 */
public class ChoixGroupeActivity extends ActivityBase implements RadioGroup.OnCheckedChangeListener {


    /**
     * Looked up again on every peuplerGroupes call.
     */
    RadioGroup rg;

    final int MSG_OK = 0;
    final int MSG_ERROR = 1;

    TextView noGroup = null;

    /**
     * Holds the chosen id only for the moment between the check and finish.
     */
    String idGroupe = "";
    ProgressDialog pgd = null;

    // Liste des groupes à afficher/filtrer:
    ArrayList<GroupeMessages> allMessages = new ArrayList<>();

    EditText search = null;

    /**
     *  Listener de la barre de recherche: filtre la liste des groupes à chaque modification du texte.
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

            // Reads the field rather than s; both hold the same text here.
            filtrerParTerme(search.getText().toString());


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choix_groupe);

        // Must be set before any web service callback, because onWSCompleted reads the search
        // text.
        search =  findViewById(R.id.search_mes_bouteilles);
        search.addTextChangedListener(searchWatcher);

        noGroup = findViewById(R.id.nobottle);
    }

    /**
     * Met à jour la liste des groupes en fonction d'un texte de recherche
     * @param terme le texte de recherche
     */
    public void filtrerParTerme(String terme) {

        peuplerGroupes(terme);
    }


    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        // Empty strings rather than missing extras, so the caller reads "" instead of null.
        returnIntent.putExtra("result", "");
        returnIntent.putExtra("resultTexte", "");
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog can be cancelled and is closed by whichever web service callback comes first;
        // one left from an earlier resume is closed before it is replaced.
        if (pgd != null) pgd.dismiss();
        // Arguments: no title, an indeterminate spinner, cancellable by the user, no cancel
        // listener.
        pgd = ProgressDialog.show(this, null, getResources().getString(R.string.chargement), true, true, null);

        // Récupération de la liste des groupes de discussion
        AsyncTask<Integer, Integer, Integer> getGroupes = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {

                // Each task builds its own MesGroupesWS with this activity as the callback target.
                // call() runs on the background thread, and the Integer result is not used.
                MesGroupesWS mgWS = new MesGroupesWS(ChoixGroupeActivity.this);
                mgWS.call();
                return 1;
            }
        }.execute(new Integer[0]);

        // Récupération de la liste des groupes de discussion
        AsyncTask<Integer, Integer, Integer> getMesGroupesDeDiscussion = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Integer... params) {

                MesGroupesWS mgWS = new MesGroupesWS(ChoixGroupeActivity.this);
                mgWS.call();
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        }.execute((Integer) null);


    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Button ids were set to list indices, so checkedId indexes allMessages directly: the
        // third button has id 2 and maps to allMessages.get(2). onWSCompleted refills the list
        // only together with rebuilding the buttons, so the two stay aligned.
        idGroupe = allMessages.get(checkedId).id;
        String nomGroupe = allMessages.get(checkedId).nom;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", idGroupe);
        returnIntent.putExtra("resultTexte", nomGroupe);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    public void peuplerGroupes(String filtre) {
        rg = (RadioGroup) findViewById(R.id.radiogroupChoixcategorie);

        rg.setOrientation(RadioGroup.VERTICAL);

        // Every group gets a button, and filtered-out ones are only hidden, so ids stay equal to
        // indices. With "foot", "Football" (index 0) is visible while "Cinéma" (index 1) stays as
        // a hidden button.
        rg.removeAllViews();
        for (int i = 0; i < allMessages.size(); i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i);
            String nomGroupe = allMessages.get(i).nom;

            button.setText(Html.fromHtml(nomGroupe), TextView.BufferType.SPANNABLE);

            button.setTextColor(getResources().getColor(R.color.Black));
            // Case-insensitive substring match; an empty filter shows every group.
            if ((filtre.isEmpty()) || ((nomGroupe.toLowerCase().contains(filtre.toLowerCase())))) {
                button.setVisibility(View.VISIBLE);

            } else {
                button.setVisibility(View.GONE);
            }
            rg.addView(button);
        }

        rg.setOnCheckedChangeListener(this);

    }


    @Override
    public void onWSCompleted(BaseWS ws) {

        // Assumes every completed service here is MesGroupesWS; any other class throws
        // ClassCastException.
        MesGroupesWS gws = (MesGroupesWS) ws;

        super.onWSCompleted(ws);
        Log.d("firsttime", "onWsCompleted " + ws.getClass().toString());

        // The list is refilled and the views are redrawn on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is replaced, not merged, so the last completed call decides what is
                // shown.
                allMessages.clear();
                allMessages.addAll(gws.groupesMessages);
                try {

                    // An exception from dismiss is swallowed so the list is still rebuilt.
                    if ((pgd != null) && (pgd.isShowing())) pgd.dismiss();
                } catch (Exception e) {

                }

                if (allMessages.size() == 0)
                    noGroup.setVisibility(View.VISIBLE);
                else
                    noGroup.setVisibility(View.GONE);

                // Reapplies whatever is already typed so new data respects the current filter.
                peuplerGroupes(search.getText().toString());


            }
        });

    }

    @Override
    public void onWSFailed(BaseWS ws) {
        super.onWSFailed(ws);
        Log.d("menuactivity", "onWsFailed " + ws.getClass().toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((pgd != null) && (pgd.isShowing())) pgd.dismiss();
                } catch (Exception e) {

                }
                // A failure keeps any previously shown groups and only reports the connection
                // problem.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onWSError(BaseWS ws, final Exception e) {
        super.onWSError(ws, e);

        Log.d("menuactivity", "onWsError " + ws.getClass().toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if ((pgd != null) && (pgd.isShowing())) pgd.dismiss();
                } catch (Exception e) {

                }
                // The toast shows the service class, the exception message and the full URL
                // called.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue) + " [ " + ws.getClass().toString() + " => " + e.getMessage() + " (" + ws.getFullUrl() + ") ]", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }
}
