/*
 * Shows every known category as a checkbox and writes each toggle straight into the shared
 * Categories state. Nothing is saved on leaving, and back simply closes the screen.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.nornero.refonte.bouteillealamer.Buffers.Categories;
import com.nornero.refonte.bouteillealamer.R;

import java.util.ArrayList;

public class FiltreCategorieActivity extends ActivityBase implements android.widget.CompoundButton.OnCheckedChangeListener {
	
	
	
	LinearLayout rg;
	final int MSG_OK = 0;
	final int MSG_ERROR = 1;
	String idCat="";
	ProgressDialog pgd = null;
	/**
	 * Taken from Categories on each resume; checkbox ids index into this list.
	 */
	ArrayList<Pair<String, String>> cats;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filtre_categorie);
		
		rg = (LinearLayout)findViewById(R.id.checkboxesChoixCategorie);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		cats = Categories.getInstance().getCategories();
		// The checkbox id is the index into cats, which onCheckedChanged uses to find the
		// category; the checkboxes are rebuilt on each resume.
		rg.removeAllViews();
		for (int i = 0; i< cats.size(); i ++){
			CheckBox box = new CheckBox(this);
			box.setId(i);
			box.setText(cats.get(i).second);
			// The checked state is set before the listener is attached, so filling in the initial
			// values writes nothing back to Categories.
			box.setChecked(Categories.getInstance().isEnabled(cats.get(i).first));
			box.setTextColor(getResources().getColor(R.color.Black));
			box.setOnCheckedChangeListener(this);
			rg.addView(box);
		}
		
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		Log.d("FiltreCategorie", "Checkbox " + buttonView.getId() +" = " + isChecked);
		// Each toggle is applied at once; for example the third box has id 2 and enables or
		// disables cats.get(2).first.
		Categories.getInstance().setEnabled(cats.get(buttonView.getId()).first, isChecked);
	}
	
	
	
	@Override
	public void onBackPressed() {		
		// Closes without returning a result, because every change was already applied when it was
		// toggled.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
