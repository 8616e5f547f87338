/*
 * Shows a list of eight map styles, each with a preview image, a label and the mapName it stores,
 * and marks the one matching SettingsManager.mapName. Tapping an entry saves it as the new
 * mapName, calls updateMode and raises mapNeedsInit, then closes the screen. When MainActivity
 * resumes after that, it rebuilds its map for the new choice.
 */
package com.minolin.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class MapSelActivity extends AppCompatActivity {
	MapSelActivity self;
	SettingsManager appState;
	Context appContext;
	ArrayList<Record> mapItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mapselactivity);
		self = this;
		appContext = this.getApplicationContext();
		appState = SettingsManager.getInstance(appContext);
    	// getInstance can return null; the screen then closes before any list is set up.
    	if (appState == null) {
    		this.finish();
    		return;
    	}
    	ListView lv = (ListView)findViewById(R.id.mapsellist);
		mapItems = new ArrayList<>();

		Record rec;
		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.map_schem;rec.name = appContext.getString(R.string.schem);
		rec.mapName = "map";
		mapItems.add(rec);

		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.map_sat;rec.name = appContext.getString(R.string.sat);
		rec.mapName = "sat,skl";
		mapItems.add(rec);

		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.map_nar;rec.name = appContext.getString(R.string.nar);
		rec.mapName = "pmap";
		mapItems.add(rec);


		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.gmap_schem;rec.name = appContext.getString(R.string.gschem);
		rec.mapName = "gmap";
		mapItems.add(rec);

		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.gmap_sat;rec.name = appContext.getString(R.string.gsat);
		rec.mapName = "gsat";
		mapItems.add(rec);

		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.osm_map;rec.name = appContext.getString(R.string.osm);
		rec.mapName = "osm";
		mapItems.add(rec);
		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.map_bing;rec.name = appContext.getString(R.string.bmap);
		rec.mapName = "bmap";
		mapItems.add(rec);
		rec = new Record();rec.current = false;
		rec.imageId = R.drawable.sat_bing;rec.name = appContext.getString(R.string.bsat);
		rec.mapName = "bsat";
		mapItems.add(rec);
		rec = new Record();rec.current = false;
		// An item is marked only on an exact string match with mapName; if nothing matches, no
		// item is marked.
		for (int i = 0; i < mapItems.size(); ++i) {
			if (mapItems.get(i).mapName.equals(SettingsManager.mapName))
				mapItems.get(i).current = true;
		}
		// создаем адаптер
		MapSelectAdapter adapter = new MapSelectAdapter(this, R.layout.mapselline, mapItems);
		lv.setAdapter(adapter);
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mapItems directly, since the adapter shows the list in the same
				// order.
				SettingsManager.mapName = mapItems.get(position).mapName;
				appState.saveSettings();
				SettingsManager.updateMode();
				SettingsManager.mapNeedsInit = true;
				self.finish();
			}
		});

	}
}
