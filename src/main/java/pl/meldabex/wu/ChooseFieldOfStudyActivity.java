/*
 * Shows the fields of study held in Globals as radio buttons, lets the user pick one, and sends
 * that pick to the backend under the key "choose_przyn". When a reply arrives for the latest
 * request id, the local FieldOfStudy table is synced with the listed fields. The cached JSON
 * database is cleared when the stored profile no longer fits, the chosen id is stored in
 * Preferences, and MainActivity opens. mChoosenFieldOfStudyId is shared by the radio listener,
 * onResume, the click handler and the saved instance state, and zero means nothing has been chosen
 * yet.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.FieldOfStudy;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class ChooseFieldOfStudyActivity extends Activity{
	/**
	 * Wrapper holding the fields array under "choose_przyn", so the radio listener can reread the
	 * same array the buttons were built from.
	 */
	private JSONObject mAvaliableFieldsOfStudy = null;
	/**
	 * Server id of the selected field. Zero means none: the click handler refuses to send it, and
	 * onResume replaces it with the first button's id.
	 */
	private int mChoosenFieldOfStudyId = 0;
	private RadioGroup mRadioGroupFieldOfStudy;
	private Button mButtonChoose;
	/**
	 * Id returned by the latest backend request; chooseCallback ignores replies that carry any
	 * other id.
	 */
	private int mRequestId = 0;
	/**
	 * Parsed copies of the listed fields, written to the local database only after a successful
	 * reply.
	 */
	private List<FieldOfStudy> mFieldsOfStudyList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_field_of_study);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.header);
		TextView pageTitle = (TextView) viewGroup.findViewById(R.id.pageTitle);
		pageTitle.setText(getString(R.string.FIELD_OF_STUDY_TITLE));
		
		mFieldsOfStudyList = new ArrayList<FieldOfStudy>();
		
		mRadioGroupFieldOfStudy = (RadioGroup)findViewById(R.id.radioGroupFieldOfStudy);
		
		mButtonChoose = (Button) findViewById(R.id.buttonChoose);
		// Stays off until a field is selected, so an empty list leaves the screen with no way to
		// submit.
		mButtonChoose.setEnabled(false);
		mButtonChoose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mChoosenFieldOfStudyId > 0){
					// Disabled while the request is pending; the callback turns it back on after
					// an HTTP error or a reply without "OK".
					mButtonChoose.setEnabled(false);
					JSONObject obj = new JSONObject();
					try {
						obj.put("choose_przyn", mChoosenFieldOfStudyId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Keeping the returned id lets chooseCallback drop replies that belong to
					// earlier requests.
					mRequestId = Globals.getBackend().invokerRequest(obj, chooseCallback);
				}				
			}
		});
		
		try {
			mAvaliableFieldsOfStudy = new JSONObject();
			// If Globals returns null, put removes the key, so the isNull check below skips
			// building any buttons.
			mAvaliableFieldsOfStudy.put("choose_przyn", Globals.getJSONFieldsOfStudy());
			
			if(!mAvaliableFieldsOfStudy.isNull("choose_przyn")) {
				JSONArray dataArray = mAvaliableFieldsOfStudy.getJSONArray("choose_przyn");
				
				LayoutInflater lf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				
				// Emptied first so the list holds exactly the entries of this array.
				mFieldsOfStudyList.clear();
				
				for(int i=0; i < dataArray.length(); i++) {
					JSONObject dataJsonObj = dataArray.getJSONObject(i);
					RadioButton rb = (RadioButton) lf.inflate(R.layout.radio_button, null);
	            	rb.setText(dataJsonObj.getString("name"));
	            	// The tag carries the server id, which onResume reads back to match or
	            	// preselect a button.
	            	rb.setTag(new Integer(dataJsonObj.getInt("przyn")));
	            	
	            	mFieldsOfStudyList.add(new FieldOfStudy(dataJsonObj));
					
					mRadioGroupFieldOfStudy.addView(rb, lp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Finds the checked button's entry by comparing label text, not the tag. The loop never
		// stops early, so if two entries share a name, the id of the last one wins.
		mRadioGroupFieldOfStudy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
            	try {
					JSONArray dataArray = mAvaliableFieldsOfStudy.getJSONArray("choose_przyn");
					JSONObject dataJsonObj = null;
					for(int i=0; i < dataArray.length(); i++) {
						dataJsonObj = dataArray.getJSONObject(i);
						if(checkedRadioButton.getText().toString().equals(dataJsonObj.getString("name"))) {
							mButtonChoose.setEnabled(true);
							mChoosenFieldOfStudyId = dataJsonObj.getInt("przyn");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });
	}
	
	public void onResume() {
		super.onResume();
		// Restores the selection. With no chosen id, the first button is checked and its id taken,
		// so buttons tagged 5 and 9 give 5. Otherwise only the button whose tag equals the saved
		// id is checked. If no tag matches, nothing is checked and the button keeps its state.
		for(int i = 0; i < mRadioGroupFieldOfStudy.getChildCount(); i++){
			RadioButton radioButton = (RadioButton)mRadioGroupFieldOfStudy.getChildAt(i);
			int fieldOfStudyId = ((Integer) radioButton.getTag()).intValue();
			if(mChoosenFieldOfStudyId == 0){
				radioButton.setChecked(true);
				mButtonChoose.setEnabled(true);
				mChoosenFieldOfStudyId = fieldOfStudyId;
				break;
			} else {
				if(fieldOfStudyId == mChoosenFieldOfStudyId) {
					radioButton.setChecked(true);
					mButtonChoose.setEnabled(true);
					break;
				}
			}
		}
	}

	// callback from checking the invoker
	private Backend.Callback chooseCallback = new Backend.Callback() {
		@Override
		public void run(int requestId, JSONObject data) {
			// Only the reply to the latest request is handled; all others fall through with no
			// effect.
			if(mRequestId == requestId) {
				try {
					// An "httperror" status means the server could not be reached, so the user can
					// retry with the button re-enabled.
					if (!data.isNull("Status") && data.getString("Status").equals("httperror")) {
						Utils.report(ChooseFieldOfStudyActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						mButtonChoose.setEnabled(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any reply containing an "OK" key counts as success; every other reply is
				// reported as a choose error.
				if (!data.isNull("OK")) {
					//usuwanie nieistniejacych juz kierunkow studiow
					String fieldsOfStudyIdString = "";
					FieldOfStudy aFieldOfStudy = null;
					// Builds a quoted, comma-separated id list, so fields with ids 3 and 7 give
					// "'3', '7'".
					for(int i=0; i < mFieldsOfStudyList.size(); i++){
						if(i == 0){
							fieldsOfStudyIdString += "'"+String.valueOf(mFieldsOfStudyList.get(i).getFieldOfStudyId())+"'";
						} else {
							fieldsOfStudyIdString += ", '"+String.valueOf(mFieldsOfStudyList.get(i).getFieldOfStudyId())+"'";
						}
					}	
				
					// Skipped for an empty list, so no NOT IN clause with nothing inside is built
					// and no rows are deleted.
					if(!fieldsOfStudyIdString.equals("")){
						Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).delete(
								"FieldOfStudyId NOT IN ( " + fieldsOfStudyIdString + " )",
		                        null);
					}
					
					//dodawanie kierunkow do bazy
					for(int i=0; i < mFieldsOfStudyList.size(); i++){
						FieldOfStudy fieldOfStudy = mFieldsOfStudyList.get(i);
						// Looked up by server id, so an existing row is updated in place instead
						// of being added a second time.
						aFieldOfStudy = SQLUtils.getFieldOfStudyByServerId(ChooseFieldOfStudyActivity.this, fieldOfStudy.getFieldOfStudyId());
						if(aFieldOfStudy == null){
							//obiekt nie istnieje wiec go zapisujemy
							Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).save(fieldOfStudy);
						} else {
							//obiekt istnieje wiec go updateujemy
							aFieldOfStudy.setFieldOfStudyId(fieldOfStudy.getFieldOfStudyId());
							aFieldOfStudy.setName(fieldOfStudy.getName());
							
							Globals.getSQLiteHandler(ChooseFieldOfStudyActivity.this, FieldOfStudy.class).save(aFieldOfStudy);
						}
					}
					
					// The cached JSON database is cleared when there is no cached profile, when
					// its album number differs from the stored login, or when its field differs
					// from the new choice.
					if(Globals.getStudentPersonalData() != null){
						if(!Globals.getStudentPersonalData().getAlbumNumber().equals(Preferences.getLogin()) || Globals.getStudentPersonalData().getFieldOfStudyId() != mChoosenFieldOfStudyId){
							Preferences.setJSONDatabase("");
						}
					} else {
						Preferences.setJSONDatabase("");
					}
					// Stored after the cached profile is read: parsing it writes its own field's id.
					Preferences.setFieldOfStudyId(mChoosenFieldOfStudyId);
					
					Intent intent = new Intent(ChooseFieldOfStudyActivity.this, MainActivity.class);
					startActivity(intent);
					// finish takes this screen off the back stack, and the zero transition
					// suppresses the switch animation.
					finish();
					overridePendingTransition(0, 0);
				} else {
					// update error
					Utils.report(ChooseFieldOfStudyActivity.this, getString(R.string.CHOOSE_ERROR));
					mButtonChoose.setEnabled(true);
				}
			}
		}
	};
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so a recreated activity keeps the choice; onRestoreInstanceState runs before
        // onResume, which then checks the matching button.
        savedInstanceState.putInt("CHOOSEN_FIELD_OF_STUDY_ID", mChoosenFieldOfStudyId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mChoosenFieldOfStudyId = savedInstanceState.getInt("CHOOSEN_FIELD_OF_STUDY_ID");
    }
}
