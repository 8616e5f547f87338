/*
 * Menu screen that lists the custom view, cache info and about entries, plus an ad-disabling entry
 * when the network client allows it. Taps are dispatched by list position to the matching activity
 * or to the network client. Activity results go to the network client's handler before the default
 * handling.
 */
package com.minolin.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class CustActivity extends AppCompatActivity
{
    Context context;
    SettingsManager appData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();

        // Without the shared settings the screen cannot work, so it closes before inflating its
        // layout.
        appData = SettingsManager.getInstance(this.context);
        if (appData == null) {
            finish();
            return;
        }

        // Kept so the anonymous listener can pass this activity to disableAds.
        CustActivity cactivity = this;

        setContentView(R.layout.custactivity);

        ArrayList<String> strArr = new ArrayList<>();
        strArr.add(getString(R.string.custview));
        strArr.add("Cache info");
        strArr.add(getString(R.string.about));

        // This entry can only be the fourth item, so position 3 exists only when this check passed
        // at creation.
        if(appData.networkClient.canDisableAds())
            strArr.add(getString(R.string.disablead));

        ListView lv = findViewById(R.id.CustList);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, strArr);
        lv.setAdapter(adapter);
        lv.setClickable(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions follow the order in which items were added to strArr, so reordering
                // that list requires changing these cases.
                switch(position)
                {
                    case 0:
                        CustActivity.this.openViewCust();
                        break;

                    case 1:
                        startActivity(new Intent(CustActivity.this, CacheActivity.class));
                        break;

                    case 2:
                        CustActivity.this.openAboutPage();
                        break;

                    case 3:
                        // Rechecked at tap time, so a tap does nothing if ads can no longer be
                        // disabled.
                        if (appData.networkClient.canDisableAds()) {
                            appData.networkClient.disableAds(cactivity);
                        }
                        break;
                }
            }
          });
    }

    public void openViewCust()
    {
        Intent i = new Intent(this, ViewCustActivity.class);
        startActivity(i);
    }

    public void openAboutPage()
    {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    /**
     * With no handler registered the result is dropped. Otherwise super runs only when the handler
     * returns false.
     */
    @Override
    protected void onActivityResult(int n, int n2, Intent intent)
    {
        if(appData.networkClient.activityResultHandler == null)
            return;

        if(!appData.networkClient.activityResultHandler.handleActivityResult(n, n2, intent)) {
            super.onActivityResult(n, n2, intent);
        }
    }
}
