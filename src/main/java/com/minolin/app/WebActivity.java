/*
 * Shows the HTML fragment passed in the "content" extra inside a WebView, wrapped in a fixed
 * stylesheet. Remote photo sources are pointed at local copies where those copies exist. Links
 * tapped in the page open in the same WebView, and loading progress drives the window's progress
 * bar. Back navigation rebuilds the generated page from pageHtml instead of going back to its
 * blank base entry.
 */
package com.minolin.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/*
 *   Activity that shows embedded web page.
 */ 
public class WebActivity extends AppCompatActivity {

    SettingsManager appState; //reference to application state
    WebView webView; //embedded web view to display the html page
    Activity hostActivity;
    String pageHtml;//html content of the viewed page
    String pageStyle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        appState = SettingsManager.getInstance(getApplicationContext());
    	if(appState==null)
    	{
    		finish();
    		return;
    	}
    	pageStyle = "<style>" +
    			"html{color: black; font-family: verdana, sans-serif, helvetica, arial; margin: 5px; "+
    			"    }" +
    			"h1{font-size: 18px; padding: 0; font-weight:normal;}"+

    			"div {font-size: 14px; color: black; line-height: 1.5;}" +
    			".hidden{display:none;}" +
    	
    			".photo-thumbnail{border:none;}" +
    			".thumb-link {text-decoration: none;}" +
    			".placeinfo-row {font-style:normal;}" +
    			".comments-list{padding:0;list-style-type: none;}" +
    		    ".pull-right{float:right;margin-right:0}" +
    			".badge-good{background-color:#408c39}" +
    			".badge-bad{background-color:#db4d48}" +
    			".badge{padding-bottom:3px;padding-top:3px;padding-left:9px;padding-right:9px;-webkit-border-radius:9px;-moz-border-radius:9px;border-radius:9px;}" +
    			".pager, .more-comments-button{display:none;}" +
    	
    			"</style>";
    			
    	// requestFeature has to run before setContentView, otherwise Android throws.
    	getWindow().requestFeature(Window.FEATURE_PROGRESS);
    	hostActivity=this;
    	setContentView(R.layout.activity_web);

        appState.networkClient.attachAdView(this, R.id.adView_web);
    	webView = (WebView)this.findViewById(R.id.web);
    	 
    	WebViewClient client = new UrlClient();
    	webView.setWebViewClient(client);
    	WebChromeClient chromeClient = new ProgressClient();
    	webView.setWebChromeClient(chromeClient);
 
    	// With no extras, or no content, the WebView stays empty.
    	Bundle extras = getIntent().getExtras();
    	if(extras == null) 
    		return;
    	String content = extras.getString("content");
    	if(content == null)
    		return;
    	// The images are kept; only sources on the photo host that have a local file are changed
    	// to file URLs.
    	String imagelessContent = embedLocalImages(content);
    	pageHtml = "<html><head>" +
    			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
    			"</head>"+pageStyle;
    	
        pageHtml+="<body>" + imagelessContent + "</body></html>";
    	// The about:blank base URL is what onBackPressed checks to tell the generated page apart
    	// from pages reached through links.
    	webView.loadDataWithBaseURL("about:blank", pageHtml, "text/html","UTF-8",null);
    }

    public class UrlClient extends WebViewClient
    {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView wView, String url)
    	{
    		// Every clicked URL loads in this WebView and true is returned, so no other app is
    		// asked to open it.
    		wView.loadUrl(url);
    		return true;
    	}
    }
    public class ProgressClient extends WebChromeClient {
    	@Override
    	public void onProgressChanged(WebView view, int progress)
    	{
    		// WebView reports progress from 0 to 100, while the window progress bar runs from 0 to
    		// 10000, so 50 becomes 5000.
    		hostActivity.setProgress(progress*100);
    	}
    }
	@Override
	public void onBackPressed() {
    	if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)//Android 2.1
    	{
			super.onBackPressed();
			return;
		}
    	// Back is handled here only while the WebView has focus and shows a linked page with
    	// history behind it; otherwise the activity closes as usual.
    	if(webView.isFocused()&&!webView.getUrl().equals("about:blank")&&webView.canGoBack())
    	{
    		WebBackForwardList wbfl = webView.copyBackForwardList();
    		// If the previous entry is the generated page, it is rebuilt from pageHtml instead of
    		// calling goBack.
    		if(wbfl.getItemAtIndex(wbfl.getCurrentIndex()-1).getUrl().equals("about:blank"))
    		{
    			webView.loadDataWithBaseURL("about:blank", pageHtml, "text/html","UTF-8",null);
    		}
    		else
    		{
    			webView.goBack();
    		}	
    		return;
    	}
		super.onBackPressed();
    }
    /**
     * Finds each src attribute on the photo host and rewrites it to a file URL under the storage
     * path when the file exists there. content is cut past each match so the next search moves
     * forward, while the replacements go into content_orig, so the rest of the returned HTML is
     * unchanged.
     */
    public String embedLocalImages(String content)
    {
    	String basepath = appState.getStoragePath();
    	String content_orig = content;
    	// 5 is the length of src=" and 30 skips past src=" plus the 25-character host prefix.
    	int startpos = content.indexOf("src=\""+"http://photos.minolin.org");
    	while(startpos>=0)
    	{	
    		String url1 = content.substring(startpos+5);
    		content = content.substring(startpos+30);
    		int endpos = url1.indexOf("\"");
    		// A src with no closing quote ends the scan, and any later matches stay remote.
    		if(endpos<0)
    			break;
    		String url = url1.substring(0, endpos);
    		String path = url.replaceFirst("http://photos.minolin.org", basepath);
    		File path1 = new File(path);
    		if(path1.exists())
    		{
    			// Path after the 25-character host, appended to the local storage path.
    			String pathmain = url.substring(25);
    			content_orig = content_orig.replaceFirst("src=\""+url, "src=\"file://"+basepath+pathmain);
    		}
    		startpos = content.indexOf("src=\""+"http://photos.minolin.org");
    	}
    	return content_orig;
    }
 	@Override
	public void onStop(){
		super.onStop();
		return;
	}
	
}
