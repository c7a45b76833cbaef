package com.nornero.refonte.bouteillealamer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;

/**
 * Application declaree dans le manifeste : garde le contexte pour les singletons et les DAO.
 */
public class BouteilleApplication extends Application {

	/**
	 * Set in onCreate, so getContext returns null before the application is created.
	 */
	private static Context contexte;

	public static boolean isPremium = false;
	public static boolean warningInactiviteFait = false;

	public static RequestOptions optionsGlide = new RequestOptions();
	/**
	 * Same as optionsGlide, but images appear without the transition animation.
	 */
	public static RequestOptions optionsGlideNoAnim = new RequestOptions().dontAnimate();

	@Override
	public void onCreate() {
		super.onCreate();
		contexte = getApplicationContext();
	}

	public static Context getContext() {
		return contexte;
	}

	/**
	 * Vrai si la permission est accordee ; sinon la demande, la reponse arrivant dans
	 * onRequestPermissionsResult de l'activite avec requestCode (l'appelant montre l'explication).
	 */
	public static boolean checkPermissions(String permission, int requestCode, int explanationStringRes, Activity activity) {
		// When the permission is already granted, nothing is requested and no
		// onRequestPermissionsResult follows.
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		// Returns at once; the result arrives later and asynchronously.
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		return false;
	}
}
