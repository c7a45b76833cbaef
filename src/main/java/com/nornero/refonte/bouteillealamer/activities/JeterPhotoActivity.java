/*
 * Lets a signed-in user pick a category or a group, load a photo from the camera or a gallery
 * picker, and send it through UploadPhotoWS. onCreate wires the views, reads an optional preset
 * category and group from the intent extras, and switches from the firstPart stage to the
 * secondPart stage once either is set. A camera or gallery result is rescaled, re-encoded as JPEG
 * into the cache directory with its EXIF copied, and stored in mCurrentPhoto, which the send
 * button requires. The upload runs in an AsyncTask, and the web-service callbacks hop back to the
 * UI thread to dismiss the progress dialog and either return to the main menu or allow a retry.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.ImageSaver;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.activities.groupes.ChoixGroupeActivity;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.PublierMessageWS;
import com.nornero.refonte.bouteillealamer.webseervices.UploadPhotoWS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The activity is the single click listener for both photo sources, both chooser buttons and the
 * send button, and onClick tells them apart by view identity.
 */
public class JeterPhotoActivity extends ActivityBase implements View.OnClickListener
{
    ImageView pickPhoto;
    ImageView takePhoto;
    ImageView message;
    Button go;
    Button choixCat;
    Button choixGroupe;

    /**
     * Created only when a send starts and dismissed by the web-service callbacks, so it is still
     * null if a callback arrives without a send from this screen; each dismiss is wrapped in a try
     * for that reason.
     */
    ProgressDialog pgd = null;
    ProgressDialog mProgressDialog;

    LinearLayout layout = null;
    /**
     * The two targets use different empty markers: no category is null (or empty), while no group
     * is the empty string. The send button needs at least one of them to be non-empty.
     */
    String mCategorie = null;
    String mGroupe = "";

    Uri targetUri;

    /**
     * firstPart is visible until a category or group is set, after which secondPart replaces it;
     * onBackPressed switches back.
     */
    LinearLayout firstPart = null;
    LinearLayout secondPart = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so the send button refuses to upload until a photo has been loaded on this
        // screen.
        mCurrentPhoto = null;
        choixGroupe = null;
        setContentView(R.layout.activity_jeter_photo);

        message = (ImageView) findViewById(R.id.bouteilleminiature);

        takePhoto = (ImageView) findViewById(R.id.BouteillePrendrePhoto);
        pickPhoto = (ImageView) findViewById(R.id.BouteilleAJeterPhoto);

        firstPart = (LinearLayout) findViewById(R.id.firstpart);
        secondPart = (LinearLayout) findViewById(R.id.secondpart);

        layout = (LinearLayout) findViewById(R.id.jeterPhotoLayout);
        go = (Button) findViewById(R.id.buttonJeter);
        choixCat = (Button) findViewById(R.id.buttonChoisirCat);
        choixCat.setOnClickListener(this);
        choixGroupe = (Button) findViewById(R.id.buttonChoisirGroupe);
        choixGroupe.setOnClickListener(this);
        go.setOnClickListener(this);

        takePhoto.setOnClickListener(this);
        pickPhoto.setOnClickListener(this);

        String catId = "", catName = "", groupeId = "", groupeName="";

        // getExtras returns null when the intent carries no extras; the getString calls then
        // throw, the empty catch swallows it, and the "" defaults stay, so neither preset is
        // applied.
        Bundle b = getIntent().getExtras();
        try
        {
            catId = b.getString("catId","");
            catName = b.getString("catName","-");
            groupeId = b.getString("groupeId","");
            groupeName = b.getString("groupeName","");
        }catch(Exception e){}

        if(catId != "")
        {
            mCategorie = catId;
            choixCat.setText(catName);
            // A preset category only moves the screen to the second stage when it is non-empty,
            // e.g. catId "5" with catName "Sport" labels the button "Sport" and shows secondPart.
            if(mCategorie != null && !mCategorie.isEmpty()) {
                firstPart.setVisibility(View.GONE);
                secondPart.setVisibility(View.VISIBLE);
            }
        }

