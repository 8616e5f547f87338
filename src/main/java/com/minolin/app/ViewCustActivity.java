/*
 * Lets the user change the custom drawing colour, line width, touch mode and language, which are
 * kept in static fields on SettingsManager. onCreate fills three spinners and a checkbox and
 * selects each one from the current settings. The shared selection listener and the checkbox
 * handler write each change back and save it at once, so there is no separate confirm step.
 */
package com.minolin.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ViewCustActivity extends AppCompatActivity 
	implements AdapterView.OnItemSelectedListener{
    SettingsManager appState;
	Context appContext;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewcustactivity);
        appContext = getApplicationContext();
        appState = SettingsManager.getInstance(appContext);
        // Saving needs the settings object, so without it the screen closes.
        if(appState==null)
        {
        	finish();
		    return;
        }
        ArrayList<String> spinnerArray = new ArrayList<String>();
	    spinnerArray.add("red");
	    spinnerArray.add("blue");
	    spinnerArray.add("green");
	    spinnerArray.add("black");
	    spinnerArray.add("yellow");
	    Spinner spinner = (Spinner) findViewById(R.id.color_spinner);
	    ColorArrayAdapter spinnerArrayAdapter = new ColorArrayAdapter(this, R.layout.color_spinner, spinnerArray);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(spinnerArrayAdapter);
	    spinner.setOnItemSelectedListener(this);
	    // lastIndexOf returns -1 when the stored colour is not one of the five names, and the
	    // spinner then stays on its first entry, "red".
	    int selectInd= spinnerArray.lastIndexOf(SettingsManager.customColor);
	    if(selectInd>=0)
	    	spinner.setSelection(selectInd);
	    
	    ArrayList<Integer> spinnerArray1 = new ArrayList<Integer>();
	    spinnerArray1.add(1);
	    spinnerArray1.add(2);
	    spinnerArray1.add(3);
	    spinnerArray1.add(4);
	    spinnerArray1.add(5);
	    Spinner spinner1 = (Spinner) findViewById(R.id.width_spinner);
	    
	    ArrayAdapter<Integer> spinnerArrayAdapter1 = new ArrayAdapter<Integer>(this, 
	    		android.R.layout.simple_spinner_item, spinnerArray1);
	    spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner1.setAdapter(spinnerArrayAdapter1);
	    spinner1.setOnItemSelectedListener(this);
	    // A stored width outside 1 to 5 finds no match, and the spinner then stays on 1.
	    selectInd = spinnerArray1.lastIndexOf(SettingsManager.customWidth);
	    if(selectInd>=0)
	    	spinner1.setSelection(selectInd);
	    
	    CheckBox cb = (CheckBox)this.findViewById(R.id.touch);
		cb.setChecked (SettingsManager.touchEnabled);
		Spinner spinner2 = (Spinner) findViewById(R.id.lan_spinner);
		

	    ArrayAdapter<CharSequence> spinnerArrayAdapter2 = ArrayAdapter.createFromResource(this, 
	    		R.array.lan_array, android.R.layout.simple_spinner_item);
	    spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner2.setAdapter(spinnerArrayAdapter2);
	    // Each language entry must start with its two-character code; the first entry whose code
	    // equals SettingsManager.language is selected.
	    for(int i=0;i<spinnerArrayAdapter2.getCount();i++){
	    	if(spinnerArrayAdapter2.getItem(i).toString().substring(0, 2).equals(SettingsManager.language)){
	    		spinner2.setSelection(i);
	    		break;
	    	}
	    }
	    // The listener is attached only after the preselection loop has run.
	    spinner2.setOnItemSelectedListener(this);
    }

	    
    /**
     * All three spinners share this listener, and the parent's id decides which setting changes.
     * For the language spinner only the first two characters of the entry are stored, in the same
     * form that onCreate matches against.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
    	if(parent.getId() == R.id.color_spinner)
    		SettingsManager.customColor = (String)parent.getItemAtPosition(pos);
    	else if(parent.getId() == R.id.width_spinner)
    		SettingsManager.customWidth = (Integer)parent.getItemAtPosition(pos);
    	else if(parent.getId() == R.id.lan_spinner)
    		SettingsManager.language = ((String)parent.getItemAtPosition(pos)).substring(0, 2);
    	// This runs even when the id matches none of the three spinners, in which case the
    	// unchanged settings are saved.
    	appState.saveSettings();
    }
    
    /**
     * Nothing changes when a spinner loses its selection.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    /**
     * The id check means only the touch checkbox changes touchEnabled, and its new state is saved
     * immediately.
     */
    public void onCheckboxClicked(View v)
    {
    	if(v.getId()==R.id.touch)
    	{
    		SettingsManager.touchEnabled = ((CheckBox)v).isChecked();
    		appState.saveSettings();
    	}	
    }
}
