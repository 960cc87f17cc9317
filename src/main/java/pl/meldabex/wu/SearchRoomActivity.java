/*
 * Searches rooms by name, always checking the local database through SQLUtils.getRoomsByName
 * first. If nothing is found locally and the preferences allow it, it sends a "get_sale" request
 * to the backend. Results are copied into mResultList, which ListViewAdapter draws. Picking a row
 * opens MapActivity, and a search with exactly one result opens the map on its own. Typing in the
 * field fills autocomplete suggestions the same way, local rooms first and the backend otherwise.
 * Each backend request id is stored, so a callback ignores replies to requests that a newer one
 * has replaced.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class SearchRoomActivity extends BaseActivity {
	/**
	 * Marks the speech-recognition launch so onActivityResult can tell its result apart from
	 * others.
	 */
	private final static int REQUEST_CODE = 1236;

	/**
	 * Text of the submitted search; set from the launching intent's "SEARCHED_TEXT" extra or from
	 * the search button.
	 */
	private String mSearchedTextString = "";
	private ImageButton mSearchButton;
	private ImageButton mVoiceButton;
	private AutoCompleteTextView mSearchText;
	private ListView mSearchListView;
	
	/**
	 * Id of the newest suggestion request; searchSuggestionRoomCallback drops any reply carrying a
	 * different id.
	 */
	private int mSearchRoomSuggestionRequestId = 0;
	/**
	 * True when the search text came from the launching intent; it makes onCreate run a search
	 * immediately.
	 */
	private boolean mTextFromParent = false;
	/**
	 * Id of the newest full search request, checked by searchRoomCallback.
	 */
	private int mSearchRequestId = 0;
	private TextView mNoData;
	
	private ListViewAdapter mListViewAdapter = null;
	/**
	 * The one list shared by the adapter, the row click listener and catchSearchResult; it is
	 * cleared and refilled in place, so the adapter keeps the same reference.
	 */
	private ArrayList<Room> mResultList;
	
	private ArrayAdapter<String> autoCompleteAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_room);
		TextView headerTitle = (TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle);
		headerTitle.setText(getString(R.string.SEARCH_ROOM_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mResultList = new ArrayList<Room>();
		mSearchListView = (ListView) findViewById(R.id.searchListView);
		mListViewAdapter = new ListViewAdapter();
		mSearchListView.setAdapter(mListViewAdapter);
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Rows are looked up by getRoomId; a room missing from the local database is saved
				// before MapActivity is opened. The map receives the existing row's getId() when
				// one is found, and otherwise the getId() of the list item just passed to save.
				Room findRoom = SQLUtils.getRoom(SearchRoomActivity.this, mResultList.get(position).getRoomId());
				if (findRoom == null) {
					Globals.getSQLiteHandler(SearchRoomActivity.this, Room.class).save(mResultList.get(position));
				}
				
				Intent intent = new Intent(SearchRoomActivity.this, MapActivity.class);
				intent.putExtra("ROOM_PK_ID", findRoom != null ? findRoom.getId() : mResultList.get(position).getId());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		
		try {
			
			// With no extras, getExtras() returns null and the exception is caught before
			// mTextFromParent is set, so the screen opens without searching.
			mSearchedTextString = this.getIntent().getExtras().getString("SEARCHED_TEXT");
			
			mTextFromParent = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);
		PackageManager pm = getPackageManager();
		// queryIntentActivities returns an empty list when nothing can handle
		// ACTION_RECOGNIZE_SPEECH, and then the voice button is disabled.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			mVoiceButton.setEnabled(false);
		}
		
		mVoiceButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startVoiceRecognitionActivity();
			}
		});
		
		autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		mSearchText = (AutoCompleteTextView) findViewById(R.id.searchText);
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus) {
					setSearchEditTextCusrsorVisibility(true);
				}
				else {
					setSearchEditTextCusrsorVisibility(false);
				}
				
				// Runs on both focus gain and focus loss, so every focus change asks for the soft
				// keyboard to be visible.
				SearchRoomActivity.this.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				
			}
		});
		
		mSearchText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSearchEditTextCusrsorVisibility(true);
				
			}
		});
		
		mSearchText.setAdapter(autoCompleteAdapter);
		mSearchText.addTextChangedListener(textChecker);
		
		mSearchButton = (ImageButton) findViewById(R.id.searchButton);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setSearchEditTextCusrsorVisibility(false);
				// Empty text only shows an error on the field. Non-empty text is saved as the
				// search string, marked as typed rather than passed in, searched, and the keyboard
				// is hidden.
				if (mSearchText.getText().toString().length() > 0) {
					mTextFromParent = false;
					mSearchedTextString = mSearchText.getText().toString();
					makeSearchRequest();
					InputMethodManager imm = (InputMethodManager)SearchRoomActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(SearchRoomActivity.this.mSearchText.getWindowToken(),0); 
				}
				else {
					mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
				}
				
			}
		});
		
		mNoData = (TextView) findViewById(R.id.textViewNoData);
		
		// The search runs before setText. setText then fires textChecker, which loads suggestions
		// for the same text; the keyboard stays hidden while the results come in.
		if (mTextFromParent) {
			this.getWindow().setSoftInputMode(
				    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			makeSearchRequest();
			mSearchText.setText(mSearchedTextString);
		}
		
	}
	
	
	private void setSearchEditTextCusrsorVisibility(boolean visibility) {
		mSearchText.setCursorVisible(visibility);
	}
	
	/**
	 * Local matches go straight to catchSearchResult. Otherwise, with autoupdate off, a dialog
	 * points to the settings. With autoupdate on, a WiFi-restricted phone without WiFi, or an
	 * offline phone, gets a message (unless in cache mode) and the method returns. If online but
	 * in cache mode, nothing is sent and no message appears.
	 */
	private void makeSearchRequest() {
		List<Room> roomsList = SQLUtils.getRoomsByName(SearchRoomActivity.this, mSearchedTextString);
		if (roomsList.size() > 0) {
			catchSearchResult(roomsList);
		}
		else {
			if (Preferences.isAutoupdateOn()) {
				if (Preferences.getWiFiREstrictions()) {
					if (!Utils.isWiFiEnabled(this)) {
						if (!Preferences.isCacheMode()) {
							Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
						}
						return;
					}
				}
				if (!Utils.isOnline(this)) {
					if (!Preferences.isCacheMode()) {
						Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
					}
					return;
				}
				
				if (!Preferences.isCacheMode()) {
					JSONObject args = new JSONObject();
					try {
						JSONObject params = new JSONObject();
						params.put("nazwa", mSearchedTextString);
						args.put("get_sale", params);
								 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sends {"get_sale":{"nazwa":text}}; only the reply carrying this stored id is
					// handled by searchRoomCallback.
					mSearchRequestId = Globals.getBackend().invokerRequest(args, searchRoomCallback);
					
					mActivityIndicator.setVisibility(View.VISIBLE);
				}
			}
			else {
				AlertDialog.Builder noFloorDialog = new AlertDialog.Builder(this);
				noFloorDialog.setTitle(getString(R.string.AUTOUPDATE_NO_DATA));
				noFloorDialog.setMessage(getString(R.string.AUTOUPDATE_TURN_ON_AUTOUPDATE));
				AlertDialog alert = noFloorDialog.create();
				alert.setCancelable(true);
				
				// The positive button opens SettingsActivity, where autoupdate can be turned on.
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(SearchRoomActivity.this, SettingsActivity.class);
						SearchRoomActivity.this.startActivity(intent);
						SearchRoomActivity.this.overridePendingTransition(0, 0);
					}
				});
				
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// If show() throws, the exception is ignored and no dialog appears.
				try {
					alert.show();
				} catch (Exception e) {}
			    
			}
		}
	}
	
	/**
	 * Used for both local and backend results. It hides the progress indicator and refills
	 * mResultList. Zero rooms show the no-data label, one room opens it on the map, and two or
	 * more only fill the list. For example, 3 rooms hide the label and show three rows with no
	 * navigation.
	 */
	private void catchSearchResult(List<Room> roomsList) {
		mActivityIndicator.setVisibility(View.GONE);
		mResultList.clear();
		//Wylistowanie sal.
		for (int i = 0; i < roomsList.size(); i++) {
			mResultList.add(roomsList.get(i));
		}
		
		//Jeśli wynik pusty to wyswietl info.
		if (mResultList.size() == 0) {
			mNoData.setVisibility(View.VISIBLE);
		}
		
		//Jeśli jedna sala to przejdź do niej na mapie.
		else if (mResultList.size() == 1) {
			mNoData.setVisibility(View.GONE);
			Room findRoom = SQLUtils.getRoom(SearchRoomActivity.this, mResultList.get(0).getRoomId());
			if (findRoom == null) {
				Globals.getSQLiteHandler(this, Room.class).save(mResultList.get(0));
			}
			
			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("ROOM_PK_ID", findRoom != null ? findRoom.getId() : mResultList.get(0).getId());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else {
			mNoData.setVisibility(View.GONE);
		}
		
		mListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Custom ListView adapted for drawing room search result list items
	 * 
	 *
	 */
	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		/**
		 * List item view. 
		 *
		 */
		private class ViewHolder {
			TextView searchFirstLine;
			TextView searchSecondLine;
		}
		
		/**
		 * Constructor
		 */
		public ListViewAdapter() {
			super();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return mResultList.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Room getItem(int position) {
			return mResultList.get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}
		
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A view is inflated only when no recycled one is passed in. The ViewHolder kept in
			// its tag lets reused rows skip the findViewById lookups.
			if (convertView == null) {

	
				// Create new item view
	
				convertView = mInflater.inflate(R.layout.search_room_result_item, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.searchFirstLine = (TextView) convertView.findViewById(R.id.searchFirstLine);
				viewHolder.searchSecondLine = (TextView) convertView.findViewById(R.id.searchSecondLine);

				convertView.setTag(viewHolder);
			}
			
			// The background is set on every call, because a recycled view may come from a row of
			// the other parity. Positions 0, 2, 4 get the even selector; 1, 3, 5 get the odd one.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			}
			else {
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}
			
			final Room item = getItem(position);
	
			// Replace data with updated content:
	
			viewHolder = (ViewHolder) convertView.getTag();
			
			viewHolder.searchFirstLine.setText(item.getRoomShortName());
			viewHolder.searchSecondLine.setText(item.getBuildingName());
			
			return convertView;
		}
		
	}
	
    /**
     * After each edit it looks up local rooms matching the whole current text; any matches replace
     * the suggestions with their short names. With no local match, it asks the backend only when
     * autoupdate is on, the phone is online and cache mode is off; unlike makeSearchRequest, it
     * does not check the WiFi restriction. If neither happens, the previous suggestions stay.
     */
    final TextWatcher textChecker = new TextWatcher() {
    	
        public void afterTextChanged(Editable s) {
			List<Room> roomList = SQLUtils.getRoomsByName(SearchRoomActivity.this, s.toString());
			if (roomList.size() > 0) {
				autoCompleteAdapter.clear();
				for (int i = 0; i < roomList.size(); i++) {
					Room item = roomList.get(i);
					autoCompleteAdapter.add(item.getRoomShortName());
				}
				autoCompleteAdapter.notifyDataSetChanged();
			}
        	else {
        		if (Preferences.isAutoupdateOn() && Utils.isOnline(SearchRoomActivity.this) && !Preferences.isCacheMode()) {
        			JSONObject args = new JSONObject();
    				try {
    					JSONObject params = new JSONObject();
    					params.put("nazwa", s.toString());
    					args.put("get_sale", params);
    							 
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				// Each edit overwrites the id, so only the reply for the latest text changes
    				// the suggestions.
    				mSearchRoomSuggestionRequestId = Globals.getBackend().invokerRequest(args, searchSuggestionRoomCallback);
    				mActivityIndicator.setVisibility(View.VISIBLE);

        		}
        	}
			
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }
    };
	
	private Backend.Callback searchSuggestionRoomCallback = new Backend.Callback() {
		
		// The indicator is hidden for every reply, even a stale one. A matching reply with Status
		// "httperror" is reported and ends here. Otherwise each "sale" entry's SkrotSali replaces
		// the suggestions, and entries without it are skipped. A parse error part-way keeps the
		// names already added.
		public void run(int requestId, JSONObject data) {
			mActivityIndicator.setVisibility(View.GONE);
			if (mSearchRoomSuggestionRequestId == requestId) {
				try {
					if (!data.isNull("Status")) {
			    		String status = data.getString("Status");
			    		if (status.equals("httperror")) {
			    			Utils.report(SearchRoomActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
			    			return;
			    		}
			    	}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				//Odczytywanie kolejnych wezłów
				if (!data.isNull("sale")) {
					try {
						JSONArray sales = data.getJSONArray("sale");
						autoCompleteAdapter.clear();
						for (int i = 0; i < sales.length(); i++) {
							JSONObject sale = sales.getJSONObject(i);
							if (!sale.isNull("SkrotSali")) {
								Log.i("dbg", "dodaje sale " + sale.getString("SkrotSali"));
								autoCompleteAdapter.add(sale.getString("SkrotSali"));
							}
						}
						autoCompleteAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
			}
		}
	};
	
	private Backend.Callback searchRoomCallback = new Backend.Callback() {
		
		// Accepts only the reply to the newest search. It gives the same report on an "httperror"
		// status, and otherwise builds a Room from each "sale" object. Because catchSearchResult
		// is inside the try, a parse error on any entry leaves the shown results unchanged, as
		// does a reply with no "sale" key.
		public void run(int requestId, JSONObject data) {
			
			mActivityIndicator.setVisibility(View.GONE);
			if (mSearchRequestId == requestId) {
				try {
					
					if (!data.isNull("Status")) {
			    		String status = data.getString("Status");
			    		
			    		if (status.equals("httperror")) {
			    			Utils.report(SearchRoomActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
			    			return;
			    		}
			    	}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				//Odczytywanie kolejnych wezłów
				if (!data.isNull("sale")) {
					try {
						List<Room> resultSaleList = new ArrayList<Room>();
						
						JSONArray sales = data.getJSONArray("sale");
						for (int i = 0; i < sales.length(); i++) {
							JSONObject sale = sales.getJSONObject(i);
							resultSaleList.add(new Room(sale));
						}
						catchSearchResult(resultSaleList);
						
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
			}
		}
	};
	
	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SEARCH_VOICE_TITLE));
	    startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Only a successful voice request is used. Its first recognised phrase is put into the field,
	 * which triggers suggestions through textChecker; the search itself still waits for the search
	 * button.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
	    	ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        if (results.size() > 0) {
	        	mSearchText.setText(results.get(0));
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

}
