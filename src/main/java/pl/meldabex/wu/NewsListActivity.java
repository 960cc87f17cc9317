/*
 * Lists news stored in the local database and, when autoupdate is on and connectivity settings
 * allow, refreshes them from the backend. Each onResume calls reloadNews, which shows the stored
 * news first and may then send a "get_ogloszenia" request. Its callback clears the News table,
 * saves every returned item and reloads the list from the database. The adapter reads mNewsList
 * directly, so each replacement or change of that list is followed by updateNews, which notifies
 * the adapter. Tapping a row opens NewsDetailsActivity with the row's primary key, and a result of
 * 1 from that screen removes the hidden item from the list.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public	class NewsListActivity extends BaseActivity 
{		
		/**
		 * Backing list read directly by the adapter; because it is replaced wholesale by
		 * SQLUtils.getAllNews, each replacement must be followed by updateNews.
		 */
		private List<News> 	 mNewsList;
	   
	    private ListViewAdapter mListViewAdapter 				= null;
	    private ListView 	 	mNewsListView;

	    private TextView 	 	mNoData;

	    /**
	     * Id of the latest news request; newsCallback processes only the response with this id.
	     */
	    private int 			mNewsRequestId = 0;
	    
	    private class ListViewAdapter extends BaseAdapter 
		{
			private LayoutInflater mInflater;
	
	
			public ListViewAdapter() 
			{
				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
	
			/**
			 * Cached in each row view's tag, so recycled rows skip findViewById.
			 */
			private class ViewHolder
			{
				TextView newsTitle;
				TextView authorName;
				TextView newsDate;
			}
	
			@Override
			public int getCount() 
			{
				return mNewsList.size();
			}
	
			@Override
			public News getItem(int position) 
			{
				return mNewsList.get(position);
			}



			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				News mGroup = getItem(position);
				ViewHolder holder;
				if (convertView == null)
				{
					
					convertView = mInflater.inflate(R.layout.news_list_item, parent, false);

					holder = new ViewHolder();
					holder.newsTitle = (TextView) convertView.findViewById(R.id.informationsTitle);
					holder.authorName = (TextView) convertView.findViewById(R.id.authorName);
					holder.newsDate = (TextView) convertView.findViewById(R.id.newsDate);
					convertView.setTag(holder);
				}
				
				// The holder is read from the tag for both new and recycled rows.
				holder = (ViewHolder) convertView.getTag();
				holder.newsTitle.setText(mGroup.getTitle());	
				holder.authorName.setText(mGroup.getAuthor());	
				holder.newsDate.setText(mGroup.getCreateDate());	
				
				// Rows alternate backgrounds: positions 0, 2, 4 get the even selector and 1, 3, 5
				// the odd one. The background is set on every call because recycled views keep
				// whatever the previous row set.
				if (position%2 !=0)
				{
					convertView.setBackgroundResource(R.drawable.list_odd_selector);
				}
				else convertView.setBackgroundResource(R.drawable.list_even_selector);
				
				return convertView;
			}

			@Override
			public long getItemId(int position) 
			{
				// The item id is just the position; the click handler reads mNewsList by position
				// and does not use it.
				return position;
			}
		}
	
	    @Override
		public void onCreate(Bundle savedInstanceState) 
	    {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.news_list);
			
			((TextView) ((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(getString(R.string.NEWS_TITLE));
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// The list is created before the adapter because getCount reads its size.
			mNewsList =  new ArrayList<News>();
			mNoData = (TextView) findViewById(R.id.textViewNoData); 
			mNewsListView = (ListView) findViewById(R.id.newsListView);
			mListViewAdapter = new ListViewAdapter();
			mNewsListView.setAdapter(mListViewAdapter);
			
			mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			 {			
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{			
						Intent dDetails = new Intent(NewsListActivity.this, NewsDetailsActivity.class);
						// Passes the local primary key, which NewsDetailsActivity loads as
						// NEWS_PK_ID and later returns as N_ID.
						dDetails.putExtra("NEWS_PK_ID", mNewsList.get(position).getId());
						startActivityForResult(dDetails, 0); 
						overridePendingTransition(0, 0);
					}
			   });
	    }
	    
	    @Override
		public void onResume()
		{
			super.onResume();
			
			// Also runs when returning from the details screen, so the list is re-read from the
			// database.
			reloadNews();
			
		}
	    
	    private Backend.Callback newsCallback = new Backend.Callback()
		{
			 public void run(int requestId, JSONObject jsonResponse)
			 {	
				// The indicator is hidden for every response, including ones whose id no longer
				// matches.
				mActivityIndicator.setVisibility(View.GONE);

				 if (mNewsRequestId == requestId)
				 {
					 
					try 
					{
						// On "httperror" the user is told and the stored news stay untouched; a
						// JSONException while reading Status is only logged.
						if(!jsonResponse.isNull("Status") && jsonResponse.getString("Status").equals("httperror"))
						{
							Utils.report(NewsListActivity.this, NewsListActivity.this.getString(R.string.SERVER_NOT_RESPONDING) );
							return;  
						}
					}
					catch (JSONException e1) 
					{
						e1.printStackTrace();
					}

					// A response without "ogloszenia" leaves the database and the list unchanged.
					if (!jsonResponse.isNull("ogloszenia"))
					{
					try 
					{
						// Runs before the returned items are saved, with no selection or
						// arguments.
						Globals.getSQLiteHandler(NewsListActivity.this, News.class).delete(null, null);
						
						// Wyciaganie Ogloszen
						
						News newsElement = null;
						JSONArray array = jsonResponse.getJSONArray("ogloszenia");
						for (int i = 0; i < array.length(); i++) 
						{
							JSONObject jsonObject = array.getJSONObject(i);
							newsElement = new News(jsonObject);
							// Items are matched by their server news id; a match is updated in
							// place with copyFrom, otherwise the new object is saved.
							News existingNews = SQLUtils.getNews(NewsListActivity.this, newsElement.getNewsId());
							if (existingNews != null) existingNews.copyFrom(newsElement);
							else existingNews = newsElement;
							Globals.getSQLiteHandler(NewsListActivity.this, News.class).save(existingNews);
						}
						// Marks that news were fetched at least once; reloadNews checks this flag
						// before showing the no-data message.
						Preferences.setUpdateNewsStatus(true);  

						mNewsList = SQLUtils.getAllNews(NewsListActivity.this);
						updateNews();
					} 
					catch (JSONException e) 
					{
						// A JSONException partway through leaves the items saved so far and does
						// not reload the list.
						e.printStackTrace();
					}	
					
				 }
				}
			 }
			
		};
		
		 private void reloadNews()
		 {
			// The database is read first so stored news are shown before any network request.
			mNewsList = SQLUtils.getAllNews(this);
				
			// The no-data message appears only when nothing is stored, no fetch has succeeded yet
			// and autoupdate is off.
			if (mNewsList.size()>0)
			{
				updateNews();
			} else if (!Preferences.getUpdateNewsStatus() && !Preferences.isAutoupdateOn())
			{
				Utils.report(this, NewsListActivity.this.getString(R.string.NO_DATA_TITLE), NewsListActivity.this.getString(R.string.NO_DATA_MESSAGE));		
			}
		
			if (Preferences.isAutoupdateOn())
			{
				// When Wi-Fi is required but not enabled, cache mode returns silently; otherwise
				// the user is told why no update happens.
				if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(NewsListActivity.this))
				{
					if (!Preferences.isCacheMode())
					{
						Utils.reportNoInternetConnection(NewsListActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), NewsListActivity.this.getString(R.string.AUTOUPDATE_WIFI_HELP));
					}
					else
					{
						return;
					}
				}
				else if (!Utils.isOnline(NewsListActivity.this))
				{
					if (!Preferences.isCacheMode())
					{
						Utils.reportNoInternetConnection(NewsListActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), NewsListActivity.this.getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
					}
					else
					{
						return;
					}
				}
				else 
				{
					// Cache mode suppresses the request even when the device is online.
					if (!Preferences.isCacheMode())
					{
						JSONObject req = new JSONObject();
						try 
						{
							req.put("get_ogloszenia", false);
							mNewsRequestId = Globals.getBackend().invokerRequest(req, newsCallback);
							// The indicator is shown only after the request is sent and is hidden
							// again in newsCallback.
							mActivityIndicator.setVisibility(View.VISIBLE);  
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}
				
			}
		 }
		
		 
		 private void updateNews()
		 {
			// Both branches notify the adapter; the empty branch also shows the no-data label.
			if (mNewsList.size()>0)
			{
				mNoData.setVisibility(View.GONE);
				mListViewAdapter.notifyDataSetChanged();
				
			} else 
			{
				mNoData.setVisibility(View.VISIBLE);
				mNewsList.clear();
				mListViewAdapter.notifyDataSetChanged();
			}
	
		 }
		 
		 
		 @Override
			protected void onActivityResult(final int requestCode, final int resultCode, Intent data) 
			{
				super.onActivityResult(requestCode, resultCode, data);
				// Code 1 comes only from a successful hide in NewsDetailsActivity; a cancel
				// returns RESULT_CANCELED and is ignored.
				if (resultCode == 1)
				{
					int newsId= data.getIntExtra("N_ID",0);
					News tmp = null;
					// A missing N_ID reads as 0, which leaves tmp null, so the remove below
					// removes nothing.
					if (newsId>0)
					{
						for (News news : mNewsList) 
						{
							// Compares local primary keys, the same id passed out as NEWS_PK_ID.
							if (news.getId()==newsId) {tmp=news; break;}
						}
					}
					mNewsList.remove(tmp);
					updateNews();	
				}
			}
}
