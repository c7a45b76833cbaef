/*
 * Image view that pans with one finger and pinch-zooms with two by rewriting its image matrix, and
 * can save the displayed picture as a JPEG. Both constructors switch to MATRIX scale type and
 * register the view as its own touch listener. onTouch runs a small NONE/DRAG/ZOOM state machine:
 * each gesture start snapshots the current matrix in savedMatrix, and every move rebuilds matrix
 * from that snapshot.
 */
package com.nornero.refonte.bouteillealamer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;

public class TouchImageView extends AppCompatImageView implements View.OnTouchListener{
	String savedItemClicked;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the zoom started; each later spacing is divided by it to get the scale.
	 */
	double oldDist = 1f;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(this);
	}

	// inflation depuis le XML (image_layout)
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(this);
	}

	/**
	 * Logs every touch as a line such as event ACTION_MOVE[#0(pid 0)=120,340], naming the masked
	 * action code and listing each pointer's id and position.
	 */
	private void dumpEvent(MotionEvent event) {
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			// The pointer index sits in the bits above ACTION_POINTER_ID_SHIFT, so shifting
			// extracts it.
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		}
		sb.append("[" );
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append((int) event.getX(i));
			sb.append("," ).append((int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				sb.append(";" );
		}
		sb.append("]" );
		Log.d("dumpevent", sb.toString());
	}

	/**
	 * Euclidean distance between the first two pointers; it is only called when a second pointer
	 * is down.
	 */
	private double spacing(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public boolean onTouch(View v, MotionEvent rawEvent) {

		ImageView view = (ImageView) v;


		dumpEvent(rawEvent);

		switch (rawEvent.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(rawEvent.getX(), rawEvent.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Fingers 10 px apart or less do not enter ZOOM, so the view stays in DRAG and keeps
			// panning.
			oldDist = spacing(rawEvent);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, rawEvent);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP: 
		// Lifting any finger resets to NONE, so after a pinch the remaining finger moves nothing
		// until the next ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				// Restarting from the snapshot makes the shift absolute from gesture start, e.g. a
				// finger going from (100,100) to (130,80) shifts the image by (30,-20) in total,
				// not per event.
				matrix.set(savedMatrix);
				matrix.postTranslate(rawEvent.getX() - start.x,
						rawEvent.getY() - start.y);
				view.setImageMatrix(matrix);
			}
			else if (mode == ZOOM) {
				double newDist = spacing(rawEvent);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: fingers 100 px apart at the start and 150 px now give scale 1.5
					// around the saved midpoint.
					float scale = (float) (newDist / oldDist);
					Log.d("SCALE", new Float(scale).toString());
					matrix.postScale(scale, scale, mid.x, mid.y);
					view.setImageMatrix(matrix);
				}
			}					
			break;
		}

		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}
	
	/**
	 * Enregistre l'image affichee en JPEG dans Pictures ; faux en cas d'echec.
	 */
	public boolean saveToFile() {
		try {
			Drawable drawable = getDrawable();
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// gif ou autre drawable : on le dessine dans un bitmap
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
			File dossier = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dossier.mkdirs();
			// createTempFile picks a unique BALM_...jpg name, so earlier saves are not
			// overwritten.
			File fichier = File.createTempFile("BALM_", ".jpg", dossier);
			FileOutputStream stream = new FileOutputStream(fichier);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
			return ok;
		} catch (Exception e) {
			Log.d("TouchImageView", "saveToFile : " + e.getMessage());
			return false;
		}
	}

}