        if(groupeId.length()>0)
        {
            mGroupe = groupeId;
            choixGroupe.setText(groupeName);

            if(!groupeId.isEmpty())
            {
                firstPart.setVisibility(View.GONE);
                secondPart.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the layout is built so the dialog appears over it; without an account the
        // user cannot stay on this screen.
        if(!Account.getInstance().hasAccount())
            showAlertConnexion();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 and 2 match the ones passed to checkPermissions in launchTakePhoto and
        // launchDialogPictureChooser. A grant retries the same launcher; a denial shows a toast
        // and leaves for the main menu.
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchTakePhoto();
                } else {

                    Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(JeterPhotoActivity.this, MenuPrincipalActivity.class));
                    finish();
                }
                return;
            }

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchDialogPictureChooser();
                } else {

                    Toast.makeText(getApplicationContext(), R.string.permission_read_storage, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(JeterPhotoActivity.this, MenuPrincipalActivity.class));
                    finish();
                }
                return;
            }
        }
    }

    private void showAlertConnexion()
    {
        Log.d("menuactivity", "show alert");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.besoin_connexion);
        // Not cancelable, so the OK button is the only way out, and it opens ConnexionActivity and
        // finishes this one.
        builder.setCancelable(false);
        builder.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent in = new Intent(JeterPhotoActivity.this, ConnexionActivity.class);
                        startActivity(in);
                        finish();

                    }
                }
        );
        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back from the second stage returns to the first without clearing the chosen category,
        // group or photo; back from the first stage leaves for the main menu.
        if(firstPart.getVisibility() != View.VISIBLE)
        {
            firstPart.setVisibility(View.VISIBLE);
            secondPart.setVisibility(View.GONE);
        }
        else
        {
            Intent intent = new Intent(this, MenuPrincipalActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == choixCat)
        {
            startActivityForResult(new Intent(this, ChoixCategorieActivity.class), REQUEST_CHOIX_CATEGORIE);
        }

        if(v == choixGroupe)
        {
            startActivityForResult(new Intent(this, ChoixGroupeActivity.class), REQUEST_CHOIX_GROUPE);
        }

        if(v == go)
        {
            // Sending is allowed when either target is set; for example mCategorie null with
            // mGroupe "12" passes, but null with "" stops here.
            if(mCategorie == null || mCategorie.isEmpty()) {
                if(mGroupe == null || mGroupe.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.selectionnez_une_categorie_dabord, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if(mCurrentPhoto == null)
            {
                Toast.makeText(getApplicationContext(), "No photo loaded", Toast.LENGTH_LONG).show();
                return;
            }

            // The outcome does not come back through this task's result; UploadPhotoWS reports to
            // onWSCompleted, onWSFailed or onWSError on this activity.
            AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>() {
                @Override
                protected void onPreExecute() {
                    // Hiding the button blocks a second send while one is in flight; the failure
                    // and error callbacks show it again.
                    go.setVisibility(View.INVISIBLE);
                    // Cancelling the dialog calls onBackPressed, which only changes stage or
                    // leaves the screen; nothing here stops the running upload.
                    pgd = ProgressDialog.show(JeterPhotoActivity.this, null, getResources().getString(R.string.votre_bouteille_selance_dans_les_flots), true, true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            onBackPressed();
                        }
                    });
                }

                protected Integer doInBackground(Integer... params) {
                    // Both targets are passed as they stand, so one of them may be null or empty.
                    UploadPhotoWS photoWS = new UploadPhotoWS(JeterPhotoActivity.this, mCurrentPhoto, mCategorie, mGroupe);
                    photoWS.call();

                    return 1;
                }
            };
            asyncTask.execute((Integer) null);
        }

        if(v == pickPhoto)
        {
            launchDialogPictureChooser();
        }


        if(v == takePhoto)
        {
            launchTakePhoto();
        }
    }

    public void launchTakePhoto()
    {
        // When checkPermissions returns false a toast is shown; if a grant for code 1 arrives
        // later, onRequestPermissionsResult calls this method again.
        if(BouteilleApplication.checkPermissions(Manifest.permission.CAMERA, 1, R.string.permission_camera, this))
            dispatchTakePictureIntent();
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();

    }

    public void launchDialogPictureChooser()
    {
        if(BouteilleApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 2, R.string.permission_read_storage, this))
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_PICK_GALLERY);
        }
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
    }

    // Request codes: 1 camera, 2 gallery, 3 category choice, 4 group choice
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        targetUri = null;

        if(requestCode == REQUEST_CHOIX_CATEGORIE) {

            mCategorie = data.getStringExtra("result");
            choixCat.setText(data.getStringExtra("resultTexte"));

            // A returned id of "-1" is handled as no category and keeps the first stage visible.
            if(mCategorie != null && !"-1".equals(mCategorie)) {
                firstPart.setVisibility(View.GONE);
                secondPart.setVisibility(View.VISIBLE);
            }

            // Background drawable named after the category, if there is one
            try {
                // Looks up a drawable named after the category id by reflection, e.g. id "3" gives
                // R.drawable.fond3; when no such field exists the exception is swallowed and the
                // background stays as it was.
                Field field = R.drawable.class.getField("fond"+mCategorie);
                int drawableId = field.getInt(null);
                layout.setBackgroundResource(drawableId);
            } catch (Exception e) {
            }
        }
        else if(requestCode == REQUEST_CHOIX_GROUPE) {
            mGroupe = data.getStringExtra("result");
            // The group label is rendered as HTML, so markup in resultTexte shows as formatting
            // rather than literal tags.
            choixGroupe.setText(Html.fromHtml(data.getStringExtra("resultTexte")));

            if(mGroupe != null && !mGroupe.isEmpty()) {
                firstPart.setVisibility(View.GONE);
                secondPart.setVisibility(View.VISIBLE);
            }
        }
        else if(requestCode == REQUEST_TAKE_PHOTO)
        {
            // A cancelled camera leaves only the empty file, which is no photo.
            if(resultCode != Activity.RESULT_OK)
                mCurrentPhoto = null;
            // Here mCurrentPhoto is expected to point at the file the camera wrote into.
            if(mCurrentPhoto != null)
            {
                Bitmap bmp = BitmapFactory.decodeFile(mCurrentPhoto.getPath());

                // If the file cannot be decoded, mCurrentPhoto still points at the original file
                // and no preview is shown.
                if(bmp == null)
                    return;

                // The bitmap is rescaled and re-encoded at JPEG quality 80 into a new cache file;
                // the EXIF is then copied from the source, because Bitmap.compress writes no
                // metadata of its own.
                Bitmap scaled = ImageCache.getInstance().rescaleBitmap(bmp);
                try
                {
                    File newFile = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());

                    FileOutputStream stream = new FileOutputStream(newFile);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.flush();
                    stream.close();

                    ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), newFile.getAbsolutePath());

                    // From here the upload uses the compressed copy, not the camera's original
                    // file.
                    this.mCurrentPhoto = newFile;

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap picture = BitmapFactory.decodeFile(this.mCurrentPhoto.getAbsolutePath(), bitmapOptions);
                    // The preview is stretched to the ImageView's current width and height, so it
                    // does not keep the photo's aspect ratio.
                    picture = Bitmap.createScaledBitmap(picture, message.getWidth(), message.getHeight(), true);
                    message.setImageBitmap(picture);


                }catch (Exception e){Log.d("erreur bitmp ", e.getMessage());}

            }
            else
                Log.d("tphoto", "bizzare");

        }
        else if(requestCode == REQUEST_PICK_GALLERY)
        {

            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                    mCurrentPhoto = null;
                    return;
                }

                try
                {
                    // The content Uri is copied into a cache file in 1024-byte chunks until read
                    // returns -1, because the decode and EXIF steps below work on file paths.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());

                    mCurrentPhoto = File.createTempFile("BALMphoto", null, getCacheDir());
                    FileOutputStream fileOutputStream = new FileOutputStream(mCurrentPhoto);
                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = inputStream.read(buf)) != -1)
                    {
                        fileOutputStream.write(buf, 0, len);
                    }
                    inputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    Bitmap toScale = BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath());

                    Bitmap scaledPhoto = ImageCache.getInstance().rescaleBitmap(toScale);

                    // An error while writing the compressed copy clears mCurrentPhoto, so the send
                    // button refuses; an IOException in the outer copy does the same.
                    try
                    {
                        File newFile = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
                        FileOutputStream stream = new FileOutputStream(newFile);
                        scaledPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        stream.flush();
                        stream.close();

                        ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), newFile.getAbsolutePath());
                        mCurrentPhoto = newFile;
                    }
                    catch (Exception e)
                    {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }

                    message.setImageBitmap(scaledPhoto);
                }
                catch (IOException e)
                {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                }

            } else
            {
                // Any result other than RESULT_OK, including the user backing out of the picker,
                // clears the photo and shows the permission_manquante toast.
                mCurrentPhoto = null;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onWSCompleted(BaseWS call) {
        // Completion is accepted from UploadPhotoWS and PublierMessageWS, while failure and error
        // are handled only for UploadPhotoWS. The callback may run off the UI thread, so all view
        // work is posted with runOnUiThread.
        if (call.getClass() == UploadPhotoWS.class || call.getClass() == PublierMessageWS.class)
        {
            // The Messages flag and the last-message date in preferences are set only after a
            // successful send.
            Messages.getInstance().updateMesMessagesNeeded = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PreferencesFactory.sharedInstance().setDateDernierMessageUtile();

                    try {
                        pgd.dismiss();
                    } catch (Exception e) {
                    }
                    try {
                        // The photo and category are cleared before returning to the main menu, so
                        // nothing from this send carries over.
                        mCategorie = null;
                        mCurrentPhoto = null;
                        mCurrentPhotoPath = null;

                        Toast.makeText(getApplicationContext(), R.string.bouteille_jetee_a_la_mer, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(JeterPhotoActivity.this, MenuPrincipalActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onWSFailed(BaseWS call) {
        if (call.getClass() == UploadPhotoWS.class)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    go.setVisibility(View.VISIBLE);
                    try {
                        pgd.dismiss();
                    } catch (Exception e) {
                    }
                    // The error toast is suppressed while BaseWS.cancelAllCalls is set.
                    if(!BaseWS.cancelAllCalls)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWSError(BaseWS call, Exception e) {
        if (call.getClass() == UploadPhotoWS.class)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Showing the send button again lets the user retry with the same photo and
                    // targets, which were not cleared on failure.
                    go.setVisibility(View.VISIBLE);

                    try {
                        pgd.dismiss();
                    } catch (Exception e) {
                    }
                    if(!BaseWS.cancelAllCalls)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                }
            });
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items to the menu.
        return true;
    }

}
