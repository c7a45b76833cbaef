/*
 * Shows the latest created groups in a RecyclerView list. Each onResume shows the pgd progress
 * view and runs DerniersGroupesCreesWS on an AsyncTask background thread. The service reports back
 * through the onWSCompleted, onWSFailed and onWSError overrides. A successful result is copied
 * into allMessages, and majAffichageListe hands it to the adapter and toggles the empty-list label
 * and the search field. Typing in the search field filters the adapter. The back key and the
 * groups button open another activity and finish this one.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.GroupeMessages;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.ConnexionActivity;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeGroupesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.DerniersGroupesCreesWS;

import java.util.ArrayList;

public class DerniersGroupesCreesActivity extends ActivityBase {

    /**
     * Views are bound in onCreate, so they stay null until then and the other methods here must
     * not run earlier.
     */
    RecyclerView bouteillesRecyclerView = null;
    public ListeGroupesAdapter adapter = null;
    TextView nobottle = null;
    TextView pgd = null;
    EditText search = null;
    LinearLayout layout = null;

    /**
     * Filled in place by onWSCompleted, so its reference never changes; it is empty until the
     * first successful fetch.
     */
    ArrayList<GroupeMessages> allMessages = new ArrayList<>();

    /**
     * Added to the search field in onCreate after the adapter is created, so the adapter exists
     * whenever the watcher fires.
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
            // Filters on the whole current text after every edit, not just the changed part, so
            // clearing the field passes an empty term.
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
        setContentView(R.layout.activity_derniers_groupes_crees);

        // Lier les éléments de l'affichage à ceux du layout
        bouteillesRecyclerView = findViewById(R.id.mesBouteillesLayout);
        adapter = new ListeGroupesAdapter(this);
        bouteillesRecyclerView.setAdapter(adapter);
        bouteillesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        layout = findViewById(R.id.layout_mes_groupes);
        nobottle = findViewById(R.id.nobottle);
        pgd = findViewById(R.id.pgd);
        search = findViewById(R.id.search_mes_bouteilles);
        search.addTextChangedListener(searchWatcher);

    }

    /**
     * Popup pour dire qu'une connexion est requise
     */
    private void showAlertConnexion() {
        Log.d("menuactivity", "show alert");
        // The dialog can be cancelled, which leaves this screen open; only the OK button leaves
        // it.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(DerniersGroupesCreesActivity.this);
        a_builder.setMessage(R.string.besoin_connexion);
        a_builder.setCancelable(true);
        a_builder.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which) {
                        // Va à la page de connexion
                        Intent actiConnexion = new Intent(DerniersGroupesCreesActivity.this, ConnexionActivity.class);
                        startActivity(actiConnexion);
                        // Finishing after starting ConnexionActivity keeps this screen out of the
                        // back stack.
                        finish();
                    }
                });

        a_builder.show();
    }

    /**
     * A la fin d'une résurme de l'activité
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Shown before every fetch and hidden again by each of the three web-service callbacks.
        pgd.setVisibility(View.VISIBLE);

        /*
        Appels réseau pour récupérer les derniers groupes créés
         */
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                // Appel webservice pour récupérer la liste des derniers groupes créés
                DerniersGroupesCreesWS getAllGroups = new DerniersGroupesCreesWS(DerniersGroupesCreesActivity.this);
                // The result is not read here; the service reports through the onWS callbacks
                // below.
                getAllGroups.call();

                return 1;
            }
        }.execute();
    }

    /**
     * Affichage d'un message d'information
     * @param msg
     */
    @Override
    public void openInfoMessage(String msg, ViewGroup layout) {
        // Affiche le message passé en paramètre
        final Dialog infos = new Dialog(this);
        // Android needs requestFeature to run before setContentView, so removing the title must
        // come first.
        infos.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        // The parent supplies only layout parameters; attachToRoot is false, so the view goes only
        // into the dialog.
        @SuppressLint({"InflateParams", "LocalSuppress"}) View infosLayout = inflater.inflate(R.layout.info_layout, layout, false);
        ((TextView)infosLayout.findViewById(R.id.your_info)).setText(msg);
        infos.setContentView(infosLayout);
        infos.show();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: it always opens the main menu and finishes this
        // screen.
        Intent actiMesBouteilles = new Intent(this, MenuPrincipalActivity.class);
        startActivity(actiMesBouteilles);
        this.finish();
    }

    //////////////////////////////////////////
    // Clicks

    /**
     * Click sur le bouton d'information
     * @param v
     */
    public void helpGroupes(View v) {
        openInfoMessage(getResources().getString(R.string.info_groupes), layout);
    }

    /**
     * Click sur gérer ma liste de groupes
     * @param v
     */
    public void gererGroupesClick(View v) {
        Intent actiGererGroupe = new Intent(this, SearchGroupActivity.class);
        startActivity(actiGererGroupe);
        this.finish();
    }


    /**
     * Shows allMessages; with 0 groups the nobottle label appears, and search shows only above 4
     * entries, so 4 hides it and 5 shows it.
     */
    public void majAffichageListe() {
        pgd.setVisibility(View.GONE);
        adapter.peuplerListe(allMessages);
        final ArrayList<GroupeMessages> messages = allMessages;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nobottle.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
                search.setVisibility(messages.size() <= 4 ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this screen gives the options menu no entries.
        return true;
    }

    /**
     * Quand un web service est terminé
     * @param ws
     */
    @Override
    public void onWSCompleted(BaseWS ws) {
        // Only DerniersGroupesCreesWS results are expected here; any other BaseWS would make this
        // cast throw ClassCastException.
        DerniersGroupesCreesWS dernierWs = (DerniersGroupesCreesWS) ws;
        super.onWSCompleted(ws);
        Log.d("firsttime", "onWsCompleted " + ws.getClass().toString());

        // Clearing before addAll replaces the earlier result instead of appending to it, so
        // repeated resumes do not duplicate groups.
        allMessages.clear();
        allMessages.addAll(dernierWs.groupesMessages);
        // View changes go through runOnUiThread so they run on the main thread, whichever thread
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
        // Shows the list again with whatever allMessages already holds: the last good result, or
        // an empty list with the nobottle label.
        super.onWSFailed(ws);
        Log.d("menuactivity", "onWsFailed " + ws.getClass().toString());
        runOnUiThread(() -> {
            pgd.setVisibility(View.GONE);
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
        // Unlike onWSFailed, the list is not shown again; only the progress view is hidden and a
        // toast names the service class, exception message and URL.
        runOnUiThread(() -> {
            pgd.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.une_erreur_est_survenue)
                            + " [ " + ws.getClass().toString() + " => " + e.getMessage() + " (" + ws.getFullUrl() + ") ]",
                    Toast.LENGTH_LONG).show();
        });
    }
}
