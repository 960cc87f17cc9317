/*
 * Shows one assessment's subject, teacher, form, ECTS, points, grade and per-term grades. onCreate
 * loads the record by ASSESSMENT_PIP_ID through SQLUtils, or by ASSESSMENT_ID through the SQLite
 * handler, then fills the screen with updateView. When a PIP id is not found locally, a progress
 * dialog is shown and a terms update is started. mMessageReceiver, registered only between
 * onResume and onPause, then asks for assessments one stored term at a time and repeats the lookup
 * after each answer until the record appears or no terms are left.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.UpdateActivity.UpdateElements;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.Term;
import pl.meldabex.wu.model.ProfileInfoElement;
import pl.meldabex.wu.singletons.Globals;

public class AssessmentDetailsActivity extends Activity{
	
	private ProgressDialog  mProgressDialog;
	private Assessment mDetails = null;
	/**
	 * Terms whose assessments have not yet been requested; null until the first terms broadcast
	 * arrives.
	 */
	private List<Object> mTermsList;
	/**
	 * Kept so the receiver can repeat the PIP lookup after each assessments update.
	 */
	private Integer mAssesmentId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_details);
		
		final Button button_exit = (Button) findViewById(R.id.buttonCancel);
		button_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AssessmentDetailsActivity.this.finish();
			}
		});

		try{ 
			// Get the message from the intent 
			Intent intent = getIntent();
					
			Bundle extras = intent.getExtras();
			if(extras != null && extras.containsKey("ASSESSMENT_PIP_ID")){
				mDetails = SQLUtils.getAssessmentByAssessmentId(AssessmentDetailsActivity.this, extras.getInt("ASSESSMENT_PIP_ID"));
				mAssesmentId = extras.getInt("ASSESSMENT_PIP_ID");
				
				// Removing the extra means a later read of this same intent no longer takes this
				// branch.
				getIntent().removeExtra("ASSESSMENT_PIP_ID");
				
				// A null result means the assessment is not stored yet. The cancelable dialog
				// stays up until mMessageReceiver dismisses it, because the terms update only
				// starts the chain that the receiver continues.
				if(mDetails == null){
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setMessage(getString(R.string.WAIT));
					mProgressDialog.show();
					UpdateActivity updt = new UpdateActivity(getApplicationContext());
					updt.UpdateElem(UpdateElements.TERMS, null);
				}
			}
			else if ((extras != null && extras.containsKey("ASSESSMENT_ID"))) {
				// In this branch the record is loaded directly and its term grades are attached
				// afterwards. No update is requested.
				Assessment assessment = Globals.getSQLiteHandler(this, Assessment.class).load(extras.getInt("ASSESSMENT_ID"));
				mDetails = assessment;
				
				if(mDetails != null)
					mDetails.setListOfGrages(SQLUtils.getAllTermGradesForAssessment(this, mDetails.getId()));
			}
		}catch (Exception e){
			// After a failure mDetails may still be null, and updateView then leaves the layout
			// unfilled.
			e.printStackTrace();
		}
		
		updateView(mDetails);
	}


	/**
	 * Fills the views from the field mDetails, so the receiver can set that field and call this
	 * again. Nothing is shown while it is null.
	 */
	private void updateView(Assessment assessment) {
		
		if ((mDetails != null)) {
			
			final TextView text_subject = (TextView) findViewById(R.id.textViewSubjectTitle);
			text_subject.setText(mDetails.getSubject());
			
			final TextView text_teacher = (TextView) findViewById(R.id.textViewTeacher);
			text_teacher.setText(mDetails.getTeacher());
			
			final TextView text_type = (TextView) findViewById(R.id.textViewType);
			text_type.setText(mDetails.getForm());
			
			final TextView text_ects = (TextView) findViewById(R.id.textViewECTS);
			text_ects.setText(mDetails.getECTS());
			
			final TextView text_points = (TextView) findViewById(R.id.textViewPoints);
			text_points.setText(mDetails.getPoints());
			
			String assess = mDetails.getAssessment();
			// A missing grade is shown as empty text.
			if(assess == null)
				assess = "";
			
			final TextView text_Assessment = (TextView) findViewById(R.id.textViewGrade);
			text_Assessment.setText(assess);
			
			ArrayList<ProfileInfoElement> profGrArray = new ArrayList<ProfileInfoElement>();
			// Each term grade becomes a name/value pair for one row.
			for(int i=0; i<mDetails.getListOfGrages().size(); i++)
			{
				profGrArray.add(new ProfileInfoElement(mDetails.getListOfGrages().get(i).getTermName(), mDetails.getListOfGrages().get(i).getTermGrade()));
			}

			ProfileAttrListAdapter profAtttrAdapter = new ProfileAttrListAdapter(profGrArray);
			LinearLayout ll = (LinearLayout)findViewById(R.id.listOfStudentsTermGrade);
			// Rows are inflated through the adapter and put straight into the LinearLayout, in place
			// of the rows shown before.
			ll.removeAllViews();
			for(int i = 0; i < mDetails.getListOfGrages().size(); i++) {
	    		View item = profAtttrAdapter.getView(i, null, ll);
	    		ll.addView(item);        		
	    	}
			
			// The term-grades heading is hidden when the assessment has no term grades.
			if(profGrArray.size()<=0)
				((TextView)findViewById(R.id.textViewASSESSMENT_DETAILS_ASSESSMENTS)).setVisibility(TextView.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Update results are handled only while the screen is resumed. Broadcasts sent while it is
		// paused are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("pl.wu.SendUpdateDone"));					
	}
	
	@Override
	protected void onPause() {
		try{
			// Any exception from unregistering is swallowed, so onPause always reaches
			// super.onPause().
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		}catch (Exception e){}
		super.onPause();
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras != null){ 
				// An error from the update ends the wait. No further term is requested.
				if(extras.getString("ERROR") != null){
					Toast.makeText(AssessmentDetailsActivity.this, extras.getString("ERROR"), Toast.LENGTH_LONG).show();
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
				}else if(extras.getInt("UPDATE_ELEMENT") == UpdateElements.TERMS.ordinal()){
					
					// Terms are read from the database only once, on the first terms broadcast.
					if(mTermsList == null){
						mTermsList = Globals.getSQLiteHandler(AssessmentDetailsActivity.this, Term.class).load();
					}
					
					if(mTermsList.size()>0){
						// Terms are taken from the end of the list and removed after the request.
						// With stored terms [A, B, C], C is requested first, then B on the next
						// broadcast, then A.
						final Term item = (Term) mTermsList.get(mTermsList.size()-1);
						UpdateActivity update = new UpdateActivity(getApplicationContext());
						update.UpdateElem(UpdateElements.ASSESSMENTS, item);
						mTermsList.remove(item);
					}					
				}else if(mTermsList != null && extras.getInt("UPDATE_ELEMENT") == UpdateElements.ASSESSMENTS.ordinal()){
					// Only a screen that asked for the terms waits for assessments. After each
					// assessments update the id is looked up again. When it is still
					// missing, the next remaining term is requested. When no terms are left, the
					// wait ends with a notice.
					mDetails = SQLUtils.getAssessmentByAssessmentId(AssessmentDetailsActivity.this, mAssesmentId);
					if(mDetails != null){
						updateView(mDetails);
						if(mProgressDialog != null)
							mProgressDialog.dismiss();
					}
					else if(mTermsList.size()>0){
						final Term item = (Term) mTermsList.get(mTermsList.size()-1);
						UpdateActivity update = new UpdateActivity(getApplicationContext());
						update.UpdateElem(UpdateElements.ASSESSMENTS, item);
						mTermsList.remove(item);
					}
					else
					{
						Toast.makeText(AssessmentDetailsActivity.this, getString(R.string.NOTIFICATION_DEPRECATED), Toast.LENGTH_LONG).show();
						mProgressDialog.dismiss();
					}
				}
			}
		}
	};
	
	/**
	 * Builds one row per name/value pair. The rows are placed straight into a LinearLayout instead
	 * of a ListView.
	 */
	private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement> {

		public ProfileAttrListAdapter(List<ProfileInfoElement> items) {
			super(AssessmentDetailsActivity.this, R.layout.term_grade_list_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.term_grade_list_item, parent, false);
			}

			TextView name = (TextView) view.findViewById(R.id.ProfileAttrName);
			TextView val = (TextView) view.findViewById(R.id.ProfAttrValue);
			ProfileInfoElement item = getItem(position);

			if (item != null) {
				name.setText(item.Name);
				// HTML line breaks in the value become newlines. The converted text is also
				// written back into the element.
				item.Value = item.Value.replace("<br />", "\n");
				val.setText(item.Value);
			}

			return view;
		}
	}

}
