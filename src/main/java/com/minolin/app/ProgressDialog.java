/*
 * Shows a dialog-styled activity while a download runs, with setters that the download code calls
 * to move the first progress bar and update its text. onCreate stores the current activity in the
 * static instance, which the cancel button uses to close the dialog after flagging the shared
 * download service as cancelled. Rows two and three start hidden and are shown through their own
 * setters. The back button is swallowed and outside touches are ignored, so the dialog stays up
 * until the button or other code calls finish.
 */
package com.minolin.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Activity  {

	static ProgressDialog instance;
    SettingsManager appState;
	Context appContext;
	Button progressButton;
	boolean cancelled = false;
	Bundle extras;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.download_caption));
		setContentView(R.layout.twoprogressdialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		appContext = getApplicationContext();
		appState = SettingsManager.getInstance(appContext);
		// getInstance may return null, and the activity then closes before any view is wired up.
		if(appState == null)
		{
			finish();
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setFinishOnTouchOutside(false);
		progressButton = (Button)findViewById(R.id.progress_btn);
		progressButton.setClickable(true);
		progressButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The download service may already be gone, so the cancel flag is only set when it
                // exists.
                if(SettingsManager.downloadService!=null)
                	SettingsManager.downloadService.cancelled = true;
                ProgressDialog.instance.finish();
            }
		});
		// Only the first progress row is visible until a caller turns the others on.
		setSecondRowVisible(false);
		setThirdRowVisible(false);
		
		extras = getIntent().getExtras();
		boolean fromnot = false;
		if(extras!=null)
			fromnot = extras.getBoolean("fromnot");
		// When opened from a notification, the app's notifications are cleared, and the dialog
		// closes at once if no download is still running.
		if(fromnot)
		{
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			if(!SettingsManager.isDownloading())
				this.finish();
			
		}
	}
	public void setProgressMax(int max)
	{
		ProgressBar progress1 = (ProgressBar)findViewById(R.id.progress1);
		progress1.setMax(max);
	}
	public void updateProgress(int num)
	{
		ProgressBar progress1 = (ProgressBar)findViewById(R.id.progress1);
		progress1.setProgress(num);
		TextView progresst1 = (TextView)findViewById(R.id.progresst1);
		// Shows the value over the maximum, so 7 after setProgressMax(20) reads "7/20".
		progresst1.setText(String.valueOf(num)+"/"+String.valueOf(progress1.getMax()));
	}
	public void setProgressText(String text)
	{
		TextView tvprogress1 = (TextView)findViewById(R.id.progress_text1);
		tvprogress1.setText(text);
	}	
	public void setSecondRowVisible(boolean visible)
	{
		int visibility;
		if(visible)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		findViewById(R.id.progress2).setVisibility(visibility);
		findViewById(R.id.progress_text2).setVisibility(visibility);
		findViewById(R.id.progresst2).setVisibility(visibility);
	}
	public void setThirdRowVisible(boolean visible)
	{
		int visibility;
		if(visible)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		findViewById(R.id.progress3).setVisibility(visibility);
		findViewById(R.id.progress_text3).setVisibility(visibility);
		findViewById(R.id.progresst3).setVisibility(visibility);
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override//disables back button
	public void onBackPressed()
	{
		return;
	}
}
