/*
 * Android screen that searches for teachers or students by typed or spoken text, lists the matches
 * and opens the tapped person's timetable. The radio group sets mSearchTeacher, which decides the
 * JSON query key, the callback, how rows are drawn and which timetable screen a tap opens. A
 * search from the button or the keyboard's search action is sent through the backend, and the
 * returned request id is stored. The matching callback accepts only a reply whose id equals the
 * stored one, then refills mResultList in place and notifies the adapter, which reads that same
 * list. Voice input only fills the text field, so the user still has to start the search.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend.Callback;
import pl.meldabex.wu.entities.SearchItem;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class SearchActivity extends BaseActivity{
	private EditText mSearchText;
	private ListView mSearchListView;
	private RadioGroup mRadioGroupType;
    private ImageButton mSearchButton;
	/**
	 * Shared by both callbacks, the adapter and the item click handler. It is cleared and refilled
	 * rather than replaced, so the adapter always reads the live list.
	 */
	private ArrayList <SearchItem> mResultList;
	private TextView mNoData;
	/**
	 * Id of the latest teacher search. It is overwritten by each new teacher search and reset to 0
	 * on a mode switch, so only the newest reply is applied.
	 */
	private int mSearchRequestId = 0;
	/**
	 * Starts as true, so teacher mode is in effect until the radio group reports a change.
	 */
	private boolean mSearchTeacher = true;
	private ListViewAdapter mListViewAdapter = null;
    private ImageButton mVoiceButton;
    /**
     * Student-mode counterpart of mSearchRequestId, checked only by searchStudentCallback.
     */
    private int mSearchStudentRequestId = 0;
    /**
     * Ties the reply in onActivityResult to the speech request sent by
     * startVoiceRecognitionActivity.
     */
    private static final int REQUEST_CODE = 1234;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mResultList = new ArrayList<SearchItem>();
		// The title view is looked up inside the header view group, not across the whole layout.
		TextView textTitle = (TextView) ((ViewGroup) findViewById(R.id.header)).findViewById(R.id.pageTitle);
		textTitle.setText(getString(R.string.SEARCH_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSearchListView = (ListView) findViewById(R.id.searchListView);
		mListViewAdapter = new ListViewAdapter();
		mSearchListView.setAdapter(mListViewAdapter);
        // The position indexes mResultList directly, as the adapter does. A mode switch empties
        // the list, so every listed row belongs to the mode in effect when it is tapped.
        mSearchListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                    long arg3) {
                if(mSearchTeacher) {
                    Intent intent = new Intent(SearchActivity.this, TeacherTimetableActivity.class);
                    intent.putExtra("TEACHER_ID", mResultList.get(position).mId);
                    startActivity(intent);
                    // Passing 0 for both animations makes the timetable screen appear without a
                    // transition.
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(SearchActivity.this, StudentTimetableActivity.class);
                    intent.putExtra("STUDENT_ID", mResultList.get(position).mId);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                }

            }
        });

        mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);
        
        // Disable voice input when no speech recognizer is installed
        PackageManager pm = getPackageManager();
        // An empty list means no installed activity can handle the speech intent. The button then
        // stays on screen but is disabled, so startActivityForResult is never reached without a
        // handler.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),0);
        if(activities.size() == 0) {
            mVoiceButton.setEnabled(false);
        }
        
        mVoiceButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                startVoiceRecognitionActivity();
                
            }
        });
		
		mSearchText = (EditText) findViewById(R.id.searchText);
		// The cursor is shown only while the field has focus, and hidden when focus moves away.
		mSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    setSearchEditTextCusrsorVisibility(true);
                } else {
                    setSearchEditTextCusrsorVisibility(false);
                }
		    }
		});

		
		// Tapping a field that already has focus fires no focus change, so the click also shows
		// the cursor again, for example after the search button has hidden it.
		mSearchText.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                    setSearchEditTextCusrsorVisibility(true);
            }
        });
		
		// Handles only the keyboard's search action. Any other action returns false, so the
		// default editor handling still runs.
		mSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            // The keyboard is hidden before the text is checked, so it closes even when
		            // the search is then refused for empty input.
		            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		            
		            // An empty field sends no request and marks the field with an error message
		            // instead.
		            if(mSearchText.getText().toString().length() > 0) {
		                if(Utils.isOnline(SearchActivity.this)) {
		                    mActivityIndicator.setVisibility(View.VISIBLE);
		                    if(mSearchTeacher) {
		                        JSONObject json = new JSONObject();
		                        try {
		                            json.put("szukaj_dydaktyka", mSearchText.getText().toString());
		                        } catch (JSONException e) {
		                            e.printStackTrace();
		                        }
		                        // The returned id replaces the previous one, so a slower reply to
		                        // an earlier teacher search is later ignored by the callback.
		                        mSearchRequestId = Globals.getBackend().invokerRequest(json, searchTeacherCallback);
		                    } else {
		                        JSONObject json = new JSONObject();
                                try {
                                    json.put("szukaj_studenta", mSearchText.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mSearchStudentRequestId = Globals.getBackend().invokerRequest(json, searchStudentCallback);
		                    }
		                } else {
		                    // When offline, the user is warned only if cache mode is off.
		                    // Otherwise the action does nothing.
		                    if(!Preferences.isCacheMode()) {
		                        Utils.reportNoInternetConnection(SearchActivity.this, getString(R.string.NO_INTERNET_CONNECTION), getString(R.string.NO_INTERNET_CONNECTION_HELP));
		                    }
		                }
		                
		            } else {
		                mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
		            }
		            // The search action is reported as handled whether or not a request was sent.
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		mSearchButton = (ImageButton) findViewById(R.id.searchButton);
		// Sends the same request as the keyboard action, with two differences: it always hides the
		// cursor first, and it hides the keyboard only when the text is non-empty.
		mSearchButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
			    setSearchEditTextCusrsorVisibility(false);
				if(mSearchText.getText().toString().length() >0) {
			        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					if(Utils.isOnline(SearchActivity.this)) {
					    mActivityIndicator.setVisibility(View.VISIBLE);
						if(mSearchTeacher) {
							JSONObject json = new JSONObject();
							try {
								json.put("szukaj_dydaktyka", mSearchText.getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mSearchRequestId = Globals.getBackend().invokerRequest(json, searchTeacherCallback);
						} else {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("szukaj_studenta", mSearchText.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mSearchStudentRequestId = Globals.getBackend().invokerRequest(json, searchStudentCallback);
						}
					} else {
                        if(!Preferences.isCacheMode()) {
                            Utils.reportNoInternetConnection(SearchActivity.this, getString(R.string.NO_INTERNET_CONNECTION), getString(R.string.NO_INTERNET_CONNECTION_HELP));
                        }
					}
				} else {
					mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
				}
			}
		});
		
		mRadioGroupType = (RadioGroup) findViewById(R.id.searchType);
		mRadioGroupType.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing the list right away stops rows from the old mode from being drawn or
				// tapped under the new mode.
				mResultList.clear();
				mListViewAdapter.notifyDataSetChanged();
				// A reply still pending for the other mode no longer matches.
				mSearchRequestId = 0;
				mSearchStudentRequestId = 0;
				RadioButton checked = (RadioButton) group.findViewById(checkedId);
				// The mode comes from comparing the checked button's label with the SEARCH_TEACHER
				// string. Any button whose text differs from it selects student mode.
				if(checked.getText().toString().equals(getString(R.string.SEARCH_TEACHER))) {
					mSearchTeacher = true;
				} else {
					mSearchTeacher = false;
				}
			    setSearchEditTextCusrsorVisibility(false); 
			}
		});
		mNoData = (TextView) findViewById(R.id.textViewNoData);
	}
	
	
    private void setSearchEditTextCusrsorVisibility(boolean visible) {
        mSearchText.setCursorVisible(visible);
    }

    /**
     * Runs for every teacher reply. It always hides the activity indicator, but it changes the
     * list only when the reply's id matches mSearchRequestId. Example: search A gets id 5 and
     * search B gets id 6. When the reply for 5 arrives, only the indicator is hidden. The reply
     * for 6 then fills the list.
     */
    private Callback searchTeacherCallback = new Callback() {

		public void run(int requestId, JSONObject result) {
		    mActivityIndicator.setVisibility(View.GONE);
			if(mSearchRequestId == requestId) {
				mResultList.clear();
		        try {
		        	// A present "dydaktycy" array is parsed element by element with the teacher
		        	// flag set. An empty array shows the no-data label, and any match hides it.
		        	if(!result.isNull("dydaktycy")) {
		        		JSONArray resultArray = result.getJSONArray("dydaktycy");
		                for(int i = 0; i < resultArray.length(); i++) {
		                	SearchItem searchItem = new SearchItem(resultArray.getJSONObject(i), true);
		            		mResultList.add(searchItem);
		            	}
		            	if(mResultList.size() == 0) {
		            		mNoData.setVisibility(View.VISIBLE);
		            	} else {
		            		mNoData.setVisibility(View.GONE);
		            	}	
		        	} else {
		            	// Without the array, only a "Status" of "httperror" produces a message.
		            	// Any other status leaves the list empty silently, and the no-data label
		            	// keeps its previous visibility.
		            	if(!result.isNull("Status")) {
		            		if(result.getString("Status").equals("httperror")) {
		            			Utils.report(SearchActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
		            		}
		            	}
		        	}
		        	
		        } catch (JSONException e) {
		            // If parsing fails partway through the array, the items added so far stay in
		            // the list, and the notify call below still shows them.
		            e.printStackTrace();
		        }
		        mListViewAdapter.notifyDataSetChanged();
			}
		}
    };
    
    /**
     * Same flow as searchTeacherCallback, but it reads the "studenci" array, builds items with the
     * student flag and matches against mSearchStudentRequestId.
     */
    private Callback searchStudentCallback = new Callback() {

        public void run(int requestId, JSONObject result) {
            mActivityIndicator.setVisibility(View.GONE);
            if(mSearchStudentRequestId == requestId) {
                mResultList.clear();
                try {
                    if(!result.isNull("studenci")) {
                        JSONArray resultArray = result.getJSONArray("studenci");
                        for(int i = 0; i < resultArray.length(); i++) {
                            SearchItem searchItem = new SearchItem(resultArray.getJSONObject(i), false);
                            mResultList.add(searchItem);
                        }
                        if(mResultList.size() == 0) {
                            mNoData.setVisibility(View.VISIBLE);
                        } else {
                            mNoData.setVisibility(View.GONE);
                        }   
                    } else {
                        if(!result.isNull("Status")) {
                            if(result.getString("Status").equals("httperror")) {
                                Utils.report(SearchActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                            }
                        }
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Reads mResultList directly, so it must be notified after each change to that list. Item ids
     * are simply the row positions.
     */
    private class ListViewAdapter extends BaseAdapter  {
		private LayoutInflater mInflater;
		public ListViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mResultList.size();
		}

		public SearchItem getItem(int position) {
			return mResultList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			ImageView photo;
			TextView searchFirstLine;
			TextView searchSecondLine;
		}
	
		/**
		 * A recycled row keeps its child views in a ViewHolder stored as the view's tag, so the
		 * lookup by id happens only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SearchItem item = getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_result_item, parent, false);
				holder.photo = (ImageView) convertView.findViewById(R.id.imageViewIcon);
				holder.searchFirstLine = (TextView) convertView.findViewById(R.id.searchFirstLine);
				holder.searchSecondLine = (TextView) convertView.findViewById(R.id.searchSecondLine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
	        // Set alternating colors
	        if (position % 2 == 0) {
	            convertView.setBackgroundResource(R.drawable.list_even_selector);
	        } else {
	        	convertView.setBackgroundResource(R.drawable.list_odd_selector);
	        } 
		       
	        // The row is drawn for the current mode, not for the flag used to build the item.
	        // Teacher rows hide the photo and show title, names and email.
	        if(mSearchTeacher) {
	        	holder.photo.setVisibility(View.GONE);
	        	holder.searchFirstLine.setText(item.mTytul + " " + item.mImie + " " + item.mNazwisko);
	        	holder.searchSecondLine.setText(item.mEmail);
	        } else {
	        	// The placeholder replaces any image a recycled view still shows. When the item
	        	// has a non-empty photo path, an ImageDownloader is then started with that path
	        	// appended to Constants.PHOTO_URL and with this row's image view as its target.
	        	holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.person_holder));
	        	holder.photo.setVisibility(View.VISIBLE);
	        	// The first line shows the names followed by the album number in parentheses. The
	        	// second line shows the semester followed by the field.
	        	holder.searchFirstLine.setText(item.mImie + " " + item.mNazwisko + " (" + item.mNumerAlbumu + ")");
	        	holder.searchSecondLine.setText(item.mSemestr + " " + item.mKierunek);
                if(item.mPhotoUrl != null && !item.mPhotoUrl.equals("")) {
                    ImageDownloader imageDownloader = new ImageDownloader(Constants.PHOTO_URL + item.mPhotoUrl, holder.photo);
                    imageDownloader.start();
                }
	        	
	        }
			return convertView;
		}
	}
    
    /**
     * Requests free-form speech with a prompt. The outcome comes back through onActivityResult
     * under REQUEST_CODE.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SEARCH_VOICE_TITLE));
        startActivityForResult(intent, REQUEST_CODE);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // Only a successful reply to the speech request is read. The first entry in the
            // results list replaces the field's text, and no search is started. The size check
            // skips the case where the list is empty.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if(thingsYouSaid.size() >0) {
                mSearchText.setText(thingsYouSaid.get(0));
            }
        }
        // The superclass is called for every result, including ones this screen ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
