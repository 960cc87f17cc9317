/*
 * Lists Information entries stored in SQLite and, while auto-update is on, refreshes them once
 * from the backend. Every onResume reloads the list from the database. The backend callback
 * replaces all stored rows with the response and reloads the list again. mInformationList is
 * shared by ListViewAdapter and the click listener, so it is reassigned before the adapter is
 * notified. mDataLoaded survives recreation through the saved instance state, so a configuration
 * change does not send another request.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Information;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class InformationsListActivity extends BaseActivity
{
	private List<Information> mInformationList;

	private ListView mInformationListView;
	private TextView mNoData;

	/**
	 * Id of the latest request sent; the callback ignores responses carrying any other id.
	 */
	private int mInformationsRequestId = 0;

	private ListViewAdapter mListViewAdapter = null;

	/**
	 * Set once a backend response has been stored; while true, reloadInformations sends no further
	 * request.
	 */
	private boolean	mDataLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informations_list);

		// Configure header
		View headerView = findViewById(R.id.header);
		((TextView) headerView.findViewById(R.id.pageTitle)).setText(getString(R.string.INFORMATIONS_TITLE));

		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Initialize variables
		this.mInformationList = new ArrayList<Information>();
		this.mNoData = ((TextView) findViewById(R.id.textViewNoData));
		this.mInformationListView = ((ListView) findViewById(R.id.informationsListView));

		// Custom adapter
		this.mListViewAdapter = new ListViewAdapter();
		this.mInformationListView.setAdapter(this.mListViewAdapter);
		this.mInformationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId)
			{
				Intent i = new Intent(InformationsListActivity.this, InformationDetailsActivity.class);
				// Passes the entity's own id, not the adapter's item id, which is just the
				// position.
				i.putExtra("DETAILS_PK_ID", mInformationList.get(aPosition).getId());
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.reloadInformations();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("IS_DATA_LOADED", this.mDataLoaded);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restored before onResume runs, so the first reload after recreation already sees the
		// flag.
		this.mDataLoaded = savedInstanceState.getBoolean("IS_DATA_LOADED");
	}

	/**
	 * Custom adapter for list view
	 */
	private class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ListViewAdapter()
		{
			this.mInflater = (LayoutInflater) InformationsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return InformationsListActivity.this.mInformationList.size();
		}

		public Information getItem(int aPosition)
		{
			return InformationsListActivity.this.mInformationList.get(aPosition);
		}

		public long getItemId(int aPosition)
		{
			return aPosition;
		}

		public View getView(int aPosition, View aConvertView, ViewGroup aParent)
		{
			Information information = this.getItem(aPosition);

			// Rows are recycled: inflation and findViewById happen only for a new row, whose
			// ViewHolder is kept in its tag for reuse.
			if (aConvertView == null)
			{
				aConvertView = this.mInflater.inflate(R.layout.informations_list_item, aParent, false);

				ViewHolder holder = new ViewHolder();
				holder.searchFirstLine = (TextView) aConvertView.findViewById(R.id.searchFirstLine);
				holder.imageViewIcon = (ImageView) aConvertView.findViewById(R.id.imageViewIcon);
				aConvertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) aConvertView.getTag();

			// Title
			holder.searchFirstLine.setText(information.getTitle());
			// Icon
			holder.imageViewIcon.setVisibility(View.GONE);

			// Alternating backgrounds by position: row 0 gets the even selector, row 1 the odd
			// one, and so on.
			if ((aPosition % 2) == 0)
				aConvertView.setBackgroundResource(R.drawable.list_even_selector);
			else
				aConvertView.setBackgroundResource(R.drawable.list_odd_selector);

			return aConvertView;
		}

		private class ViewHolder
		{
			TextView searchFirstLine;
			ImageView imageViewIcon;
		}
	}

	/**
	 * Loads informations from database and requests an update from the backend
	 */
	private void reloadInformations()
	{
		// Reload from sqlite
		this.mInformationList = SQLUtils.getAllInformations(this);
		// A non-empty list refreshes the adapter. An empty one touches neither the adapter nor the
		// no-data label here, and the no-data dialog appears only when both Preferences flags are
		// false.
		if (this.mInformationList.size() > 0)
			updateInformations();
		else
			if (!Preferences.getUpdateInformationStatus() && !Preferences.isAutoupdateOn())
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));

		// Fire get methods
		if (!this.mDataLoaded && Preferences.isAutoupdateOn())
		{
			try
			{
				// Builds a get_informacje object holding the language and b64img false; the id
				// returned by invokerRequest is kept to match the response.
				JSONObject requestBeanCombined = new JSONObject();
				JSONObject requestBeanGroup;

				requestBeanGroup = new JSONObject();
				requestBeanGroup.put("lang", Preferences.getLanguage());
				requestBeanGroup.put("b64img", false);
				requestBeanCombined.put("get_informacje", requestBeanGroup);

				this.mInformationsRequestId = Globals.getBackend().invokerRequest(requestBeanCombined, this.informationsCallback);
				this.mActivityIndicator.setVisibility(View.VISIBLE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void updateInformations()
	{
		if (this.mInformationList.size() > 0)
		{
			this.mNoData.setVisibility(View.GONE);
			// Reload
			this.mListViewAdapter.notifyDataSetChanged();
		}
		else
			this.mNoData.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback for informations
	 */
	private Backend.Callback informationsCallback = new Backend.Callback()
	{
		@Override
		public void run(int requestId, JSONObject jsonResponse)
		{
			// The indicator is hidden for any response, even one for a superseded request id.
			mActivityIndicator.setVisibility(View.GONE);

			if (mInformationsRequestId == requestId)
			{
				try
				{
					// A Status of httperror reports the server as not responding and stops; a
					// JSONException here is only printed and processing continues.
					if (!jsonResponse.isNull("Status") && jsonResponse.getString("Status").equals("httperror"))
					{
						Utils.report(InformationsListActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				if (!jsonResponse.isNull("informacje"))
				{
					try
					{
						// Remove all first
						Globals.getSQLiteHandler(InformationsListActivity.this, Information.class).delete(null, null);

						// Add response items to list and sqlite
						JSONArray infsArray = jsonResponse.getJSONArray("informacje");
						for (int i = 0; i < infsArray.length(); i++)
						{
							JSONObject infObj = infsArray.getJSONObject(i);
							Information inf = new Information(infObj);
							Globals.getSQLiteHandler(InformationsListActivity.this, Information.class).save(inf);
						}

						mDataLoaded = true;
						
						// Update adapters
						mInformationList = SQLUtils.getAllInformations(InformationsListActivity.this);
						updateInformations();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
}
