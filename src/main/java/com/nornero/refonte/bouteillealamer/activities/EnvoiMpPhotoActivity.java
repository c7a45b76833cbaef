/*
 * Screen for sending a private message that carries either a photo or a Giphy GIF, to a recipient
 * in a new or existing conversation. onCreate reads the conversation and recipient from the
 * intent, then sends users without an account to the connection screen and inactive users back to
 * the main menu. Camera and gallery choices pass a permission check and end in onActivityResult,
 * which writes a rescaled JPEG to the cache directory, stores it in mCurrentPhoto and shows it as
 * a thumbnail. A GIF search instead stores the found URL in gifUrl. The send button uploads one of
 * the two on an AsyncTask; the shared pgd dialog is closed by onWSCompleted, onWSFailed or
 * onWSError.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.Manifest;
import android.app.Activity;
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
import android.util.Log;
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
import com.nornero.refonte.bouteillealamer.BouteilleApplication;
import com.nornero.refonte.bouteillealamer.Buffers.Account;
import com.nornero.refonte.bouteillealamer.Buffers.Messages;
import com.nornero.refonte.bouteillealamer.ImageSaver;
import com.nornero.refonte.bouteillealamer.PreferencesFactory;
import com.nornero.refonte.bouteillealamer.R;
import com.nornero.refonte.bouteillealamer.webseervices.BaseWS;
import com.nornero.refonte.bouteillealamer.webseervices.EnvoiMessagePriveWS;
import com.nornero.refonte.bouteillealamer.webseervices.UploadPhotoMpWs;
import com.nornero.refonte.bouteillealamer.webseervices.giphy.GiphyGifData;
import com.nornero.refonte.bouteillealamer.webseervices.giphy.GiphyRandomSearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EnvoiMpPhotoActivity extends ActivityBase implements View.OnClickListener {
					
	
	
	ProgressDialog mProgressDialog;
			
	/**
	 * Shared progress dialog, reused by the send tasks and by the GIF search; each outcome path
	 * dismisses whichever dialog was shown last.
	 */
	ProgressDialog pgd = null;
	
	/**
	 * message opens the gallery picker and camera opens the camera; message's icon is reset after
	 * a successful send.
	 */
	ImageView message,camera;	
	Button go;
	
	ImageView miniature;
	
	Uri targetUri;
	
	Button btnSearchGif;
	EditText txtSearchGif;
	
	
	// gifData
	String gifUrl = "";
	
	/**
	 * A null conversationId means a new conversation; destinataireId falls back to "-" when the
	 * extra is absent.
	 */
	String conversationId = null;
	String destinataireId = null;
	
	LinearLayout zoneGif = null;
	Button btnFindGif = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_envoi_mp_photo);
		message = (ImageView)findViewById(R.id.MPAJeterPhoto);
		camera = (ImageView)findViewById(R.id.MPPrendrePhoto);
		miniature =(ImageView)findViewById(R.id.photominiature);
		
		
		btnSearchGif = (Button)findViewById(R.id.btnJeterSearchGif);
		txtSearchGif = (EditText)findViewById(R.id.jeterTxtGif);
		zoneGif=(LinearLayout)findViewById(R.id.zoneGif);
		btnFindGif=(Button)findViewById(R.id.btnFindGif);
		
		
		// Starting with no photo means the send button refuses to send until a photo or a GIF has
		// been chosen.
		mCurrentPhoto = null;
		
		go=(Button)findViewById(R.id.buttonMPPhoto);
		go.setOnClickListener(this);
		camera.setOnClickListener(this);
		message.setOnClickListener(this);
		btnSearchGif.setOnClickListener(this);
		btnFindGif.setOnClickListener(this);
				
		
		Bundle extras = getIntent().getExtras();
		
		conversationId = extras.getString("conversationId",null);
		destinataireId = extras.getString("destinataireId","-");	
		
		// An empty id is turned into null, so an absent extra and an empty one both mean a new
		// conversation.
		if ("".equals(conversationId))
			conversationId = null;
		
		// Without an account, a dialog that cannot be cancelled leads to the connection screen;
		// the active-user check only runs for users who have an account.
		if (!Account.getInstance().hasAccount())
		{
			showAlertConnexion();
		}
		
		else 
		{			
			interdireSiInactif();
		}
	}
	
	

	
	
	/**
	 * Sends an inactive user to the main menu and closes this screen, so no message can be sent.
	 */
	public void interdireSiInactif ()
	{
		if (!PreferencesFactory.sharedInstance().isUserActif())
		{
			startActivity(new Intent(this,MenuPrincipalActivity.class));
			finish();
			return;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Codes 1 and 2 match the ones launchTakePhoto and launchDialogPictureChooser pass to
        // checkPermissions. A grant retries the same action; a denial shows a toast and leaves for
        // the main menu.
        switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                launchTakePhoto();
	            } else {
	                Toast.makeText(getApplicationContext(), R.string.permission_camera,Toast.LENGTH_LONG).show();
	                startActivity(new Intent(this, MenuPrincipalActivity.class));
	                finish();
	            }
	            return;
	        }
	        case 2:{
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                launchDialogPictureChooser();
	            } else {
	                Toast.makeText(getApplicationContext(), R.string.permission_read_storage,Toast.LENGTH_LONG).show();
	                startActivity(new Intent(this, MenuPrincipalActivity.class));
	                finish();
	            }
	            return;
	        }
            default:
                return;
        }
    }
	
	
	private void showAlertConnexion()
    {
        Log.d("menuactivity", "show alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);



        builder.setMessage(R.string.besoin_connexion);


        // With cancel disabled, the only way out is OK, which opens the connection screen and
        // closes this one.
        builder.setCancelable(false);


        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intentConnexion;

                intentConnexion=new Intent(EnvoiMpPhotoActivity.this,ConnexionActivity.class);
                startActivity(intentConnexion);
                finish();
            }
        });

        builder.show();
    }
	
	@Override
	public void onBackPressed() {
		// Back always reopens the conversation view for the same conversationId, which may be null
		// for a new conversation, with its recipient, instead of just popping this activity.
		Intent i = new Intent(this, DetailConversationActivity.class);
		i.putExtra("conversationId", conversationId);
		i.putExtra("destinataireId", destinataireId);
		startActivity(i);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Both the camera branch and the gallery branch set or clear mCurrentPhoto, which decides
		// what the send button will upload.
		targetUri = null;
		
		// CAPTURE PHOTO
		if (requestCode ==  REQUEST_TAKE_PHOTO)
		{
			// A cancelled camera leaves only the empty file, which is no photo.
			if (resultCode != RESULT_OK)
				mCurrentPhoto = null;
			// Relies on mCurrentPhoto having been set to the capture file before the camera intent
			// was launched; an undecodable file simply returns.
			if (mCurrentPhoto!= null)
			{
				// Decodes the full capture file; the rescaled copy below is what gets stored and
				// shown.
				Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhoto.getPath());
				if (bitmap == null)
					return;
				
				Bitmap compressedBitmap = ImageCache.getInstance().rescaleBitmap(bitmap);
				
				try {
					
					// The compressed copy goes to a new temp file in the cache directory at JPEG
					// quality 80, leaving the capture file untouched.
					File f = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
					FileOutputStream fos;
					fos = new FileOutputStream(f);
					compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
					
					// Called while mCurrentPhoto still points at the original, with the original
					// path first and the compressed path second; after the next line the original
					// path is gone.
					ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());
					
					mCurrentPhoto = f;
					
					miniature.setImageBitmap(compressedBitmap);
				} catch (Exception e) {
					// Any failure here leaves no photo, so a later send is refused instead of
					// uploading a partial file.
					mCurrentPhoto = null;
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
							Toast.LENGTH_LONG).show();
				}
				
			}
			
		}
		
		// CHOIX PHOTO DANS LA GALLERIE
		else if (requestCode == REQUEST_PICK_GALLERY)
		{
			if (resultCode == Activity.RESULT_OK) {
		        //Selected image file, not from camera
		        if (data == null) {
		            // A successful result without data gives no image to read, so the photo is
		            // cleared.
		            mCurrentPhoto = null;
		            return;
		        }else {
		            InputStream stream = null;
		            try {
		                // The picker returns a content URI, not a file path, so its bytes are
		                // first copied into a temp file through a 1024-byte buffer before
		                // decoding.
		                stream = getContentResolver().openInputStream(data.getData());
		                mCurrentPhoto =  File.createTempFile("BALMphoto",null, getCacheDir());
		                
		                FileOutputStream out = new FileOutputStream(mCurrentPhoto);
		                int read = 0;
		                byte[] bytes = new byte[1024];

		                while ((read = stream.read(bytes)) != -1) {
		                    out.write(bytes, 0, read);
		                }
		                stream.close();
		                
		                out.flush();
		                out.close();
		                
		                Bitmap bmp = BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath());
		                Bitmap compressedBitmap = ImageCache.getInstance().rescaleBitmap(bmp);
		                
		                
		                // Saving the new image
		                try {
		                	// bmp is recycled only when the rescaled bitmap has other dimensions.
		                	// A same-size result, which could be bmp itself, then stays usable for
		                	// compress and for the thumbnail.
		                	if (compressedBitmap != null && (compressedBitmap.getWidth() != bmp.getWidth() || compressedBitmap.getHeight()!= bmp.getHeight()))
		                		bmp.recycle();
		                	File f = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
		                	
		                	FileOutputStream fos = new FileOutputStream(f);
		                	compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		                	fos.flush();
		                	fos.close();
		                	// As in the camera branch, the original path is used here before
		                	// mCurrentPhoto is switched to the compressed file.
		                	ImageSaver.copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());
		                	mCurrentPhoto = f;
		                 }
		                catch (Exception e)
		                {
		                	mCurrentPhoto = null;
		    				Toast.makeText(getApplicationContext(),
		    						getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
		    						Toast.LENGTH_LONG).show();
		                }

		                // Runs after the inner try whether or not the save succeeded, so the
		                // thumbnail can show an image even when mCurrentPhoto was cleared.
		                miniature.setImageBitmap(compressedBitmap);
		                
		            } catch (IOException e) {
		                mCurrentPhoto = null;
	    				Toast.makeText(getApplicationContext(),
	    						getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo),
	    						Toast.LENGTH_LONG).show();
		            }
		        }
		    }else {
		    	// A cancelled picker clears any earlier photo.
		    	mCurrentPhoto = null;
		    }
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Every click hides the GIF zone first; only the search button below shows it again.
		zoneGif.setVisibility(View.GONE);
		
		// ENVOI MESSAGE PRIVE
		if (v.equals(go)){
			
			if (conversationId == null)
			{
				// Sending into a new conversation marks the private message list as needing a
				// refresh.
				Messages.getInstance().updateMessagesPriveesNeeded = true;
			}
			
			if (mCurrentPhoto == null && gifUrl.isEmpty())
			{
				Toast.makeText(getApplicationContext(), "No photo loaded", Toast.LENGTH_LONG).show();
				return;
			}
			
			// A found GIF takes precedence: when gifUrl is set, only its URL is sent and any
			// loaded photo is ignored.
			if (!gifUrl.isEmpty())
			{
				new AsyncTask<Integer, Integer, Integer>(){
					
					@Override
					protected void onPreExecute ()
					{
						// The dialog can be cancelled; cancelling leaves this screen through
						// onBackPressed.
						pgd=ProgressDialog.show(EnvoiMpPhotoActivity.this, null, getResources().getString(R.string.envoi_de_votre_reponse), true, true, new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								onBackPressed();
							}
						});
					}
					
					@Override
					protected Integer doInBackground(Integer... params) {
						// Runs on the AsyncTask's background thread; the returned 1 is not used,
						// and the dialog is closed in onWSCompleted, onWSFailed or onWSError.
						new EnvoiMessagePriveWS(EnvoiMpPhotoActivity.this, destinataireId, gifUrl, conversationId,false,"giphy").call();
						return 1;
					}
				}.execute((Integer) null);
			}
			
			else
			{
				new AsyncTask<Integer, Integer, Integer>(){
					
					@Override
					protected void onPreExecute ()
					{
						pgd=ProgressDialog.show(EnvoiMpPhotoActivity.this, null, getResources().getString(R.string.envoi_de_votre_reponse), true, true, new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								onBackPressed();
							}
						});
					}
					
					@Override
					protected Integer doInBackground(Integer... params) {
						// Uploads the compressed file that onActivityResult stored in
						// mCurrentPhoto.
						new UploadPhotoMpWs(EnvoiMpPhotoActivity.this,mCurrentPhoto, destinataireId,conversationId).call();			
						return 1;
					}
				}.execute((Integer) null);
			}
		
		}
		
		else if (v.equals(btnSearchGif)){
			
			if (zoneGif.getVisibility() != View.VISIBLE)
			{
				zoneGif.setVisibility(View.VISIBLE);
			}
		}
		
		else if (v.equals(btnFindGif)){
			
			// The search needs at least three characters after trimming; for example " ab " trims
			// to "ab", length 2, and only shows the toast.
			if (txtSearchGif.getText()==null){
				Toast.makeText(getApplicationContext(), R.string.recherche3chars, Toast.LENGTH_LONG).show();
				return;
			}
			
			String searchString = txtSearchGif.getText().toString().trim();
			
			
			
			if (searchString.length() < 3)
			{
				Toast.makeText(getApplicationContext(), R.string.recherche3chars, Toast.LENGTH_LONG).show();
			}
			else{
				// enlever le clavier
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
				// The dialog stays up during the Giphy request; every success, error and failure
				// path below dismisses it.
				pgd=ProgressDialog.show(this, null, getResources().getString(R.string.chargement), 
						true, true, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackPressed();
					}
				});
				
				// OkHttp runs these callbacks on a background thread, so every view and Toast
				// change below goes through runOnUiThread.
				GiphyRandomSearch.getGiphy(searchString, new Callback() {
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
							}
						});
						
						try{
							// The body is read before the status is checked; any exception from
							// reading or from a missing body lands in the outer catch.
							final String reponseString = response.body().string();
							if (response.isSuccessful()){
								
								
								try {
									
									
									// Parsing failures land in the inner catch, which shows the
									// error toast.
									final GiphyGifData giphy = GiphyRandomSearch.getGif(reponseString);
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// maj des variables
											gifUrl = giphy.getUrl();		
											
										
											// Affichage image							
											Glide.with(BouteilleApplication.getContext()).asGif().apply(BouteilleApplication.optionsGlide).listener(new RequestListener<GifDrawable>() {

												@Override
												public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target,
														boolean isFirstResource) {
													if (pgd != null && pgd.isShowing())
														pgd.dismiss();
													Toast.makeText(getApplicationContext(), R.string.erreur, Toast.LENGTH_LONG).show();
													return false;
												}

												@Override
												public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource,
														boolean isFirstResource) {
													if (pgd != null && pgd.isShowing())
														pgd.dismiss();
													
													return false;
												}
											}).load(gifUrl).into(miniature);
										}
									});
								
								} catch (Exception e) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (pgd != null && pgd.isShowing())
												pgd.dismiss();
											Toast.makeText(getApplicationContext(), R.string.erreur, Toast.LENGTH_LONG).show();
										}
									});
								}
								
								
							}
							
							else
							{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (pgd != null && pgd.isShowing())
											pgd.dismiss();
										Toast.makeText(getApplicationContext(), R.string.erreur, Toast.LENGTH_LONG).show();
									}
								});
							}
							
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (pgd != null && pgd.isShowing())
										pgd.dismiss();
									Toast.makeText(getApplicationContext(), R.string.erreur, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					
					@Override
					public void onFailure(Call call, IOException e) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Reached on network-level failure, as opposed to a non-success
								// HTTP status, which goes to the else branch above.
								Toast.makeText(getApplicationContext(), R.string.verifiez_internet, Toast.LENGTH_LONG).show();
								if (pgd != null && pgd.isShowing())
									pgd.dismiss();
							}
						});
					}
				});
			}
		}
		
		
		else if (v.equals(message)){
			launchDialogPictureChooser();
		}
		
		else if (v.equals(camera)){
			launchTakePhoto();
		}
		
		
	}
	
	public void launchTakePhoto(){
		// Takes the photo at once when checkPermissions returns true; otherwise code 1 brings the
		// answer to onRequestPermissionsResult.
		if(BouteilleApplication.checkPermissions(Manifest.permission.CAMERA,1, R.string.permission_camera, this)) {
            dispatchTakePictureIntent();
        }
	}
	
	public void launchDialogPictureChooser(){
		if (BouteilleApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 2, R.string.permission_read_storage,this)){
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        photoPickerIntent.setType("image/*");
	        startActivityForResult(photoPickerIntent, REQUEST_PICK_GALLERY);
		}
		
	}

	@Override
	public void onWSCompleted(BaseWS ws) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					pgd.dismiss();
					
					// Afficher le warning s'il n'a pas été affiché depuis le dernier
					PreferencesFactory pf = PreferencesFactory.sharedInstance();
					// The date is recorded when the warning is shown, so the next
					// isWarningNecessaire check takes this showing into account.
					if (pf.isWarningNecessaire())
					{
						pf.setDateDernierWarning();
						
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.warning_utilite), Toast.LENGTH_LONG).show();	
					}

					message.setImageDrawable(getResources().getDrawable(R.drawable.photodir64));
					// Clearing both photo fields means a further send needs a new photo or a GIF.
					mCurrentPhoto = null;
					mCurrentPhotoPath =null;
					
					
					// Affichage d'un message
					
					AlertDialog.Builder builder = new AlertDialog.Builder(EnvoiMpPhotoActivity.this);

			        // The user stays on this screen after confirming; only OK dismisses the
			        // dialog.
			        builder.setMessage(R.string.message_prive_envoye);

			        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {

			             public void onClick(DialogInterface dialog, int which) {
			            	 
			            	 
			            	  dialog.dismiss();
			            	  
			             }
			        });

			        builder.show();
				}
				catch (Exception e)
				{
					
				}
				
			
			
				
			}
		});
		
		
	}

	@Override
	public void onWSFailed(BaseWS ws) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					pgd.dismiss();
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(EnvoiMpPhotoActivity.this);
			        // The error toast is suppressed while BaseWS.cancelAllCalls is set, so calls
			        // cancelled in bulk show no error.
			        if (!BaseWS.cancelAllCalls){
			        	Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
			        }
				}
				catch (Exception e)
				{
					
				}
				
			
			
				
			}
		});
		
		
	}

	@Override
	public void onWSError(BaseWS ws, Exception e) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				try{
					pgd.dismiss();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(EnvoiMpPhotoActivity.this);

			        // Unlike onWSFailed, an error is reported in a dialog that the user must
			        // dismiss.
			        builder.setMessage(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo);

			        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {

			             public void onClick(DialogInterface dialog, int which) {
			            	 
			            	 
			            	  dialog.dismiss();
			            	  
			             }
			        });

			        builder.show();
				}
				catch (Exception e)
				{
					
				}
				
			}
		});
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows an options menu, but nothing is added to it.
		return true;
	}

}
