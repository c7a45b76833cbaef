/*
 * Runs the chat screen: it polls the shoutbox every two seconds while an account exists, and it
 * sends new messages. Polling is a Handler-posted runnable that starts a GetShoutboxWS request on
 * an AsyncTask and posts itself again. The timerWork flag ends that chain, onStop removes it, and
 * onResume clears the Chatbox buffer and posts it anew. Sending checks the pseudo and the message,
 * then runs AddShoutWS in the background. The callbacks hand UI work to the main thread, where
 * they update the list from the shared Chatbox buffer and clear the input; AddShoutWS completion
 * also saves the pseudo.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Chatbox;
import com.nornero.refonte.bouteillealamer.ChatMessage;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.adapters.ListeChatsAdapter;
import com.nornero.refonte.bouteillealamer.webseervices.AddShoutWS;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetShoutboxWS;

import java.util.ArrayList;

public class ShoutboxActivity extends ActivityBase
{
    ProgressDialog pgd = null;

    RecyclerView bouteilles = null;
    ArrayList<ChatMessage> userMessages = new ArrayList<ChatMessage>();

    EditText txtPseudo = null;
    EditText txtMessage = null;
    CheckBox checkboxStatut = null;
    TextView typeChat = null;

    /**
     * These hold the values read at the last send click; onWSCompleted saves lePseudo from here,
     * so a later click before completion changes what is saved.
     */
    String lePseudo = null;
    String leMessage = null;
    Boolean withStatut = false;
    /**
     * Checked at the start of each refresh run; false stops the chain because the runnable then
     * returns without posting itself again.
     */
    Boolean timerWork = true;

    ListeChatsAdapter adapter = null;
    Handler mHandler;

    /**
     * Each run fetches shouts newer than the Chatbox's last shout id, sending "premium" only for
     * premium users, and posts itself again 2000 ms later. The repost does not wait for the fetch,
     * so a slow request can still be running when the next one starts.
     */
    private final Runnable m_refreshChatbox = new Runnable()
    {
        public void run()
        {
            if (timerWork == false)
                return;

            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... voids)
                {
                    new GetShoutboxWS(ShoutboxActivity.this, Chatbox.getInstance().getLastShoutId(), BouteilleApplication.isPremium ? "premium" : "").call();

                    return null;
                }
            }.execute();

            mHandler.postDelayed(m_refreshChatbox, 2 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoutbox);

        bouteilles = (RecyclerView) findViewById(R.id.listeMessagesChatLayout);
        adapter = new ListeChatsAdapter(new ArrayList<ChatMessage>(), this);
        bouteilles.setAdapter(adapter);
        bouteilles.setLayoutManager(new LinearLayoutManager(this));

        // Récupération des Edit Text
        txtPseudo = (EditText) findViewById(R.id.editPseudoChat);
        txtMessage = (EditText) findViewById(R.id.editMessageChat);
        checkboxStatut = (CheckBox) findViewById(R.id.statutChat);
        typeChat = (TextView) findViewById(R.id.typechattexte);
        // Le pseudo est directement rempli
        txtPseudo.setText(PreferencesFactory.sharedInstance().getLastPseudoUsed());


        // The return skips the Handler creation below, so without an account mHandler stays null;
        // this is why mHandler calls in other methods sit inside try blocks.
        if (Account.getInstance().hasAccount() == false)
        {
            showAlertConnexion();
            return;
        }
        interdireSiInactif();
        Chatbox.getInstance().RAZ();

        // The Handler is created on the UI thread here, so the refresh runnable and its timerWork
        // check run on that thread.
        mHandler = new Handler();
        mHandler.postDelayed(m_refreshChatbox, 2 * 1000);
    }

    public void interdireSiInactif()
    {
        PreferencesFactory.sharedInstance().isUserActif();
    }



    @Override
    protected void onStop()
    {
        super.onStop();

        // Removing the pending run stops polling while the screen is hidden; the catch covers a
        // null mHandler.
        try
        {mHandler.removeCallbacks(m_refreshChatbox);} catch (Exception e){}
    }

    private void showAlertConnexion()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion);
        // Not cancelable, so the only way out is the OK button, which opens ConnexionActivity and
        // closes this screen.
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                Intent creerCompte = new Intent(ShoutboxActivity.this, ConnexionActivity.class);
                startActivity(creerCompte);
                finish();
            }
        });

        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    public void onClickStartStop(View view)
    {
        // Turning refresh on posts a new run, since an ended chain no longer posts itself; turning
        // it off only lets the next run return.
        timerWork = !timerWork;

        if (timerWork == true)
        {
            Toast.makeText(this, "auto refresh ON", Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(m_refreshChatbox, 2 * 1000);
        }
        else
            Toast.makeText(this, "auto refresh OFF", Toast.LENGTH_SHORT).show();


    }

    public void onClickEnvoyerChat(View view)
    {
        lePseudo = txtPseudo.getText().toString().trim();
        leMessage = txtMessage.getText().toString().trim();
        withStatut = checkboxStatut.isChecked();

        // The pseudo is trimmed first, so "  ab " counts as two characters and is refused with a
        // toast; three or more are accepted.
        if (lePseudo.length() < 3)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.veuillez_saisir_pseudo), Toast.LENGTH_LONG).show();
            // Veuillez saisir un pseudo
            return;
        }

        // An empty or blank message is dropped without any feedback.
        if (leMessage.length() < 1)
            return;

        new AsyncTask<Integer, Integer, Integer>()
        {

            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected Integer doInBackground(Integer... params)
            {
                // The worker reads lePseudo, leMessage and withStatut when it runs, so they hold
                // whatever the most recent click stored.
                new AddShoutWS(ShoutboxActivity.this, lePseudo, leMessage, withStatut, BouteilleApplication.isPremium ? "premium" : "").call();

                return 1;
            }

        }.execute((Integer) null);
    }

    @Override
    protected void onResume()
    {
        if(BouteilleApplication.isPremium)
        {
            typeChat.setText("CHATBOX PREMIUM");
        }else{
            typeChat.setText("CHATBOX");
        }
        super.onResume();

        // Vidage des messages
        timerWork = false;
        Chatbox.getInstance().RAZ();
        // Ending with timerWork true means every resume turns auto refresh back on, even after the
        // user switched it off.
        timerWork = true;
        // onStop removed the refresh: it starts again (no account: mHandler is null)
        try
        {mHandler.removeCallbacks(m_refreshChatbox); mHandler.postDelayed(m_refreshChatbox, 2 * 1000);} catch (Exception e){}
    }


    @Override
    public void onBackPressed()
    {
        timerWork = false;
        startActivity(new Intent(this, MenuPrincipalActivity.class));
        finish();
    }

    @Override
    public void onWSCompleted(BaseWS ws)
    {
        Log.d("shoutboxactivity", "onWsCompleted " + ws.getClass().toString());

        // An exact class test: a subclass of GetShoutboxWS would not match here, unlike the
        // instanceof test below.
        if (ws.getClass() == GetShoutboxWS.class)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The adapter gets the latest batch and the shout id it starts from, both read
                    // from the shared Chatbox buffer on the UI thread.
                    adapter.peuplerListeFromMessages(
                            Chatbox.getInstance().getLastMessagesReceived(),
                            Chatbox.getInstance().getFromShoutId()
                    );
                }
            });

        }
        if (ws instanceof AddShoutWS)
        {
            // Saved for the next onCreate, which fills the pseudo field with it.
            PreferencesFactory.sharedInstance().setLastPseudoUsed(lePseudo);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    PreferencesFactory factory = PreferencesFactory.sharedInstance();

                    // The usage warning appears only when the preferences say it is due, and
                    // setDateDernierWarning records that it was shown right away.
                    if (factory.isWarningNecessaire())
                    {
                        factory.setDateDernierWarning();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.warning_utilite),
                                Toast.LENGTH_LONG).show();
                    }
                    // vide le cmt
                    txtMessage.setText("");
                    Toast.makeText(ShoutboxActivity.this, R.string.commentaire_envoye, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWSFailed(BaseWS ws)
    {
        Log.d("chatbox", "onWsFailed " + ws.getClass().toString());
        // Failures at or below the threshold are only logged: with a global error count of 3
        // nothing is shown, and with 4 the connection toast appears.
        if (BaseWS.getNbAppelsErreurs() > 3)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.verifiez_internet),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWSError(BaseWS ws, Exception e)
    {
        Log.d("chatbox", "onWsError " + ws.getClass().toString());
        // Unlike failures, every error of any request shows a toast at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.une_erreur_est_survenue),
                Toast.LENGTH_LONG).show();
            }
        });
    }

}
