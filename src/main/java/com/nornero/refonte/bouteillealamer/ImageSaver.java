/*
 * Copies four EXIF tags from a source photo onto an already written image file: orientation, date,
 * make and model.
 */
package com.nornero.refonte.bouteillealamer;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap.compress n'ecrit aucun EXIF : on recopie ceux de la photo d'origine.
 */
public class ImageSaver {

	private static final String[] TAGS = {ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL};

	public static void copyExif(String sourcePath, String destPath) throws IOException {
		ExifInterface source = new ExifInterface(sourcePath);
		ExifInterface dest = new ExifInterface(destPath);
		for (String tag : TAGS) {
			String valeur = source.getAttribute(tag);
			// A tag absent from the source leaves the destination's value as it was;
			// saveAttributes rewrites the destination file, and IO errors reach the caller.
			if (valeur != null)
				dest.setAttribute(tag, valeur);
		}
		dest.saveAttributes();
	}
}
