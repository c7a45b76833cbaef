/*
 * Startup screen that resets the shared buffers, then goes straight to the language choice when no
 * language is stored, or to the welcome screen otherwise. Any "t" and "v" string extras it was
 * started with are passed along to that screen.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.Buffers.Chatbox;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.ResultatsRecherche;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;

public class SplashscreenActivity extends Activity
{
    Intent next;
    boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
    }

    /**
     * Replaces each shared buffer with a new instance, so the next screen does not see the
     * instances that were used before.
     */
    protected void initSingletons()
    {

        Account.forceNouvelleInstance();
        Categories.forceNouvelleInstance();
        Chatbox.forceNouvelleInstance();
        Conversations.forceNouvelleInstance();
        DefiDuJour.forceNouvelleInstance();
        Messages.forceNouvelleInstance();
        ResultatsRecherche.forceNouvelleInstance();
        UserId.forceNouvelleInstance();
    }

    AsyncTask<Void, Void, Void> nextLaunch = new AsyncTask<Void, Void, Void>()
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try{
                Thread.sleep(1000);
            }catch (InterruptedException e){}

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            startActivity(next);
            finish();
        }
    };

    @Override
    protected void onResume()
    {
        // Runs on every resume, before the language preference is read and before the next screen
        // starts.
        initSingletons();
        super.onResume();

        // A null language means none has been chosen yet.
        if (PreferencesFactory.sharedInstance().getLanguage() == null)
            next =  new Intent(this, SelectionLangueActivity.class);
        else
            next =  new Intent(this, BienvenueActivity.class);

        // Copied only when the intent carries extras; a missing "t" or "v" is then put as null.
        if(getIntent().getExtras() != null)
        {
            next.putExtra("t", getIntent().getStringExtra("t"));
            next.putExtra("v", getIntent().getStringExtra("v"));
        }

        startActivity(next);
        // finish removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
        firstResume = false;
    }

}
