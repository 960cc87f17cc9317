/*
 * Shows one news item (title, author, date and HTML body) and lets the user ask the backend to
 * hide it. The item is loaded in one of two ways. With a NEWS_PK_ID extra it is read straight from
 * the local database by primary key. With a NEWS_PIP_ID extra the activity first starts a news
 * refresh, and the broadcast receiver loads the item once the refresh reports completion; that
 * receiver is registered only between onResume and onPause. Hiding sends a request whose id is
 * kept so the callback can ignore other responses. On success the local row is deleted and the
 * activity finishes with result code 1 and the row id under "N_ID".
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Utils;

public class NewsDetailsActivity extends Activity 
{

	private News 		mNews    				= null;			
	private WebView 	mWebView 				= null;
	/**
	 * Id returned by invokerRequest for the latest hide request; it stays 0 until one is sent, and
	 * hideCallback handles only a response carrying this id.
	 */
	private int			mHideRequestId			= 0;
	
	private TextView	mNewsTitle = null;
	private TextView	mAuthorName = null;
	private TextView	mNewsDate = null;
	
	/**
	 * Set only when the activity is opened with NEWS_PIP_ID; while it is null, news refresh
	 * broadcasts are ignored.
	 */
	private Integer		mNEWS_PIP_ID			= null;
	
	/**
	 * Created only in the NEWS_PIP_ID path of onCreate, so it is null when the item was opened by
	 * primary key.
	 */
	private ProgressDialog mProgressDialog;
	
	 /* Nasluchiwanie zakonczenia metody updateElem(UpdateActivity.UpdateElements.NEWS, null); */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Bundle extras = intent.getExtras(); 
	    	if (extras != null)
	    	{
	            // An ERROR extra takes precedence over UPDATE_ELEMENT, and the wait dialog is
	            // dismissed if one exists so it does not stay on screen.
	            if (extras.getString("ERROR")!= null)
	            {
	            	Toast.makeText(NewsDetailsActivity.this, extras.getString("ERROR"), Toast.LENGTH_LONG).show();
	            	if (mProgressDialog != null)
	            		mProgressDialog.dismiss();
	            }
	            else if (extras.getInt("UPDATE_ELEMENT") == UpdateActivity.UpdateElements.NEWS.ordinal())
	            {
	            	// A non-null id means the NEWS_PIP_ID path ran, and that path also created
	            	// mProgressDialog, so the dismiss below has a dialog to close.
	            	if (mNEWS_PIP_ID!=null)
	            	{
	            		mProgressDialog.dismiss();
	            		// The item is looked up again after the refresh; a null result means the
	            		// id is not among the stored news, which is reported with the
	            		// NOTIFICATION_DEPRECATED toast.
	            		mNews = SQLUtils.getNewsById(NewsDetailsActivity.this,mNEWS_PIP_ID);
	            		if (mNews!=null)
	            		{
			        		mNewsTitle.setText(mNews.getTitle());
			        		mAuthorName.setText(mNews.getAuthor());
			        		mNewsDate.setText(mNews.getCreateDate());
			        		// The asset base URL lets relative references in the HTML resolve
			        		// against the app's assets.
			        		mWebView.loadDataWithBaseURL("file:///android_asset/", mNews.getHTMLContent(),"text/html", "utf-8",  "about:blank");
	            		}else
	            		{
	            			Toast.makeText(NewsDetailsActivity.this, NewsDetailsActivity.this.getString(R.string.NOTIFICATION_DEPRECATED),Toast.LENGTH_LONG).show();
	            		}  
	            	}
	            	
		        }
			}
	    }
	};

	private Backend.Callback hideCallback = new Backend.Callback()
	{
		public void run(int requestId, JSONObject jsonResponse)
		{	
			// Responses to other request ids are ignored.
			if (mHideRequestId == requestId)
			{
				try 
				{
					// A "Status" of "httperror" means the request failed, so the user is told and
					// no local data is touched; a JSONException while reading it is only logged,
					// and the OK check still runs.
					if(!jsonResponse.isNull("Status") && jsonResponse.getString("Status").equals("httperror"))
					{
						Utils.report(NewsDetailsActivity.this, NewsDetailsActivity.this.getString(R.string.SERVER_NOT_RESPONDING) );
						return;  
					}
				}
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				
				// Success is signalled by a non-null "OK" key; its value is never read.
				if (!jsonResponse.isNull("OK"))
				{
					Globals.getSQLiteHandler(NewsDetailsActivity.this, News.class).delete(mNews.getId());
					Toast.makeText(NewsDetailsActivity.this, NewsDetailsActivity.this.getString(R.string.NEWS_HIDE_SUCCESS),Toast.LENGTH_LONG).show();
					Intent returnIntent = new Intent();
					returnIntent.putExtra("N_ID",mNews.getId());
					// Result code 1, not RESULT_OK, is the value NewsListActivity.onActivityResult
					// checks before removing the row whose local id is in N_ID.
					NewsDetailsActivity.this.setResult(1,returnIntent);
					NewsDetailsActivity.this.finish();
					NewsDetailsActivity.this.overridePendingTransition(0, 0);
				}
				else
				{
					Toast.makeText(NewsDetailsActivity.this, NewsDetailsActivity.this.getString(R.string.NEWS_HIDE_ERROR),Toast.LENGTH_LONG).show();
				}

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_details);

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED, which the list screen ignores.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button hideButton = (Button) findViewById(R.id.buttonHide);
		hideButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hide does nothing until an item is loaded, for example while the NEWS_PIP_ID
				// refresh is still pending.
				if (mNews != null) 
				{
					JSONObject req = new JSONObject();
					try {
						// getNewsId() returns a string that is converted with Integer.parseInt, so
						// it must hold a decimal integer.
						req.put("ukryj_ogloszenie", Integer.parseInt(mNews.getNewsId()));
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
					// The id is stored at send time so hideCallback can match the response when it
					// arrives.
					mHideRequestId = Globals.getBackend().invokerRequest(req, hideCallback);
				}
			}
		});

		
		mWebView = (WebView) findViewById(R.id.detailsWebView);
		 
        mNewsTitle = (TextView) findViewById(R.id.newsTitle);
        mAuthorName = (TextView) findViewById(R.id.authorName);
        mNewsDate = (TextView) findViewById(R.id.newsDate);
		
		Bundle extras;
        try
        { 
			extras = getIntent().getExtras();
			// When both extras are present, NEWS_PIP_ID wins.
			if (extras != null && extras.containsKey("NEWS_PIP_ID"))
			{
				mNEWS_PIP_ID = extras.getInt("NEWS_PIP_ID");
				// Removing the extra means later reads of this intent no longer see it.
				getIntent().removeExtra("NEWS_PIP_ID");
				
				mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setCancelable(true);
	            mProgressDialog.setMessage(getString(R.string.WAIT));
	    		mProgressDialog.show();
				
	    		// The refresh result reaches this screen only through mMessageReceiver, as a
	    		// broadcast carrying UPDATE_ELEMENT or ERROR.
	    		new UpdateActivity(getApplicationContext()).UpdateElem(UpdateActivity.UpdateElements.NEWS, null);
			}
			else if (extras != null && extras.containsKey("NEWS_PK_ID"))
			{
				// Loads by the local primary key passed from the list screen; the views are filled
				// at once, without the wait dialog.
				mNews = Globals.getSQLiteHandler(this, News.class).load(extras.getInt("NEWS_PK_ID"));
				getIntent().removeExtra("NEWS_PK_ID");
				mNewsTitle.setText(mNews.getTitle());
				mAuthorName.setText(mNews.getAuthor());
				mNewsDate.setText(mNews.getCreateDate());
				mWebView.loadDataWithBaseURL("file:///android_asset/", mNews.getHTMLContent(),"text/html", "utf-8",  "about:blank");
			}
        } 
        catch (Exception e) 
        {
        	// Any exception in either launch path is only logged, leaving the views unfilled.
        	e.printStackTrace();
        } 
		

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		 /* Nasluchiwanie wywolanej metody updateElem() */
			LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
			  new IntentFilter("pl.wu.SendUpdateDone")
			); 
	}

	@Override
	protected void onPause()
	{
		try {
			// Unregistering a receiver that was never registered throws, and that exception is
			// swallowed here.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
		// not registered
		}
		super.onPause();
	}
	
	
}
