/*
 * Lists the search results held in the shared SettingsManager and sends the user back to
 * MainActivity when one is picked. The chosen row index is stored on the shared state first, and
 * the intent carries a "fromwikisearch" flag so MainActivity can tell where it was opened from.
 */
package com.minolin.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class SearchRespActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener {

	Context appContext;
	SettingsManager appState;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_resp_activity);

        appContext = getApplicationContext();
        appState = SettingsManager.getInstance(appContext);
        
        // With no settings object or no result list there is nothing to show, so the activity
        // closes.
        if(appState==null||appState.areas==null)
        {
        	finish();
        	return;
        }
		ListView listView = (ListView) findViewById(R.id.resp_list);
		SearchResultAdapter adapter = new SearchResultAdapter(this, R.layout.search_item, appState.areas);
		
		listView.setAdapter(adapter);
		listView.setClickable(true);	    
		listView.setOnItemClickListener(this);
		// selectedResultIndex holds the last chosen row, so reopening the list scrolls back to it.
		listView.setSelection(appState.selectedResultIndex);
    }
    public void onItemClick(AdapterView parent, View v, int position, long id) 
    {
    	appState.selectedResultIndex = position;
    	Intent intent = new Intent(appContext, MainActivity.class);
    	// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops activities
    	// above it, instead of starting a second copy.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	Bundle extras = new Bundle();
    	extras.putBoolean("fromwikisearch", true);
    	intent.putExtras(extras);
    	startActivity(intent);
    }
}
