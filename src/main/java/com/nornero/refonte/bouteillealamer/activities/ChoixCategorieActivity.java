/*
 * Lets the user pick one category from a radio list and hands the choice back to the calling
 * screen. Each onResume reloads the list from the Categories buffer in a background task and
 * rebuilds one button per entry on the UI thread. A selection puts the category id under result
 * and its label under resultTexte, sets RESULT_OK and finishes. The Back key is disabled on this
 * screen.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.R;

import java.util.ArrayList;

//=====================================================================================
// - Simple liste pour choisir une categorie
//=====================================================================================
public class ChoixCategorieActivity extends ActivityBase implements RadioGroup.OnCheckedChangeListener {

    RadioGroup rg;

    final int MSG_OK=0;
    final int MSG_ERROR=1;
    String idCat="";
    /**
     * Pairs of category id (first) and label (second), written in the background task and read by
     * the UI callbacks, whose button ids are indices into this list.
     */
    ArrayList<Pair<String,String>> cats;
    ProgressDialog pgd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choix_categorie);


    }

    @Override
    protected void onResume() {
        super.onResume();


        AsyncTask<Integer, Integer, Integer> async = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {

                cats = Categories.getInstance().getCategories();
                // The 1 or 0 returned here is not used; onPostExecute builds buttons from cats
                // either way, including for an empty list.
                if(cats.size() < 2) {
                    return 1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer i) {
                try {
                    if(pgd != null && pgd.isShowing()) {
                        pgd.dismiss();
                    }
                } catch(Exception e) {}
                rg = (RadioGroup)findViewById(R.id.radiogroupChoixcategorie);
                rg.setOrientation(RadioGroup.VERTICAL);
                // Cleared first so that each onResume rebuilds the list without duplicating
                // buttons.
                rg.removeAllViews();
                for(int r = 0; r < cats.size(); r++) {
                    RadioButton radiobutton = new RadioButton(ChoixCategorieActivity.this);
                    // The button id is the list index, so in onCheckedChanged a checkedId of 2
                    // selects cats.get(2).
                    radiobutton.setId(r);
                    radiobutton.setText(cats.get(r).second);
                    radiobutton.setTextColor(getResources().getColor(R.color.Black));
                    rg.addView(radiobutton);

                }
                rg.setOnCheckedChangeListener(ChoixCategorieActivity.this);

            }

            @Override
            protected void onPreExecute() {}
        };
        // The null argument is ignored by doInBackground.
        async.execute((Integer)null);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // checkedId is a position in cats, as assigned when the buttons were built.
        idCat = cats.get(checkedId).first;
        String resultTexte = cats.get(checkedId).second;
        Log.d("BalmServeur", "Categorie changee a " + cats.get(checkedId).first );
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.categorie_changee_a) + cats.get(checkedId).second, Toast.LENGTH_LONG).show();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", idCat);
        returnIntent.putExtra("resultTexte", resultTexte);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // retour desactive
    }
}
