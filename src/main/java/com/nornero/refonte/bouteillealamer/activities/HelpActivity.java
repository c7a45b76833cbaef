/*
 * Shows a help screen whose buttons each open a small dialog with a bold, centred title above an
 * HTML body, both taken from string resources. Each onClick handler picks a title and body pair
 * and passes it to openInfoMessage, which inflates the info layout into a title-less Dialog. tout,
 * found in onCreate, serves only as the parent for that inflation. Back always leaves for the main
 * menu.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornero.refonte.bouteillealamer.R;

public class HelpActivity extends ActivityBase {

    /**
     * Set in onCreate and used only as the parent passed to inflate, so the dialog layout gets
     * LinearLayout layout parameters.
     */
    public LinearLayout tout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
		
		tout=(LinearLayout) findViewById(R.id.helpContent);


	}


    /**
     * Affiche une boite d'information avec un titre et un texte
     * @param titre titre affiché en gras
     * @param texte contenu HTML
     */
    public void openInfoMessage(String titre, String texte){    // On récupère un objet Layout
        LayoutInflater inflater = this.getLayoutInflater();

        // On crée la boite de dialog
        Dialog alertDialog = new Dialog(this);
        // The window feature must be requested before setContentView adds content, otherwise
        // Android throws; without a title bar, the bold title inside the HTML is the only heading.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // attachToRoot is false: tout only supplies layout parameters, and the view goes to the
        // dialog instead of being added to the help screen.
        View layout = inflater.inflate(R.layout.info_layout, tout, false);
        TextView text = (TextView)layout.findViewById(R.id.your_info);
        // titre and texte are joined into the HTML before parsing, so any markup in either string
        // is interpreted; SPANNABLE keeps the parsed styling as spans.
        text.setText(Html.fromHtml("<center><b>"+titre+"</b></center><br/>"+texte), TextView.BufferType.SPANNABLE);

        alertDialog.setContentView(layout);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen: it opens the main menu explicitly and
        // finishes this activity so it leaves the back stack.
        Intent main=new Intent(this,MenuPrincipalActivity.class);
        startActivity(main);
        finish();

    }


    /**
     * Each handler ignores its View argument and only selects the matching help_titre_* and help_*
     * resource pair, here help_titre_principes with help_principes.
     */
    public void onClickPrincipes(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_principes), getResources().getString(R.string.help_principes));
    }

    public void onClickDetailBouteille(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_detail), getResources().getString(R.string.help_detail));
    }

    public void onClickModeration(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_moderation), getResources().getString(R.string.help_moderation));
    }
    public void onClickFiltrage(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_filtrage), getResources().getString(R.string.help_filtrage));
    }
    public void onClickInvitation(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_invitation), getResources().getString(R.string.help_invitation));
    }
    public void onClickGroupes(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_groupes), getResources().getString(R.string.help_groupes));
    }
    public void onClickStatut(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_statut), getResources().getString(R.string.help_statut));
    }
    public void onClickDefi(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_defi), getResources().getString(R.string.help_defi));
    }
    public void onClickVideo(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_video), getResources().getString(R.string.help_video));
    }
    public void onClickChatbox(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_chatbox), getResources().getString(R.string.help_chatbox));
    }
    public void onClickBug(View v){
        // The bug button uses the help_titre_souci and help_souci pair.
        openInfoMessage(getResources().getString(R.string.help_titre_souci), getResources().getString(R.string.help_souci));
    }
    public void onClickArchive(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_archive), getResources().getString(R.string.help_archive));
    }
    public void onClickPublicite(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_publicite), getResources().getString(R.string.help_publicite));
    }
    public void onClickConfidentialite(View v){
        openInfoMessage(getResources().getString(R.string.help_titre_confidentialite), getResources().getString(R.string.help_confidentialite));
    }



}
