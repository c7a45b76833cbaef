/*
 * Lets the user pick English or French, then opens the welcome screen once two background requests
 * have answered. Choosing a flag stores the language and fetches the message categories in that
 * language. On resume, a premium check runs when an account exists; when none does, that check is
 * counted as already answered. Every web service callback, whether completion, failure or error,
 * marks its request as answered by comparing the instance with the stored fields, and goToNext
 * then checks both flags on the UI thread.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.GetCategoriesMessagesWS;
import com.nornero.refonte.bouteillealamer.webseervices.IsPremiumWs;

public class SelectionLangueActivity extends ActivityBase
{
    /**
     * Kept so updateWSStatus can tell the two requests apart by identity; each field is replaced
     * by the next call of its kind.
     */
    GetCategoriesMessagesWS wsG = null;
    IsPremiumWs wsI = null;

    /**
     * Both flags must be true before leaving; a failed or erroneous request also sets its flag, so
     * leaving never depends on success.
     */
    boolean isPremiumReturned = false;
    boolean getCategoriesReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_langue);
    }
    @Override
    protected void onResume()
    {
        super.onResume();


        if (Account.getInstance().getAccount() == null)
        {
            // With no account there is nothing to check, so only the categories request is
            // awaited; goToNext does nothing until a flag has been clicked and its request has
            // answered.
            isPremiumReturned = true;
            goToNext();
        }
        else
        {
            new AsyncTask<Integer, Integer, Integer>()
            {
                String nomCompte = "";
                String password = "";
                String emailRecup;

                @Override
                protected void onPreExecute()
                {
                }

                @Override
                protected Integer doInBackground(Integer... params)
                {
                    // Assigned before call() runs, so updateWSStatus can match this request's
                    // callback to it.
                    wsI = new IsPremiumWs(SelectionLangueActivity.this, Account.getInstance().getAccount());
                    wsI.call();

                    return 1;
                }

            }.execute((Integer) null);
        }
    }

    public void flagClickedEn(View view)
    {
        PreferencesFactory.sharedInstance().setLanguageEn();

        new AsyncTask<Integer, Integer, Integer>()
        {

            @Override
            protected void onPreExecute()
            {


            }

            @Override
            protected Integer doInBackground(Integer... params)
            {
                // A second flag click replaces wsG, so a callback from the earlier request no
                // longer matches and only the latest one sets getCategoriesReturned.
                wsG = new GetCategoriesMessagesWS(SelectionLangueActivity.this, "en");
                wsG.call();
                return 1;
            }

        }.execute((Integer) null);
    }

    public void flagClickedFr(View view)
    {
        PreferencesFactory.sharedInstance().setLanguageFr();

        new AsyncTask<Integer, Integer, Integer>()
        {

            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Integer doInBackground(Integer... params)
            {
                wsG = new GetCategoriesMessagesWS(SelectionLangueActivity.this, "fr");
                wsG.call();
                return 1;
            }

        }.execute((Integer) null);
    }

    /**
     * Empty: the back key does nothing here, so the screen is left only through goToNext.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onWSCompleted(BaseWS ws)
    {
        updateWSStatus(ws);
    }

    @Override
    public void onWSFailed(BaseWS ws)
    {

        updateWSStatus(ws);
    }

    @Override
    public void onWSError(BaseWS ws, Exception e)
    {
        updateWSStatus(ws);
    }

    private void updateWSStatus(BaseWS ws)
    {
        if (ws == wsG)
            getCategoriesReturned = true;
        if (ws == wsI)
            isPremiumReturned = true;

        goToNext();
    }

    public void goToNext()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both answers can queue this before either runs: the first one moves on.
                if (getCategoriesReturned && isPremiumReturned && !isFinishing())
                {
                    startActivity(new Intent(SelectionLangueActivity.this, BienvenueActivity.class));
                    finish();
                }
            }
        });
    }
}
