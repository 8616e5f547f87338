/*
 * Fetches a place page in the background, trims its HTML down to the place info block and opens it
 * in WebActivity, or shows an alert with the error. The constructor shows a cancelable progress
 * dialog, and cancelling that dialog cancels the task. After the fetch, doInBackground calls
 * formatPage, and showResult closes the dialog and picks one of the two outcomes.
 */
package com.minolin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

public class PlaceInfoTask extends AsyncTask<Void, Void, Void>{
	MainActivity activity;
	android.app.ProgressDialog progressDialog;
	ApiResponse page;
	String pageUrl;
	/**
	 * Lets the cancel listener reach the task, since this inside the listener is the listener.
	 */
	PlaceInfoTask self = this;
	
	protected void updateProgress(Void... progress) {
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		updateProgress(progress);
	}

	PlaceInfoTask(String pageUrl, MainActivity activity)
	{
		this.activity=activity;
		this.pageUrl = pageUrl;
		progressDialog = new android.app.ProgressDialog(this.activity);
		// настраиваем окно загрузки
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getString(R.string.inforeq));
		progressDialog.setOnCancelListener(                    
			    new DialogInterface.OnCancelListener(){          
			            public void onCancel(DialogInterface dialog){
			            		self.cancel(true);
			            	}
			    });
		progressDialog.show();
	}
	/**
	 * Edits result.json in place. When a marker is missing, it sets errorMessage and returns, with
	 * the text only partly cut.
	 */
	public static void formatPage(Context context, ApiResponse result, String pageUrl)
	{
				long startTime = SystemClock.uptimeMillis();
				// Убираем все лишнее
				int start = result.json.indexOf("<div id=\"placeinfo\">");
				if (start == -1)
				{
					result.errorMessage = context.getString( R.string.tags);
					return;
				}
				int end;
				result.json = result.json.substring(start);
				end = result.json.indexOf("<!-- comments end -->");
				if (end == -1)
				{
					result.errorMessage = context.getString(R.string.tage);
					return;
				}
				// 21 is the length of the end marker, so the marker itself is kept.
				result.json = result.json.substring(0, end + 21);
				end = result.json.indexOf("<!-- Place description -->");
				String title = Uri.decode(pageUrl);
				if (end >= 0)
					result.json = result.json.substring(0, end) + "<a href='" + TextUtils.htmlEncode(pageUrl) + "'>" + TextUtils.htmlEncode(title) + "</a><p>" + result.json.substring(end);
				int i = 0;
				// добавляем стрелки после иконок голосования
				while ((i = result.json.indexOf("<i class=\"icon-thumbs-up\">", i)) >= 0 )
				{
					// 26 is the length of the opening tag, so the arrow goes right after it, and
					// the next search starts at the inserted text.
					i += 26;
					result.json = result.json.substring(0, i) + "&#8593;" + result.json.substring(i);
				}
				i = 0;
				while ((i = result.json.indexOf("<i class=\"icon-thumbs-down\">", i)) > 0)
				{
					// 28 is the length of the thumbs-down opening tag.
					i += 28;
					result.json = result.json.substring(0, i) + "&#8595;" + result.json.substring(i);
				}
				start = result.json.indexOf("<iframe");
				end = result.json.indexOf("</iframe>");
				// Only the first iframe is removed; 9 is the length of its closing tag.
				if (start >= 0 && end >= 0)
					result.json = result.json.substring(0, start) + result.json.substring(end + 9);
				while ((start = result.json.indexOf("<script")) > 0 && (end = result.json.indexOf("</script>")) > 0)
				{
					result.json = result.json.substring(0, start) + result.json.substring(end + 9);
				}
				String pattern = "(?s)<div>.*?<span class=\"city\">.*?</div>"; //убираем конкретно одну строчку
				result.json = result.json.replaceFirst(pattern, "");
				Log.v("TAG", "PARSE " + String.valueOf(SystemClock.uptimeMillis() - startTime));
	}
	protected void showResult(Void result)
	{
		progressDialog.cancel();
		// Any non-empty message from the fetch or from formatPage shows the alert instead of the
		// page.
		if (!page.errorMessage.equals(""))
		{
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
			alertDialog.setTitle("");
			alertDialog.setMessage(page.errorMessage);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("ok", null);
			alertDialog.show();
		}
		else
		{
			// открываем результат в WebActivity
			Intent i = new Intent(activity, WebActivity.class);
			Bundle data = new Bundle();
			data.putString("content", page.json);
			i.putExtras(data);
			activity.startActivity(i);
		}	
	}

	@Override
	protected void onPostExecute(Void result)
	{
		showResult(result);
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		page = HttpHelper.fetch(pageUrl, "", "SendWiki:", "text", false, null);
		// A cancelled task stops before formatting.
		if (isCancelled())
			return null;
		if (!page.errorMessage.equals(""))
		{
			return null;
		}
		formatPage(activity.appContext, page, pageUrl);
		return null;
	}
}
