/*
 * Lets the user reply to a message with a camera photo, a gallery image or a Giphy GIF, then sends
 * that reply for the message whose id arrives in the launching intent. Clicks land in onClick,
 * which either starts a capture or pick (finished in onActivityResult), runs a GIF search, or
 * sends what is chosen. The chosen attachment lives in two pieces of state, the inherited
 * mCurrentPhoto file and gifUrl, and the send branch checks gifUrl first. Sending runs the
 * web-service call off the UI thread, and the onWS callbacks close the shared progress dialog and
 * report back on the UI thread.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nornero.refonte.bouteillealamer.BALMMessage;
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.ImageSaver;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.PublierCommentaireWS;
import com.nornero.refonte.bouteillealamer.webseervices.UploadPhotoCommentaireWS;
import com.nornero.refonte.bouteillealamer.webseervices.giphy.GiphyGifData;
import com.nornero.refonte.bouteillealamer.webseervices.giphy.GiphyRandomSearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CommentPhotoActivity extends ActivityBase implements
		View.OnClickListener {
	Button go;
	Button btnSearchGif;
	EditText txtSearchGif;
	/**
	 * An empty string means no GIF has been picked; it is set only after a successful Giphy search
	 * and is never cleared, so a later photo is ignored once a GIF was found.
	 */
	String gifUrl = "";
	BALMMessage msg;
	Button btnFindGif;
	ProgressDialog mProgressDialog;
	ImageView message;
	ImageView takePhoto;
	ImageView pickPhoto;
	String messageId;
	Uri targetUri;
	/**
	 * One progress dialog slot shared by the GIF search and both send paths; every closer checks
	 * it is non-null and still showing before dismissing it.
	 */
	ProgressDialog pgd = null;
	/**
	 * Panel holding the GIF search field and button; it is collapsed at the start of every click
	 * and reopened only by btnSearchGif.
	 */
	LinearLayout zoneGif =  null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_photo);
		message = (ImageView) findViewById(R.id.commminiature);
		takePhoto = (ImageView) findViewById(R.id.commPrendrePhoto);
		pickPhoto = (ImageView) findViewById(R.id.commPickPhoto);
		go = (Button) findViewById(R.id.buttonCommenter);
		btnSearchGif = (Button) findViewById(R.id.btnJeterSearchGif);
		txtSearchGif = (EditText) findViewById(R.id.jeterTxtGif);
		zoneGif = (LinearLayout) findViewById(R.id.zoneGif);
		btnFindGif =(Button) findViewById(R.id.btnFindGif);
		
		go.setOnClickListener(this);
		
		// Starts with no photo, so sending before a capture, pick or GIF search is refused by the
		// check in onClick.
		mCurrentPhoto = null;
		takePhoto.setOnClickListener(this);
		pickPhoto.setOnClickListener(this);
		
		btnSearchGif.setOnClickListener(this);
		btnFindGif.setOnClickListener(this);
		
		// The message buffer is flagged before anything is sent, whether or not the user ends up
		// replying.
		Messages.getInstance().updateMessagesSuivis=true;
		msg = Messages.currentMessageBuffer;
		// The activity must be started with extras carrying "messageId"; without any extras this
		// line throws, and a missing key leaves messageId null for the send calls.
		messageId = getIntent().getExtras().getString("messageId");
	}

	/**
	 * Request codes 1 and 2 match the codes launchTakePhoto and launchDialogPictureChooser pass to
	 * checkPermissions; on a grant the same action is retried, on a denial the user is sent to the
	 * main menu and this screen closes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchTakePhoto();
					return;
				} else {
					Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
					startActivity(new Intent(this, MenuPrincipalActivity.class));
					finish();
					return;
				}

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchDialogPictureChooser();
					return;
				} else {
					Toast.makeText(getApplicationContext(), R.string.permission_read_storage, Toast.LENGTH_LONG).show();
					startActivity(new Intent(this, MenuPrincipalActivity.class));
					finish();
					return;
				}
		}

	}

	/**
	 * Goes back to the message reader when a current message is buffered, otherwise to the
	 * reception list, and closes this screen in both cases; the progress dialogs call this when
	 * cancelled too.
	 */
	@Override
	public void onBackPressed(){
		Messages.getInstance().ecranAvantLireMessage="";

		if(Messages.currentMessageBuffer != null) {
			startActivity(new Intent(this, LireActivity.class));
			finish();
		}
		else{
			startActivity(new Intent(this, ReceptionActivity.class));
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Runs for every click, so only btnSearchGif and btnFindGif leave the GIF panel open
		// afterwards.
		zoneGif.setVisibility(View.GONE);
		
		if (v == go) {
			
			// A send needs either a photo file or a GIF URL; with neither, nothing is started.
			if ( mCurrentPhoto == null && gifUrl.isEmpty()) {
				Toast.makeText(getApplicationContext(), "No photo loaded",
						Toast.LENGTH_LONG).show();
				return;
			}
				
			
			
			// A GIF wins over a photo: when both are set, only the GIF URL is published and
			// mCurrentPhoto is not uploaded.
			if(!gifUrl.isEmpty()){
				new AsyncTask<Integer, Integer, Integer>() {
					@Override
					protected void onPreExecute() {
						pgd = ProgressDialog.show(
								CommentPhotoActivity.this,
								null,
								getResources().getString(
										R.string.envoi_de_votre_reponse), true,
								true, new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										// Cancelling the dialog leaves the screen through
										// onBackPressed; the background call started below is not
										// stopped by this.
										onBackPressed();

									}
								});
					}

					@Override
					protected Integer doInBackground(Integer... params) {
						// Publishes the GIF URL as the comment with the "giphy" tag; the result
						// comes back through onWSCompleted, onWSFailed or onWSError rather than
						// through this task's return value.
						new PublierCommentaireWS(CommentPhotoActivity.this, messageId, gifUrl,false,"giphy").call();
						return 1;
					}
				}.execute((Integer) null);
			}
			else{
				new AsyncTask<Integer, Integer, Integer>() {
					@Override
					protected void onPreExecute() {
						pgd = ProgressDialog.show(
								CommentPhotoActivity.this,
								null,
								getResources().getString(
										R.string.envoi_de_votre_reponse), true,
								true, new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										onBackPressed();

									}
								});
					}

					@Override
					protected Integer doInBackground(Integer... params) {
						// Uploads the compressed photo file built in onActivityResult; a failure
						// of this class gets the toast path in onWSFailed and onWSError.
						new UploadPhotoCommentaireWS(
								CommentPhotoActivity.this, mCurrentPhoto, messageId).call();
						return 1;
					}
				}.execute((Integer) null);
			}
		}
		if (v == pickPhoto) {
			launchDialogPictureChooser();
		}
		if (v == takePhoto) {
			launchTakePhoto();

		}

		if (v == btnSearchGif) {
			// The panel is always GONE here because of the first line of onClick, so this always
			// reopens it.
			if (zoneGif.getVisibility() != View.VISIBLE) {
				zoneGif.setVisibility(View.VISIBLE);
			}
		}
		else if(v == btnFindGif){
			

			if(txtSearchGif.getText() == null){
				Toast.makeText(getApplicationContext(), R.string.recherche3chars,Toast.LENGTH_LONG).show();
				return;				
			}
			String strTxtSearch = txtSearchGif.getText().toString().trim();
			// The query is trimmed before its length is counted: "  ab  " becomes "ab" with length
			// 2 and is refused, while "ab c" has length 4 and goes through.
			if (strTxtSearch.length() < 3) {
				Toast.makeText(getApplicationContext(), R.string.recherche3chars,Toast.LENGTH_LONG).show();
				return;
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard; SHOW_FORCED is a toggle, so the result depends on whether
			// the keyboard was already up.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			
			
			pgd = ProgressDialog.show(this, null,getResources().getString(R.string.chargement), true,true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
			
			// OkHttp calls these callbacks on a background thread, so every UI change below is
			// posted with runOnUiThread.
			GiphyRandomSearch.getGiphy(strTxtSearch, new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.verifiez_internet,Toast.LENGTH_LONG).show();
							if (pgd != null && pgd.isShowing())
								pgd.dismiss();
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					runOnUiThread(new Runnable() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
						}
					});
					try {
						// The body is read before the status check; reading or parsing errors fall
						// to the outer catch, which closes the dialog and shows the generic error.
						String jsonData = response.body().string();
						if (response.isSuccessful()) {
							try {
								final GiphyGifData gif = GiphyRandomSearch.getGif(jsonData);
								runOnUiThread(new Runnable() {
									@SuppressWarnings("deprecation")
									@Override
									public void run() {
										
										// gifUrl is set before Glide has loaded the image, so a
										// failed preview load still leaves this URL as the one a
										// send will publish.
										gifUrl = gif.getUrl();
																					
																					Glide.with(BouteilleApplication.getContext())
																					.asGif()
																					.apply(BouteilleApplication.optionsGlide)
																					.listener(new RequestListener<GifDrawable>() {
												 
																						@Override
																						public boolean onLoadFailed(GlideException e, Object model , Target<GifDrawable> target, boolean isFirstResource) {
												 
																							if (pgd != null && pgd.isShowing()) pgd.dismiss();
																							Toast.makeText(getApplicationContext(), R.string.erreur,Toast.LENGTH_LONG).show();
																							// Returning false in either listener method lets
																							// Glide go on with its default handling of the
																							// target.
																							return false;
																						}
												 
																						@Override
																						public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
																							if (pgd != null && pgd.isShowing()) pgd.dismiss();
																							return false;
																						}
																					})
																					.load(gifUrl)
																					.into(message);
					
									}
								});
							} catch (Exception e ) {
								runOnUiThread(new Runnable() {
									@SuppressWarnings("deprecation")
									@Override
									public void run() {
										if (pgd != null && pgd.isShowing()) pgd.dismiss();
										Toast.makeText(getApplicationContext(), R.string.erreur,Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									if (pgd != null && pgd.isShowing()) pgd.dismiss();
									Toast.makeText(getApplicationContext(), R.string.erreur,Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (Exception e ) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (pgd != null && pgd.isShowing()) pgd.dismiss();
								Toast.makeText(getApplicationContext(), R.string.erreur,Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Opens the camera only when checkPermissions reports CAMERA as granted; otherwise a toast
	 * shows, and a later grant arrives in onRequestPermissionsResult with code 1.
	 */
	public void launchTakePhoto() {


		if (BouteilleApplication.checkPermissions(android.Manifest.permission.CAMERA, 1, R.string.permission_camera, CommentPhotoActivity.this)) {
			dispatchTakePictureIntent();
		} else {
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a system picker for any image type when read-storage access is granted; the chosen
	 * content comes back in onActivityResult under REQUEST_PICK_GALLERY.
	 */
	public void launchDialogPictureChooser() {


		if (BouteilleApplication.checkPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, 2, R.string.permission_read_storage, CommentPhotoActivity.this)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent,
					REQUEST_PICK_GALLERY);
		} else {
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For both sources, the image is decoded, passed through ImageCache's rescaleBitmap, written
	 * as a JPEG at quality 80 into a new temp file in the cache directory, and that file replaces
	 * mCurrentPhoto for sending.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bitmap bm = null;
		targetUri = null;

		if (requestCode == REQUEST_TAKE_PHOTO) {
			// A cancelled camera leaves only the empty file, which is no photo.
			if (resultCode != RESULT_OK)
				mCurrentPhoto = null;
			if (mCurrentPhoto != null) {
				String fichierOrigine = mCurrentPhoto.getPath();
				// A file that fails to decode ends the handling here with mCurrentPhoto still
				// pointing at it and no preview shown.
				bm = BitmapFactory.decodeFile(fichierOrigine);
				if(bm == null)
					return;

				bm = ImageCache.getInstance().rescaleBitmap(bm);


				// Transformer le Bitmap en fichier
				try {
					// Any failure while writing the compressed copy is swallowed, leaving
					// mCurrentPhoto on the original camera file and the preview unchanged.
					File f = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());

					FileOutputStream fos = new FileOutputStream(f);
					bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
					// EXIF is copied from the original file before mCurrentPhoto is reassigned,
					// since afterwards the original path is no longer held.
					ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());
					mCurrentPhoto = f;
					message.setImageBitmap(bm);
				} catch (Exception e) {

				}
			}
		} else if (requestCode == REQUEST_PICK_GALLERY) {
			if (resultCode != RESULT_OK) {
				// user cancelled
				mCurrentPhoto = null;
			} else {

				if (data == null) {
					mCurrentPhoto = null;
					return;
				}

				try {

					// The picked content is copied in 1024-byte chunks into a local temp file so
					// it can be decoded by path and its EXIF read later.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());

					// With a null suffix, File.createTempFile names the file with ".tmp".
					mCurrentPhoto = File.createTempFile("BALMphoto", null,
							getCacheDir());

					FileOutputStream fos = new FileOutputStream(mCurrentPhoto);
					byte[] buf = new byte[1024];
					int len;
					while ((len = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					inputStream.close();
					fos.flush();
					fos.close();

					Bitmap bmOriginal = BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath());
					bm = ImageCache.getInstance().rescaleBitmap(bmOriginal);

					try {
						// On enregistre en compressé
						if (bm != null) {
							// The original bitmap is recycled only when the sizes differ, since an
							// unchanged size may mean the same object came back and is still
							// needed as bm.
							if (bm.getWidth() != bmOriginal.getWidth() || bm.getHeight() != bmOriginal.getHeight()) {
								bmOriginal.recycle();
							}
						}

						File f = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());

						FileOutputStream fos2 = new FileOutputStream(f);
						// If decoding or rescaling yielded null, this throws, the inner catch
						// clears mCurrentPhoto and shows the error toast, and the preview below is
						// set to null.
						bm.compress(Bitmap.CompressFormat.JPEG, 80, fos2);
						fos2.flush();
						fos2.close();
						ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());
						mCurrentPhoto = f;
					} catch (Exception e) {
						mCurrentPhoto = null;
						// Error toasts are suppressed while BaseWS.cancelAllCalls is set.
						if (!BaseWS.cancelAllCalls)
							Toast.makeText(
									getApplicationContext(),
									this.getResources()
											.getString(
													R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
									Toast.LENGTH_LONG).show();
					}

					message.setImageBitmap(bm);
				} catch (IOException ex) {
					mCurrentPhoto = null;
					if (!BaseWS.cancelAllCalls)
						Toast.makeText(
								getApplicationContext(),
								this.getResources().getString(
										R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
								Toast.LENGTH_LONG).show();

				}


			}
		}
	}

	/**
	 * Runs for either web service; on the UI thread it records the last useful message date,
	 * closes the dialog, clears both photo fields, confirms with a toast and closes the screen.
	 */
	@Override
	public void onWSCompleted(BaseWS ws) {
		runOnUiThread(new Runnable() {
			public void run() {
				PreferencesFactory.sharedInstance().setDateDernierMessageUtile();
				
				try{
				if(pgd!=null && pgd.isShowing()){
					pgd.dismiss();
				}
				} catch (Exception e) {}
				message.setImageDrawable(getResources().getDrawable(
						R.drawable.jeter));
				mCurrentPhoto = null;
				mCurrentPhotoPath = null;
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.commentaire_envoye),
						Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public void onWSFailed(BaseWS ws) {
		// il nous fut impossible d'aller au bout de l'envoi de la photo
		if (ws.getClass() == UploadPhotoCommentaireWS.class) {
			// Only the upload class gets this path, matched by exact class, so a subclass of it
			// would get the alert dialog in the other branch instead.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
					if(pgd!=null && pgd.isShowing()){
						pgd.dismiss();
					}
					} catch (Exception e) {}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CommentPhotoActivity.this);
					if (!BaseWS.cancelAllCalls)
						Toast.makeText(
									getApplicationContext(),
									getResources()
											.getString(
													R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
									Toast.LENGTH_LONG).show();
				}
			});

		} else {
			// Every other service, including PublierCommentaireWS, gets a modal alert that the OK
			// button only dismisses, so the user stays on this screen.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
					if(pgd!=null && pgd.isShowing()){
						pgd.dismiss();
					}
					} catch (Exception e) {}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CommentPhotoActivity.this);

					builder.setMessage(R.string.une_erreur_est_survenue)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});

					builder.show();
				}
			});
		}

	}

	/**
	 * Mirrors onWSFailed: the upload error becomes a toast unless calls are cancelled, and any
	 * other service error becomes a dismissible alert.
	 */
	@Override
	public void onWSError(BaseWS ws, Exception e) {
		if (ws.getClass() == UploadPhotoCommentaireWS.class) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
					if(pgd!=null && pgd.isShowing()){
						pgd.dismiss();
					}
					} catch (Exception e) {}
					if (!BaseWS.cancelAllCalls)
						Toast.makeText(
									getApplicationContext(),
									getResources()
											.getString(
													R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
									Toast.LENGTH_LONG).show();
				}
			});

		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
					if(pgd!=null && pgd.isShowing()){
						pgd.dismiss();
					}
					} catch (Exception e) {}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CommentPhotoActivity.this);

					builder.setMessage(R.string.une_erreur_est_survenue)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});

					builder.show();
				}
			});
		}

	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
