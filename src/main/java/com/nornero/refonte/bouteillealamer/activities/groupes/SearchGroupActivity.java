/*
 * Searches groups by keyword, lists the matches, and offers to create a group under the searched
 * name when nothing matches. A search starts either from the "search" extra at launch or from
 * clickSearch. lancerRecherche stores the words in searchWords, hides the keyboard and runs a
 * RechercheGroupeWS request on a background task while a progress dialog shows. onWSCompleted,
 * onWSFailed and onWSError then dismiss that dialog on the UI thread and either fill the adapter,
 * reveal the create button, or show an error alert. searchWords is shared state: the no-result
 * label and the name handed to CreerGroupeActivity both read it, so it always holds the last
 * search launched.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeGroupesAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.RechercheGroupeWS;

import java.util.ArrayList;

public class SearchGroupActivity extends ActivityBase {

    EditText textSearch;

    /**
     * Words of the last search launched. It stays empty until a search runs, and is read by the
     * no-result label and by creerGroupeClick.
     */
    String searchWords = "";

    Button creerGroupe = null;

    /**
     * Null until the first search posts its dialog, which is why both result paths check it before
     * dismissing.
     */
    ProgressDialog pgd;

    /**
     * Shared by every search; each outcome repopulates it, including with an empty list.
     */
    ListeGroupesAdapter adapter = null;

    RecyclerView groupes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_group);
        groupes = (RecyclerView) findViewById(R.id.resultsLayout);
        textSearch = (EditText)findViewById(R.id.mots_recherche);
        creerGroupe = (Button)findViewById(R.id.btnCreerGroupe);
        adapter = new ListeGroupesAdapter(SearchGroupActivity.this);
        groupes.setAdapter(adapter);

        groupes.setLayoutManager(new LinearLayoutManager(this));

        // Extras are absent when the screen is opened without a search; searchWords then stays
        // empty and no search runs.
        Bundle extras = getIntent().getExtras();

        if(extras!=null)
        {
            searchWords = extras.getString("search", "");

        }
        // Same three-character minimum as clickSearch, except the extra is not trimmed, so
        // surrounding spaces count here. For example, "ab" opens an empty screen while "abc"
        // searches at once.
        if(searchWords.length()>2)
        {
            lancerRecherche(searchWords);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true without adding any item, so no options menu entries appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Starts a search for the given words; any previous results stay on screen until the new
     * outcome arrives.
     */
    public void lancerRecherche(String words)
    {
        // Stored before the task starts so the result handlers and creerGroupeClick use these
        // words, not the previous ones.
        searchWords = words;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // AsyncTask keeps the network call off the UI thread.
        new  AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... arg0) {
                RechercheGroupeWS ws = new RechercheGroupeWS(SearchGroupActivity.this,searchWords);
                // A ProgressDialog must be created on the UI thread, so it is posted from the
                // background thread.
                SearchGroupActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        pgd = ProgressDialog.show(SearchGroupActivity.this, null, SearchGroupActivity.this.getResources().getString(R.string.chargement));
                    }
                });
                // Runs on the background thread; its outcome is handled by the onWS overrides
                // below.
                ws.call();
                return null;
            }
        }.execute();
    }

    public void clickSearch(View v)
    {
        // Trimmed, so surrounding spaces do not count toward the three-character minimum.
        // A refused text does not replace the words of the last search.
        String mots = textSearch.getText().toString().trim();

        // For example, " ab " trims to "ab" (2 characters) and only shows the toast.
        if(mots.length()<3)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.recherche3chars), Toast.LENGTH_LONG).show();

        }
        else
        {
           lancerRecherche(mots);
        }
    }

    /**
     * searchWords may still be empty here if no search has run yet.
     */
    public void creerGroupeClick(View v)
    {
        Intent intent = new Intent(SearchGroupActivity.this,CreerGroupeActivity.class);
        intent.putExtra("nom_groupe", searchWords);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving the creation screen does
        // not return to it.
        finish();
    }

    /**
     * Replaces the default back behaviour with an explicit return to the main menu, closing this
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(SearchGroupActivity.this,MenuPrincipalActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    public void onWSCompleted(BaseWS ws) {

        // super runs first for every service; only RechercheGroupeWS results update this screen.
        super.onWSCompleted(ws);
        if(ws instanceof RechercheGroupeWS)
        {

            RechercheGroupeWS rws = (RechercheGroupeWS)ws;
            // Captured before posting, so the Runnable reads this completion's list.
            ArrayList resultats = rws.groupesMessages;
            Log.d("search", "recus activity : " + (new Integer(resultats.size())).toString() + " resultats ");
            // UI changes are posted with runOnUiThread because this handler may be called from a
            // non-UI thread.
            SearchGroupActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if(SearchGroupActivity.this.pgd!=null && SearchGroupActivity.this.pgd.isShowing())
                    {
                        SearchGroupActivity.this.pgd.dismiss();
                    }
                    // Any result hides the create-group button; an empty list empties the adapter
                    // and offers creation under the searched name instead.
                    if(resultats.size()>0)
                    {
                        creerGroupe.setVisibility(View.GONE);
                        Log.d("search", "adapter activity : " + (new Integer(resultats.size())).toString() + " resultats ");
                        adapter.peuplerListe(resultats);
                        // Shows the count followed by the localized word, for example "3 " plus
                        // the resultats string.
                        Toast.makeText(getApplicationContext(), (new Integer(resultats.size())).toString()+" "+getResources().getString(R.string.resultats), Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        // Each occurrence of the placeholder "groupename" in the resource text is
                        // replaced by the searched words.
                        String s = getResources().getString(R.string.groupe_non_trouve).replace("groupename", searchWords);
                        creerGroupe.setText(s);
                         creerGroupe.setVisibility(View.VISIBLE);
                        adapter.peuplerListe(resultats);
                    }
                }});

        }

    }

    @Override
    public void onWSFailed(BaseWS ws) {
        // Turns a failure into an error carrying the inherited messageErreur, so both paths end in
        // the same alert.
        onWSError(ws, new Exception(messageErreur));
    }

    @Override
    public void onWSError(BaseWS ws, Exception e) {
        super.onWSError(ws, e);
        // Errors from other services get only the base handling, with no dialog here.
        if(ws instanceof RechercheGroupeWS)
        {
            SearchGroupActivity.this.runOnUiThread(new Runnable(){
                public void run() {
                    // Dismisses the progress dialog before the alert so the two do not stack.
                    if (pgd != null && pgd.isShowing()) pgd.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SearchGroupActivity.this);
                    builder.setMessage(R.string.une_erreur_est_survenue);
                    builder.setNegativeButton("OK",new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }});
        }
    }

}
