/*
 * Welcome screen that shows a loading dialog, copies the id of the last locally sent bottle into
 * the cache and requests write permission for external storage. If fewer than three categories are
 * loaded, it fetches them and waits for onWSCompleted; otherwise it redirects at once.
 * redirectionActivite reads extras t and v to open a message, a conversation or the main menu.
 * Each webservice callback dismisses the dialog on the UI thread before acting on the result.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.sqllite.BouteillesDAO;
import com.nornero.refonte.bouteillealamer.sqllite.CacheDAO;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetCategoriesMessagesWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetMessagesPrivesWs;

//=====================================================================================
// - Activite d'accueil : charge les categories si besoin puis redirige
//=====================================================================================
public class BienvenueActivity extends ActivityBase {


    /**
     * Shown in onCreate and dismissed by whichever path ends the loading.
     */
    ProgressDialog pgd;
    /**
     * Filled by redirectionActivite from extras t and v; id is read again in onWSCompleted when a
     * GetMessagesPrivesWs call completes.
     */
    String typeNotif = "";
    String id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenue);


        pgd = ProgressDialog.show(this, null,
                this.getResources().getString(R.string.chargement));
        // Copies the locally stored id of the last sent bottle into CacheDAO before any other
        // screen is opened.
        CacheDAO.setIdDerniereBouteilleEnvoyee(BouteillesDAO.getIdLastBouteilleEnvoyeeLocal());

        //permission d'acces a l'ecriture
        BouteilleApplication.checkPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, R.string.permission_write_storage, BienvenueActivity.this );



        // Chargement des categories
        AsyncTask<Integer, Integer, Integer> async = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                // Fewer than three categories counts as not loaded. The fetch then ends in
                // onWSCompleted, which dismisses the dialog and redirects, or in onWSFailed or
                // onWSError.
                if (Categories.getInstance().getCategories().size() < 3) {
                    new GetCategoriesMessagesWS(BienvenueActivity.this).call();
                } else {
                    // Redirection starts activities, so it is moved back to the UI thread; the
                    // dialog is closed first, as onWSCompleted does.
                    BienvenueActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                pgd.dismiss();
                            } catch (Exception e) {
                            }
                            BienvenueActivity.this.redirectionActivite();
                        }
                    });

                }
                // The result is not read, since the task defines no onPostExecute.
                return 1;
            }
        };
        async.execute();
    }


    public void redirectionActivite() {


        // With no extras, the main menu opens. Every branch that does not start a fetch finishes
        // this activity right away.
        if (this.getIntent().getExtras() != null) {
            try {
                // t selects the target and v carries its identifier; null or empty values fall
                // back to the main menu.
                typeNotif = this.getIntent().getExtras().getString("t");

                id = this.getIntent().getExtras().getString("v");

                if (typeNotif != null && id != null) {
                    if (!typeNotif.isEmpty() && !id.isEmpty()) {

                        // Types g and c fetch the message by id. This method runs on the UI thread
                        // here, so the call goes into an AsyncTask. onWSCompleted then opens
                        // LireActivity and finishes this activity.
                        if (typeNotif.equals("g") || typeNotif.equals("c")) {
                            // Copies the id just read, for use by the background call.
                            final String mId = this.id;
                            AsyncTask<Integer, Integer, Integer> async = new AsyncTask<Integer, Integer, Integer>() {
                                @Override
                                protected Integer doInBackground(Integer... params) {
                                    new GetMessageWS(BienvenueActivity.this, mId).call();
                                    return 1;
                                }
                            };
                            async.execute();

                        } else if (typeNotif.equals("p")) {

                            // Type p opens the conversation directly, passing v as conversationId.
                            Intent it = new Intent(BienvenueActivity.this, DetailConversationActivity.class);
                            it.putExtra("conversationId", id);

                            BienvenueActivity.this.startActivity(it);
                            finish();
                        } else {
                            // Any other non-empty type opens the main menu.
                            startActivity(new Intent(this, MenuPrincipalActivity.class));
                            finish();
                        }
                    } else {
                        startActivity(new Intent(this, MenuPrincipalActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(this, MenuPrincipalActivity.class));
                    finish();

                }
            } catch (Exception e) {
                // Any exception while reading the extras also falls back to the main menu.
                startActivity(new Intent(this, MenuPrincipalActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, MenuPrincipalActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        // Only request code 3, the code passed with the write-storage request in onCreate, is
        // handled; other codes are ignored.
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The outcome is kept in Account.externalStorageAllowed; a refusal also shows
                    // the permission message as a toast.
                    Account.externalStorageAllowed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_write_storage, Toast.LENGTH_LONG).show();
                    Account.externalStorageAllowed = false;
                }
            return;
            }
        }

    }

    /**
     * Ignores any extras and opens the main menu.
     */
    public void GoToNext(View view) {
        startActivity(new Intent(this, MenuPrincipalActivity.class));
        finish();
    }

    public void onWSCompleted(final BaseWS completedWs) {
        super.onWSCompleted(completedWs);
        // Dismissal and navigation are posted to the UI thread, where dialogs and activity starts
        // are handled.
        BienvenueActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    pgd.dismiss();
                } catch (Exception e) {
                }


                // Categories are now loaded, so redirectionActivite picks the target screen.
                if (completedWs instanceof GetCategoriesMessagesWS) {

                    redirectionActivite();


                }else if (completedWs instanceof  GetMessageWS) {
                    // The message was fetched for type g or c, and LireActivity shows it.
                    Intent intent = new Intent(BienvenueActivity.this, LireActivity.class);
                    startActivity(intent);
                    finish();
                } else if (completedWs instanceof  GetMessagesPrivesWs) {
                    // Uses the id field set earlier by redirectionActivite.
                    Intent intent = new Intent(BienvenueActivity.this, DetailConversationActivity.class);
                    intent.putExtra("conversationId", id);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    public void onWSFailed(BaseWS completedWs) {
        super.onWSFailed(completedWs);

        // Dismisses the dialog. The alert is only shown once BaseWS counts more than 3 failed
        // calls, for example at 4, so earlier failures show nothing and no redirection follows.
        BienvenueActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    pgd.dismiss();
                } catch (Exception e) {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(BienvenueActivity.this);
                builder.setMessage(BienvenueActivity.this.getResources().getString(R.string.verifiez_internet));

                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (BaseWS.getNbAppelsErreurs() > 3) {
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onWSError(BaseWS completedWs, Exception exception) {
        super.onWSError(completedWs, exception);

        // Unlike onWSFailed, any error shows the generic error alert at once; neither callback
        // navigates away from this screen.
        BienvenueActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    pgd.dismiss();
                } catch (Exception e) {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(BienvenueActivity.this);
                builder.setMessage(BienvenueActivity.this.getResources().getString(R.string.une_erreur_est_survenue));

                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries.
        return true;
    }
}
