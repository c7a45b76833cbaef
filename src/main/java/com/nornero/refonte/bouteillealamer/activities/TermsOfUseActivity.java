/*
 * Shows the terms page in a WebView with a checkbox for accepting them, and keeps the user here
 * until they are accepted. Checking the box records acceptance in UserId and runs the back logic.
 * That logic returns to the caller or, when the screen was started with a "redirect" extra, opens
 * account creation; without acceptance, back only shows a reminder dialog.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.R;

public class TermsOfUseActivity extends AppCompatActivity
{
    private WebView webView;
    private CheckBox accepter;
    boolean redirectToInscription=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        accepter = (CheckBox) findViewById(R.id.accepter);
        webView =(WebView)findViewById(R.id.webView1);
        // No cache, so the page is loaded from the network each time rather than from an earlier
        // copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Only the presence of the extra counts; its value is ignored.
        if(getIntent().hasExtra("redirect"))
            redirectToInscription = true;
        else
            redirectToInscription=false;

        // The box starts checked when acceptance was recorded before.
        if(UserId.getInstance().isCguAcceptee())
        {
            accepter.setChecked(true);
        } else
        {
            accepter.setChecked(false);
        }

        accepter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unchecking does nothing: once recorded, acceptance is not withdrawn here.
                if (accepter.isChecked())
                {
                    UserId.getInstance().setCguAcceptee();
                    // Acceptance is stored first, so the back logic takes its accepted branch and
                    // leaves at once.
                    onBackPressed();
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getResources().getString(R.string.politique_de_confidentialite_url));
    }

    @Override
    public void onBackPressed()
    {
        if(UserId.getInstance().isCguAcceptee())
        {
            if (!redirectToInscription) {
                super.onBackPressed();
            } else {
                // Replaces this screen with account creation, so back from there does not return
                // to the terms.
                startActivity(new Intent(this, CreerCompteActivity.class));
                finish();
            }
        } else {
            alerteValidation();
        }
    }

    public void alerteValidation()
    {
            // Afficher une boîte de dialogue rappelant qu'il faut accepter les conditions d'utilisation
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.vous_devez_lire_et_accepter_ces_conditions_d_utilisation_pour_de_vous_inscrire));
            // Cancelable, so the back key also closes the reminder and the user stays on the
            // terms.
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
    }
}
