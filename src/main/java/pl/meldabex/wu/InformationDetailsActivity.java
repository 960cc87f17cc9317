/*
 * Shows one Information entry, loaded from SQLite by the integer extra DETAILS_PK_ID, with its
 * title in a TextView and its HTML in a WebView; the cancel button just finishes the activity.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wu.data.entities.Information;
import pl.meldabex.wu.singletons.Globals;

public class InformationDetailsActivity extends Activity
{
	private Information mInformation = null;

	private WebView		mWebView = null;
	private TextView	mInformationsTitle = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_details);

		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View aV)
			{
				finish();
			}
		});

		this.mWebView = (WebView) findViewById(R.id.detailsWebView);
		this.mInformationsTitle = (TextView) findViewById(R.id.informationsTitle);

		try
		{
			Bundle extras = getIntent().getExtras();
			if (this.mInformation == null)
				this.mInformation = Globals.getSQLiteHandler(this, Information.class).load(extras.getInt("DETAILS_PK_ID"));

			if (this.mInformation != null)
			{
				// The asset base URL lets relative links in the HTML resolve against the app's
				// bundled assets.
				this.mWebView.loadDataWithBaseURL("file:///android_asset/", this.mInformation.getHTMLContent(), "text/html", "utf-8", "about:blank");
				this.mInformationsTitle.setText(this.mInformation.getTitle());
			}
		}
		catch (Exception e)
		{
			// A missing extras bundle or a failed load ends up here and leaves the screen empty
			// rather than crashing.
			e.printStackTrace();
		}
	}
}
