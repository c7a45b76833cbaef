/*
 * Lets the user create a discussion group from a name and a description. The name may be prefilled
 * from the "nom_groupe" intent extra. GoCreateGroupe checks the trimmed lengths, then shows a
 * progress dialog and calls CreerGroupeWS on a background thread. The onWS callbacks react only to
 * CreerGroupeWS: success opens the main menu and finishes, while failure or error dismisses the
 * dialog and shows a network warning. Back also goes to the main menu.
 */
package com.nornero.refonte.bouteillealamer.activities.groupes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.ActivityBase;
import com.nornero.refonte.bouteillealamer.activities.MenuPrincipalActivity;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.groupes.CreerGroupeWS;

public class CreerGroupeActivity extends ActivityBase {

    EditText txtTitre = null;
    EditText txtDescription = null;



    /**
     * Created in onPreExecute and closed by the callbacks or by onResume.
     */
    ProgressDialog pgd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creer_groupe);

        txtTitre = (EditText) findViewById(R.id.txtNomGroupe);
        txtDescription = (EditText) findViewById(R.id.txtDescGroupe);

        // The proposed name is optional: an intent without extras leaves the field empty.
        Bundle extras = getIntent().getExtras();

        String messageTitre = extras == null ? "" : extras.getString("nom_groupe","");
        if (messageTitre.length()>0) {
            txtTitre.setText(messageTitre);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // A progress dialog still showing when the activity comes back to the foreground is
        // closed, and any exception from dismiss is ignored.
        if (pgd != null) {
            if (pgd.isShowing()) {

                try {
                    pgd.dismiss();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Vérifie la longueur du nom et de la description puis lance la création du groupe.
     * @param v
     */

    public void GoCreateGroupe(View v) {
        // Trimming first means spaces don't count: "  ab  " becomes "ab", length 2, and is
        // rejected.
        String nomGroupe = txtTitre.getEditableText().toString().trim();
        String descGroupe = txtDescription.getEditableText().toString().trim();

        // Accepted names have 3 to 300 characters inclusive. The name is checked first, so only
        // one warning appears per tap.
        if ((nomGroupe.length() < 3) || (nomGroupe.length() > 300)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.warning_longueur_titre_groupe), Toast.LENGTH_LONG).show();
        } else {
            // Accepted descriptions have 3 to 700 characters inclusive.
            if ((descGroupe.length() < 3) || (descGroupe.length() > 700)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.warning_longueur_desc_groupe), Toast.LENGTH_LONG).show();
            } else {


                // Création du groupe
                AsyncTask<Integer, Integer, Integer> msgInformatifWS = new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs on the UI thread before doInBackground, so the dialog
                        // is up before the call starts.
                        pgd = ProgressDialog.show(CreerGroupeActivity.this, null, getResources().getString(R.string.chargement), true, true, null);

                    }

                    @Override
                    protected Integer doInBackground(Integer... params) {
                        String idGroupe = "";

                        // Uses the trimmed values captured from the enclosing method; the result
                        // is reported through the onWS callbacks, not the return value.
                        CreerGroupeWS cgWs = new CreerGroupeWS(CreerGroupeActivity.this, nomGroupe, descGroupe, idGroupe);
                        cgWs.call();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {

                    }
                }.execute((Integer) null);
            }
        }
    }

    @Override
    public void onWSCompleted(BaseWS ws) {

        // Exact class match, so a subclass of CreerGroupeWS is ignored.
        if (ws.getClass() == CreerGroupeWS.class) {

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A dialog that is already gone does not stop the toast and the navigation.
                        try { pgd.dismiss(); } catch (Exception e) {}
                        String msg = getResources().getString(R.string.groupe_cree);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                        Intent intentMenu = new Intent(CreerGroupeActivity.this, MenuPrincipalActivity.class);
                        startActivity(intentMenu);

                        // Finishing removes the form, so back from the menu does not return to it.
                        finish();
                    } catch (Exception E) {
                    }
                }
            });
        }
    }

    @Override
    public void onWSFailed(BaseWS ws) {
        if (ws.getClass() == CreerGroupeWS.class) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throws if the dialog was never created; the catch lets the warning still
                        // show.
                        pgd.dismiss();

                    } catch (Exception e) {

                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWSError(BaseWS ws, Exception e) {
        if (ws.getClass() == CreerGroupeWS.class) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pgd.dismiss();

                    } catch (Exception e) {

                    }
                    // Errors show the same connection warning as failures, without the exception
                    // details.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.verifiez_internet), Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        // Back opens a fresh main menu instead of returning to the previous screen.
        startActivity(new Intent(this, MenuPrincipalActivity.class));
        finish();
    }
}
