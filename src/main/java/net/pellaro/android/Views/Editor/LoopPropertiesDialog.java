/*
 * Loop-bank properties dialog that adds a base-note spinner to the common properties layout and
 * keeps the bank's base note in step with the selection.
 */
package net.pellaro.android.Views.Editor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;

public class LoopPropertiesDialog extends CommonPropertiesDialog {

	private Spinner spinnerBaseNote;

	public LoopPropertiesDialog(CommonAct context, ModelBank bank) {
		super(context, bank);
		this.songBasics=true;
	}
	
	@Override
	protected int getCustomLayout() {
		return R.layout.loop_properties;
	}
	
	/**
	 * Assumes the dialog was opened from a LoopAct; otherwise the cast fails.
	 */
	public LoopAct context(){
		return (LoopAct)this.context;
	}

	@Override	
	protected void init() {
		
		spinnerBaseNote=(Spinner) findViewById(R.id.SpinnerBaseNote);  
		spinnerBaseNote.setSelection(context().bank().getBaseNote());
		spinnerBaseNote.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
	            // The spinner position is the base note. Only a changed selection is written, so
	            // the initial selection callback leaves the bank unchanged.
	            if (context().bank().getBaseNote() != position){
	            	context().bank().setBaseNote(position);
	            }
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
		});

	}
	

}
