/*
 * Shows a disclaimer screen that can be left only by its button, which opens BienvenueActivity and
 * closes this one.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nornero.refonte.bouteillealamer.R;

public class DisclaimerActivity extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);
    }
    
    
    /**
     * Empty, so Back does nothing here.
     */
    @Override
    public void onBackPressed()
    {
        
    }
    
    public void GoToNext(View v)
    {
        Intent i = new Intent(this, BienvenueActivity.class);
        startActivity(i);
        // Finishing means Back from the welcome screen does not return here.
        finish();
    }
}
