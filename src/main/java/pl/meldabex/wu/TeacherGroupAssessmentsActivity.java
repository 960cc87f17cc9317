/*
 * Shows a teacher's assessments for one group, subject and class, first from the local SQLite
 * store and then, when autoupdate is on, from the backend. onCreate fills mTeacherAssessmentList
 * from SQLUtils and then may send a "get_oceny_prac" request. termsCallback replaces the cached
 * rows for the same three ids with the response and refills that same list. ListViewAdapter reads
 * the activity's list field on every call, so each refill only needs notifyDataSetChanged to show
 * up. Each row lists one assessment and its term grades.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.TeacherAssessment;
import pl.meldabex.wu.data.entities.TeacherTermGrade;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class TeacherGroupAssessmentsActivity extends BaseActivity {

	/**
	 * Holds the id returned by invokerRequest so that termsCallback can ignore responses to other
	 * requests; 0 until a request is sent.
	 */
	private int mTeachersGroupAssessementRequestId = 0;
	private ListView mAssessmentsListView;
	private List<TeacherAssessment> mTeacherAssessmentList;
	private ListViewAdapter mListViewAdapter =null;
	/**
	 * These four ids come from the launching intent's extras and stay 0 when an extra is missing;
	 * the three group, subject and class ids filter both the SQLite queries and the backend
	 * request.
	 */
	private int mTermId =0;
	private int mGrupaId =0;
	private int mSPrzedmiotId =0;
	private int mZajeciaId =0;
	private TextView mNoData=null;

	/**
	 * Set before the first connectivity dialog so it is raised at most once for this instance.
	 */
	private boolean internetConnectionErrorOccurs = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_assessments_for_group);
		// initialize the titlebar
		ViewGroup titleBar = (ViewGroup) findViewById(R.id.header);
		TextView pageTitle = (TextView) titleBar.findViewById(R.id.pageTitle);
		pageTitle.setText(getString(R.string.TEACHER_ASSESSMENT_TITLE_ASSESEMNTS));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("TERM_ID")) {
					mTermId = extras.getInt("TERM_ID");
				}

				if (extras.containsKey("GRUPA_ID")) {
					mGrupaId = extras.getInt("GRUPA_ID");
				}

				if (extras.containsKey("SPRZEDMIOT_ID")) {
					mSPrzedmiotId = extras.getInt("SPRZEDMIOT_ID");
				}
				if (extras.containsKey("ZAJECIA_ID")) {
					mZajeciaId = extras.getInt("ZAJECIA_ID");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter reads the field rather than this instance, so reassigning the list at the
		// SQLUtils call still reaches the ListView.
		mTeacherAssessmentList = new ArrayList<TeacherAssessment>();
		mAssessmentsListView = (ListView) findViewById(R.id.assessmentsListView);
		mListViewAdapter = new ListViewAdapter();
		mAssessmentsListView.setAdapter(mListViewAdapter);
		mNoData =(TextView)findViewById(R.id.textViewNoData);

		mTeacherAssessmentList = SQLUtils.getAllTeacherAssessements(this,mGrupaId,mSPrzedmiotId,mZajeciaId);
		if (mTeacherAssessmentList.size() == 0) {
			mNoData.setVisibility(View.VISIBLE);
		}
		else {
			mNoData.setVisibility(View.GONE);
		}

		if (mTeacherAssessmentList.size() > 0) {
			mListViewAdapter.notifyDataSetChanged();
		}
		else {
			// The no-data dialog appears only when both getUpdateAssessmentStatus() and
			// isAutoupdateOn() are false, meaning no refresh is expected to fill the empty list.
			if (!(Preferences.getUpdateAssessmentStatus() || Preferences.isAutoupdateOn())) {
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
			}
		}

		// Nawiaz connection do backendu
		if (Preferences.isAutoupdateOn()) {
			// checking for wi-fi restrictions only when user wants to download
			// data via wi-fi only
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
				// In cache mode a missing Wi-Fi or network connection ends onCreate silently and
				// shows only cached rows.
				if (Preferences.isCacheMode())
					return;
				if (!internetConnectionErrorOccurs) {
					internetConnectionErrorOccurs = true;
					Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			} else if (!Utils.isOnline(this)) {
				if (Preferences.isCacheMode()) {
					return;
				}
				if (!internetConnectionErrorOccurs) {
					internetConnectionErrorOccurs = true;
					Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			} else {
				// The request is sent only when Wi-Fi rules are met, the device is online and
				// cache mode is off.
				if (!Preferences.isCacheMode()) {
					try {
						JSONObject request = new JSONObject();
						JSONObject requestPayload = new JSONObject();

						requestPayload.put("id_grupy", mGrupaId);
						requestPayload.put("id_sprzedmiot", mSPrzedmiotId);
						requestPayload.put("id_zajęcia", mZajeciaId);
						requestPayload.put("lang", Preferences.getLanguage());

						request.put("get_oceny_prac", requestPayload);
						// The spinner is shown after the request is queued, and termsCallback
						// hides it.
						mTeachersGroupAssessementRequestId = Globals.getBackend().invokerRequest(request, termsCallback);
						mActivityIndicator.setVisibility(View.VISIBLE);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private Backend.Callback termsCallback = new Backend.Callback() {
		@Override
		public void run(int requestId, JSONObject response) {
			// The spinner is hidden for every response, before the request id is checked.
			mActivityIndicator.setVisibility(View.GONE);
			if (mTeachersGroupAssessementRequestId == requestId) {
				try {
					// An "httperror" status reports the server as not responding and returns
					// before the cached rows are deleted. A JSONException here is only logged, and
					// parsing goes on.
					if (!response.isNull("Status")) {
						if (response.getString("Status").equals("httperror")) {
							Utils.report(TeacherGroupAssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
							return;
						}
					}
				}
				catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (!response.isNull("oceny_prac")) {
					try {
						// The raw array is stored in Preferences before the SQLite rows are
						// rebuilt.
						Preferences.setJSONDatabaseKey("oceny_prac", response.getJSONArray("oceny_prac"));
						mTeacherAssessmentList.clear();
						JSONArray assessementsRaw = response.getJSONArray("oceny_prac");
						// delete all teacher Assesements with groupID,PrzedmiotID,zajeciaID together with their term grades
						List<Integer> teacherAssIds = Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class).loadPks("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] {String.valueOf(mGrupaId), String.valueOf(mSPrzedmiotId), String.valueOf(mZajeciaId) }, null, null, null);
						// Joins the keys with commas, so keys 4, 7 and 9 give "4,7,9" for the IN
						// clause.
						StringBuilder ids = new StringBuilder();
						boolean first = true;
						for (Integer assessementId : teacherAssIds) {
							if (first) {
								first = false;
							}
							else {
								ids.append(",");
							}

							ids.append(assessementId);
						}
						Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherTermGrade.class).delete("AssessementId IN (" + ids.toString() + ")", null);
						Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class).delete("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] {String.valueOf(mGrupaId), String.valueOf(mSPrzedmiotId), String.valueOf(mZajeciaId) });

						// Each element becomes one saved assessment plus its grades. If a
						// JSONException stops the loop, the old rows are already deleted and the
						// list holds only the elements parsed so far.
						for (int assessementIndex = 0; assessementIndex < assessementsRaw.length(); ++assessementIndex) {
							JSONObject assessementRaw = assessementsRaw.getJSONObject(assessementIndex);
							TeacherAssessment teacherAssessement = new TeacherAssessment(assessementRaw, mTermId, mGrupaId, mSPrzedmiotId,mZajeciaId);
							// save runs first, so the id passed to registerGrades is read after
							// the row is stored.
							Globals.getSQLiteHandler(TeacherGroupAssessmentsActivity.this, TeacherAssessment.class).save(teacherAssessement);
							teacherAssessement.registerGrades(TeacherGroupAssessmentsActivity.this,assessementRaw, teacherAssessement.getId());
							mTeacherAssessmentList.add(teacherAssessement);
						}
						if (mTeacherAssessmentList.size() == 0) {
							mNoData.setVisibility(View.VISIBLE);
						}
						else {
							mNoData.setVisibility(View.GONE);
						}
						mListViewAdapter.notifyDataSetChanged();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};

	/**
	 * Backs the ListView with mTeacherAssessmentList; the item id is simply the position.
	 */
	private class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mTeacherAssessmentList.size();
		}

		@Override
		public TeacherAssessment getItem(int position) {
			return mTeacherAssessmentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TeacherAssessment instance = getItem(position);
			if (convertView == null) {
				// Views are looked up only when a row is inflated. Recycled rows reuse the
				// ViewHolder kept in the tag.
				convertView = mInflater.inflate(R.layout.teacher_assessments_list_item_for_group, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.TextViewLp = (TextView) convertView.findViewById(R.id.TextViewTeacherAssessementLp);
				viewHolder.TextViewName = (TextView) convertView.findViewById(R.id.TextViewSubject);
				viewHolder.TextViewForm = (TextView) convertView.findViewById(R.id.TextViewForm);
				viewHolder.TextViewPointsTerm = (TextView) convertView.findViewById(R.id.TextViewPoints);
				viewHolder.list = (LinearLayout)convertView.findViewById(R.id.listOfStudentsTermGradeTeacherGroup);
				
				convertView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.TextViewName.setText(instance.getFName() + " " + instance.getName());
			holder.TextViewForm.setText("[" + instance.getAlbumNumber() + "]");
			holder.TextViewLp.setText(String.valueOf(instance.getLpId()));
			holder.TextViewPointsTerm.setText(instance.getPoints());
			
			// Rows alternate backgrounds: position 0 gets the even selector and position 1 the odd
			// one.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			}
			else {
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}
			// A recycled row still holds the grade views of its previous assessment. Without this
			// clear, the grades would pile up on scrolling.
			holder.list.removeAllViews();
			for (int i = 0; i < instance.getListOfGrages().size(); i++) {
				// Each grade gets its own TextView, "termName: termGrade", with full width and
				// weight 1.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

				TextView textView = new TextView(TeacherGroupAssessmentsActivity.this);
				textView.setLayoutParams(params);
				textView.setPadding(5, 0, 0, 0);
				textView.setTextColor(Color.BLACK);
				textView.setText(instance.getListOfGrages().get(i).getTermName() + ": " + instance.getListOfGrages().get(i).getTermGrade());
				holder.list.addView(textView);
			}

			return convertView;
		}

		/**
		 * Caches the child views of one row so getView avoids repeated findViewById calls.
		 */
		private class ViewHolder {
			TextView TextViewLp;
			TextView TextViewName;
			TextView TextViewForm;
			TextView TextViewPointsTerm;
			LinearLayout list;
		}
	}
}
