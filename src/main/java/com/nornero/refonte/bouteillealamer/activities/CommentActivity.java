/*
 * Lets a signed-in user post a comment on a message: onClick validates the pseudonym and text,
 * then sends them through a web-service call on a background task. Text longer than 1500
 * characters is posted as several comments, because onWSCompleted resends the unsent tail kept in
 * leReste until it is empty. The completion, failure and error handlers all close the shared
 * progress dialog pgd on the UI thread. Only the final success saves the pseudonym and closes the
 * screen; back navigation goes to reading or reception depending on whether a current message is
 * buffered.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.PublierCommentaireWS;

public class CommentActivity extends ActivityBase implements View.OnClickListener {
    private EditText commentaire,pseudo;
    private ImageView boutonEnvoyer;
    private CheckBox checkboxStatut;
    private Boolean withStatut;
    private String lePseudo;
    private String messageId;
    private BALMMessage msg;
    private Bitmap messageBitmap = null;
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is raised again on every resume, not only in onCreate.
        Messages.getInstance().updateMessagesSuivis = true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);
        // Without an account, onCreate returns before any view is bound or listener set, so the
        // non-cancelable alert is the only way on.
        if (!Account.getInstance().hasAccount()) {
            showAlertConnexion();
            return ;
        }
        msg = Messages.currentMessageBuffer;
        Messages.getInstance().updateMessagesSuivis = true;
        commentaire = (EditText) findViewById(R.id.editCommentaire);
        pseudo = (EditText) findViewById(R.id.pseudoJeterComment);
        // Prefilled with the pseudonym saved after the last fully sent comment.
        pseudo.setText(PreferencesFactory.sharedInstance().getLastPseudoUsed());
        boutonEnvoyer = (ImageView) findViewById(R.id.buttonCommenter);
        checkboxStatut = (CheckBox) findViewById(R.id.statutComm);

        boutonEnvoyer.setOnClickListener(this);

            // The launching intent must carry a "messageId" extra, since getExtras() is
            // dereferenced directly; every chunk is posted to this id.
            messageId = getIntent().getExtras().getString("messageId");

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comment, menu);
        return true;
    }
    public void onClick(View v) {


        // These are stored in fields rather than locals because the background task and the later
        // chunk resends in onWSCompleted read them from here.
        lePseudo = pseudo.getText().toString().trim();
        textComment = commentaire.getText().toString().trim();
        withStatut = checkboxStatut.isChecked();
        if (v == boutonEnvoyer) {
            // Both checks run on the trimmed text and need at least 3 characters, so " ab "
            // becomes "ab" (length 2) and is rejected.
            if (lePseudo.length() < 3) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.veuillez_saisir_pseudo), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (textComment.length() < 3) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saisissez_bien_champs), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // The task's return value is unused and it has no onPostExecute, so the onWS callbacks
            // are the ones that dismiss pgd.
            new AsyncTask<Integer, Integer, Integer>() {


                @Override
                protected void onPreExecute() {
                    pgd = ProgressDialog.show(CommentActivity.this, null, getResources().getString(R.string.envoi_de_votre_reponse), true);

                }

                @Override
                protected Integer doInBackground(Integer... params) {
                    envoyerCommentaire(messageId, textComment, withStatut, lePseudo);
                    return 1;
                }

            }.execute((Integer) null);
        }




    }

    /**
     * Holds the part of the comment not yet sent; an empty string means the last chunk has gone
     * out.
     */
    private String leReste = "";
    ProgressDialog pgd = null;
    String textComment;
    private void envoyerCommentaire(String msgId, String texte, Boolean aStatut, String monPseudo) {
        String txt = texte;
        // For a 3200-character text, the first call sends 1500 characters plus the continuation
        // string and pseudonym, leaving 1700. The next call sends 1500 and leaves 200, and the
        // third sends those 200 with the pseudonym, so three comments are posted. The suffix is
        // added after the cut, so a sent body can exceed 1500 characters.
        if (txt.length() > 1500) {
            String part1 = txt.substring(0, 1500);
            leReste = txt.substring(1500);
            txt = part1 + getResources().getString(R.string.suite_en_commentaire) + " [" + monPseudo + "]";
        } else {
            leReste = "";
            txt += " [" + monPseudo + "]";
        }
        new PublierCommentaireWS(this, msgId, txt, aStatut, monPseudo).call();
    }
    @Override
    public void onWSCompleted(final BaseWS baseWS) {
        // An exact class comparison, so a subclass of PublierCommentaireWS would not be handled
        // here.
        if (baseWS.getClass() == PublierCommentaireWS.class) {
            // "KO2" stops the chain, so no later chunks are sent.
            if (((PublierCommentaireWS)baseWS).codeRetour.equals("KO2")) {
                // Here pgd is dismissed without a null check; any exception from the dismissal or
                // the toast is swallowed.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            pgd.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.vousetesfiltre), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }
                });
                return ;
            }
            if (leReste.length() > 0) {
                // Each chunk is sent only after the previous one has completed, so the chunks
                // arrive in order. messageId, withStatut and lePseudo come from the fields set in
                // onCreate and onClick.
                envoyerCommentaire(messageId, leReste, withStatut, lePseudo);
            } else {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (pgd != null)
                                if (pgd.isShowing())
                                    pgd.dismiss();
                        } catch (Exception e) {

                        }
                        // Reached only after the last chunk, so a chain stopped by KO2 or by a
                        // failure saves nothing and leaves the screen open.
                        PreferencesFactory.sharedInstance().setDateDernierMessageUtile();
                        PreferencesFactory.sharedInstance().setLastPseudoUsed(lePseudo);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.commentaire_envoye), Toast.LENGTH_LONG).show();
                        CommentActivity.this.finish();
                    }
                });
            }
        }
    }
    @Override
    public void onWSFailed(final BaseWS baseWS) {
        if (baseWS.getClass() == PublierCommentaireWS.class) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pgd != null)
                            if (pgd.isShowing())
                                pgd.dismiss();
                    } catch (Exception e) {

                    }
                    // No error toast is shown while BaseWS.cancelAllCalls is set.
                    if (!BaseWS.cancelAllCalls)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    @Override
    public void onWSError(final BaseWS baseWS, Exception e) {
        if (baseWS.getClass() == PublierCommentaireWS.class) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (pgd != null)
                            if (pgd.isShowing())
                                pgd.dismiss();
                    } catch (Exception e) {

                    }
                    // Every error on this call is reported as an already-reserved pseudonym,
                    // whatever the exception.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ce_pseudo_est_deja_reserve), Toast.LENGTH_LONG).show();

                }
            });
        }
    }
    @Override
    public void onBackPressed() {
        // Both branches clear this marker, open the next screen and finish, so this activity never
        // stays in the back stack.
        Messages.getInstance().ecranAvantLireMessage = "";
        if (Messages.currentMessageBuffer != null) {
            Intent intent = new Intent(this, LireActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, ReceptionActivity.class);
            startActivity(intent);
            finish();
        }
    }
    private void showAlertConnexion() {
        AlertDialog.Builder popupAlert = new AlertDialog.Builder(CommentActivity.this);
        popupAlert.setMessage(R.string.besoin_connexion);
        // Because the dialog cannot be cancelled, the user must press OK, which opens the sign-in
        // screen and closes this one.
        popupAlert.setCancelable(false);
        popupAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface popupAlert, int id) {
                popupAlert.dismiss();
                Intent intentConnexion = new Intent(CommentActivity.this, ConnexionActivity.class);
                startActivity(intentConnexion);
                CommentActivity.this.finish();
            }
        });
        popupAlert.show();
    }
}
