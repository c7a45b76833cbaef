/*
 * Lists the current user's groups, with a help dialog, a link to group search and a text filter.
 * Each onResume loads the groups with MesGroupesWS on a background task. onWSCompleted stores them
 * in allMessages, and majAffichageListe pushes them to the adapter and toggles the empty message
 * and the search field. Typing in the search field filters the adapter's list. Failures redraw the
 * last loaded list and show a toast, and back returns to the main menu.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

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
import com.nornero.refonte.bouteillealamer.webseervices.groupes.MesGroupesWS;

import java.util.ArrayList;

public class MesGroupesActivity extends ActivityBase {

    RecyclerView bouteillesRecyclerView = null;

    public ListeGroupesAdapter adapter = null;

    TextView nobottle = null;

    TextView pgd = null;

    EditText search = null;

    LinearLayout layout = null;

    /**
     * Groups from the last successful MesGroupesWS response; kept as they are when a request
     * fails.
     */
    ArrayList<GroupeMessages> allMessages = new ArrayList<GroupeMessages>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_groupes);

        bouteillesRecyclerView = (RecyclerView) findViewById(R.id.mesBouteillesLayout);
        this.adapter = new ListeGroupesAdapter(this);
        bouteillesRecyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        bouteillesRecyclerView.setLayoutManager(layoutManager);

        layout = (LinearLayout) this.findViewById(R.id.layout_mes_groupes);

        nobottle = (TextView) this.findViewById(R.id.nobottle);
        pgd = (TextView) this.findViewById(R.id.pgd);

        search = (EditText) this.findViewById(R.id.search_mes_bouteilles);
        search.addTextChangedListener(searchWatcher);

    }

    private void showAlertConnexion()
    {
        Log.d("menuactivity", "show alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion).setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MesGroupesActivity.this, ConnexionActivity.class);
                MesGroupesActivity.this.startActivity(intent);
                MesGroupesActivity.this.finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume shows pgd and fetches the groups again off the UI thread; every callback
        // hides pgd.
        pgd.setVisibility(View.VISIBLE);

        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {

                MesGroupesWS ws = new MesGroupesWS(MesGroupesActivity.this);
                ws.call();

                return 1;
            }

        }.execute();

    }

    /**
     * Inflates info_layout with layout as parent only for layout parameters (attachToRoot false).
     * It puts the message in your_info and shows it in a dialog without a title bar.
     */
    @Override
    public void openInfoMessage(String message, ViewGroup layout)
    {
        final Dialog dialog = new Dialog(this);
        // requestFeature must come before setContentView below, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.info_layout, layout, false);

        TextView titre = (TextView) view.findViewById(R.id.your_info);

        titre.setText(message);
        dialog.setContentView(view);

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MenuPrincipalActivity.class);
        startActivity(intent);
        finish();
    }

    public void helpGroupes(View view)
    {
        openInfoMessage(this.getResources().getString(R.string.info_groupes), layout);
    }

    /**
     * Opens SearchGroupActivity and finishes this one, so the list is fetched again when this
     * screen is next created and resumed.
     */
    public void gererGroupesClick(View view)
    {
        Intent intent = new Intent(this, SearchGroupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * nobottle shows only for an empty list. The search field appears only for more than four
     * groups: 4 hides it, 5 shows it.
     */
    public void majAffichageListe() {
        pgd.setVisibility(View.GONE);

        adapter.peuplerListe(allMessages);

        final ArrayList<GroupeMessages> messages = allMessages;

        runOnUiThread(new Runnable() {
            public void run() {
                nobottle.setVisibility((messages.size() == 0) ? View.VISIBLE : View.GONE);
                search.setVisibility((messages.size() <= 4) ? View.GONE : View.VISIBLE);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Casts without checking the type, because MesGroupesWS is the only web service this screen
     * starts.
     */
    @Override
    public void onWSCompleted(BaseWS ws) {

        final MesGroupesWS mesGroupesWS = (MesGroupesWS) ws;

        super.onWSCompleted(ws);
        Log.d("firsttime", "onWsCompleted " + ws.getClass().toString());

        allMessages.clear();
        // Replaces the previous contents rather than appending, so repeated resumes do not
        // duplicate groups.
        allMessages.addAll(mesGroupesWS.groupesMessages);

        runOnUiThread(new Runnable() {
            public void run() {
                pgd.setVisibility(View.GONE);
                majAffichageListe();
            }
        });

    }

    @Override
    public void onWSFailed(BaseWS ws) {
        super.onWSFailed(ws);
        Log.d("menuactivity", "onWsFailed " + ws.getClass().toString());

        runOnUiThread(new Runnable() {
            public void run() {

                pgd.setVisibility(View.GONE);

                majAffichageListe();
                // The list is redrawn first, so on a first-load failure nobottle shows while the
                // toast asks the user to check the connection.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
            }
        });

    }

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

    /**
     * Filters the adapter by the field's whole current text after each edit; the other two
     * callbacks do nothing.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            adapter.filtrerParTerme(search.getText().toString());

        }

        public void  	beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void  	onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

    };
}
