/*
 * Base activity that the app's screens extend. It locks portrait orientation and supplies text
 * helpers, an info dialog, and no-op webservice callbacks for subclasses to override. It also
 * handles camera capture into a picture file and checks whether any buffer singleton was just
 * recreated after static state was lost, relaunching the app from the splash screen when needed.
 * For capture, dispatchTakePictureIntent calls createImageFile and stores the target in
 * mCurrentPhoto and mCurrentPhotoPath before the result comes back under REQUEST_TAKE_PHOTO.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.Buffers.Chatbox;
import com.nornero.refonte.bouteillealamer.Buffers.Conversations;
import com.nornero.refonte.bouteillealamer.Buffers.DefiDuJour;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.Buffers.ResultatsRecherche;
import com.nornero.refonte.bouteillealamer.Buffers.UserId;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//=============================================================================
// - Activite de base commune aux ecrans de l'appli
public class ActivityBase extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched when results return; only
     * REQUEST_TAKE_PHOTO is used inside this class.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_PICK_GALLERY = 2;
    static final int REQUEST_CHOIX_CATEGORIE = 3;
    static final int REQUEST_CHOIX_GROUPE = 4;

    /**
     * Set by dispatchTakePictureIntent to the file the camera writes into, or null when no capture
     * was started.
     */
    public File mCurrentPhoto;
    /**
     * The same file as a string prefixed with file:, set by createImageFile.
     */
    public String mCurrentPhotoPath;

    public static boolean isAdMobInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }


    public String messageErreur = "";


    /**
     * Truncates to maxcount characters plus an ellipsis only when str is longer than maxcount.
     * With maxcount 5, abcdefgh gives min(5, 7) = 5 and returns abcde... For abcde, min(5, 4) = 4
     * differs from 5, so the string comes back unchanged. A negative maxcount makes substring
     * throw.
     */
    protected String raccourcit(int maxcount, String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        // Protection : si la chaine ne comporte pas maxcount lettres
        int limite = Math.min(maxcount, str.length()-1);
        if (limite != maxcount) {
            return str;
        }
        return str.substring(0, limite) + "...";
    }

    protected String capitalizeFirstLetter(String original){

        if (original == null || original.isEmpty()) {
            return "";
        }


        return original.substring(0, 1).toUpperCase() + original.substring(1);

    }

    public void openInfoMessage(String info, ViewGroup vg) {
        Dialog dialog;
        dialog = new Dialog(this);
        // requestFeature must run before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        // vg only supplies layout parameters; the inflated view is not attached to it.
        View dialoglayout = inflater.inflate(R.layout.info_layout, vg, false);
        TextView text = (TextView) dialoglayout.findViewById(R.id.your_info);
        text.setText(info);
        dialog.setContentView(dialoglayout);


        dialog.show();
    }


    /**
     * Verifie si l'un des singletons vient d'etre re-cree (variables static perdues).
     *
     * @return true si l'appli doit etre re-initialisee
     */
    protected Boolean isRestartNeeded() {
        // Each getInstance call creates a missing singleton with isFreshInit true and resets an
        // existing one to false. So the first check after a process restart returns true, and a
        // repeated check returns false. Because || stops at the first true, the singletons after
        // it are not touched by that call.
        return Account.getInstance().isFreshInit || Categories.getInstance().isFreshInit || Chatbox.getInstance().isFreshInit ||
                Conversations.getInstance().isFreshInit || DefiDuJour.getInstance().isFreshInit || Messages.getInstance().isFreshInit ||
                ResultatsRecherche.getInstance().isFreshInit || UserId.getInstance().isFreshInit;
    }

    /**
     * Schedules the splash screen 100 ms from now through a one-shot AlarmManager intent, with
     * extra crash set to true and flags that clear the existing task. It then finishes and kills
     * the process with status 2, so the relaunch starts with every singleton rebuilt.
     */
    protected void forceRestartApp() {
        Intent intent = new Intent(this, SplashscreenActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        finish();
        System.exit(2);
    }


    //==============================================================================================
    // - GESTION DES WEBSERVICES
    //==============================================================================================
    public void onWSCompleted( BaseWS completedWs ) {
    }
    /**
     * onWSCompleted does nothing, and the failure hooks only log the URL, so subclasses override
     * them. BienvenueActivity wraps its own handling inside them in runOnUiThread.
     */
    public void onWSFailed( BaseWS completedWs ) {
        Log.d( "baseWs", "webservice a l'url " + completedWs.url + " webservice FAILED" );
    }
    public void onWSError( BaseWS completedWs, Exception exception ) {
        Log.d( "baseWs", "webservice a l'url " + completedWs.url  + " webservice ERROR : " + exception.getMessage() );
    }

    //==============================================================================================
    // - GESTION DE CAMERA/GALERIE
    //==============================================================================================


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is JPEG_ plus a yyyyMMdd_HHmmss timestamp. createTempFile adds characters of
        // its own and the .jpg suffix, so each call gets a new file.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This is the public Pictures directory on external storage; if it cannot be written,
        // createTempFile throws IOException.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // chemin au format file:
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }


    protected void dispatchTakePictureIntent() {

        // Cleared first so that, after this method, mCurrentPhoto is non-null only when a capture
        // was actually launched.
        this.mCurrentPhoto = null;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // An IOException is swallowed, leaving photoFile null, so no camera activity is
                // started.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCurrentPhoto = photoFile;
                // The camera receives a content URI from FileProvider rather than the file path.
                // The authority string must match a provider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.nornero.android.fileprovider", photoFile));

                // The photo is written into the file itself; onActivityResult then receives
                // request code REQUEST_TAKE_PHOTO.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    //=============================================================================================
    // - padding
    //=============================================================================================
    public static String padRight(String s, int n) {
        // Builds a format such as %1$-5s, which left-justifies s in a field n characters wide:
        // padRight("ab", 5) is "ab   ". Longer strings are not cut.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        // Same format without the minus flag, so s is right-justified: padLeft("ab", 5) is "
        // ab".
        return String.format("%1$" + n + "s", s);
    }
}
