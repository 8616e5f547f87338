package com.minolin.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the selectable maps. Each label is stored as SettingsManager.mapName, so labels must match
 * the names MainActivity tests for, such as gmap, osm and bsat.
 */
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
    	if (appState == null) {
    		this.finish();
    		return;
    	}
    	ListView lv = (ListView)findViewById(R.id.mapsellist);
		mapItems = new ArrayList<>();

		Record rec;
		rec = new Record();rec.flag = false;
		// count holds the preview drawable id and flag marks the current map.
		rec.count = R.drawable.map_schem;rec.name = appContext.getString(R.string.schem);
		rec.label = "map";
		mapItems.add(rec);

		rec = new Record();rec.flag = false;
		rec.count = R.drawable.map_sat;rec.name = appContext.getString(R.string.sat);
		// Compared as one whole string, not as a list.
		rec.label = "sat,skl";
		mapItems.add(rec);

		rec = new Record();rec.flag = false;
		rec.count = R.drawable.map_nar;rec.name = appContext.getString(R.string.nar);
		rec.label = "pmap";
		mapItems.add(rec);


		rec = new Record();rec.flag = false;
		rec.count = R.drawable.gmap_schem;rec.name = appContext.getString(R.string.gschem);
		rec.label = "gmap";
		mapItems.add(rec);

		rec = new Record();rec.flag = false;
		rec.count = R.drawable.gmap_sat;rec.name = appContext.getString(R.string.gsat);
		rec.label = "gsat";
		mapItems.add(rec);

		rec = new Record();rec.flag = false;
		rec.count = R.drawable.osm_map;rec.name = appContext.getString(R.string.osm);
		rec.label = "osm";
		mapItems.add(rec);
		rec = new Record();rec.flag = false;
		rec.count = R.drawable.map_bing;rec.name = appContext.getString(R.string.bmap);
		rec.label = "bmap";
		mapItems.add(rec);
		rec = new Record();rec.flag = false;
		rec.count = R.drawable.sat_bing;rec.name = appContext.getString(R.string.bsat);
		rec.label = "bsat";
		mapItems.add(rec);
		rec = new Record();rec.flag = false;
		// Only an exact label match is flagged. An unknown mapName leaves every row unflagged.
		for (int i = 0; i < mapItems.size(); ++i) {
			if (mapItems.get(i).label.equals(SettingsManager.mapName))
				mapItems.get(i).flag = true;
		}
		// создаем адаптер
		MapSelectAdapter adapter = new MapSelectAdapter(this, R.layout.mapselline, mapItems);
		lv.setAdapter(adapter);
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SettingsManager.mapName = mapItems.get(position).label;
				appState.saveSettings();
				SettingsManager.updateMode();
				// Makes MainActivity rebuild its map with the new choice on its next resume.
				SettingsManager.sharedFlag = true;
				self.finish();
			}
		});

	}
}
