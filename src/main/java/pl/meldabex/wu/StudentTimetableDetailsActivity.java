/*
 * Shows one room and one timetable entry, each loaded from the local database by an id passed in
 * the intent extras. It also offers a button that opens the room in MapActivity. The button stays
 * visible only when the room loaded, its floor id is above zero and the extra
 * "SHOW_GO_TO_MAP_BUTTON" is true; failing any one of these hides it. When an entity fails to
 * load, its labels keep whatever the layout holds.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.singletons.Globals;

public class StudentTimetableDetailsActivity extends Activity {

	private TextView mTextViewCampusName;
	private TextView mTextViewBuildingName;
	private TextView mTextViewRoomName;
	private TextView mTextViewShotName;
	
	private TextView mTextViewSubjectName;
	private TextView mTextViewInstructorName;
	private TextView mTextViewDate;
	private TextView mTextViewSubjectFormName;
	
	private Room mRoom = null;
	private boolean mShowMapButton = false;
	private StudentTimetable mStudentTimetable = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_timetable_details);
		
		try {
			Bundle bundle = this.getIntent().getExtras();
			// A missing key reads as 0 and skips the load. A missing extras bundle makes getInt
			// throw, and the catch leaves both mRoom and mStudentTimetable null.
			if (bundle.getInt("ROOM_PK_ID") > 0) {
				mRoom = Globals.getSQLiteHandler(this, Room.class).load(bundle.getInt("ROOM_PK_ID"));
			}
			if (bundle.getInt("STUDENT_TIMETABLE_ITEM_ID") > 0) {
				mStudentTimetable = Globals.getSQLiteHandler(this, StudentTimetable.class).load(bundle.getInt("STUDENT_TIMETABLE_ITEM_ID"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mTextViewCampusName = (TextView) findViewById(R.id.textViewCampusName);
		mTextViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);
		mTextViewRoomName = (TextView) findViewById(R.id.textViewRoomName);
		mTextViewShotName = (TextView) findViewById(R.id.textViewShotName);
		
		mTextViewSubjectName = (TextView) findViewById(R.id.textViewSubjectName);
		mTextViewSubjectFormName = (TextView) findViewById(R.id.textViewSubjectForm);
		mTextViewInstructorName = (TextView) findViewById(R.id.textViewInstructor);
		mTextViewDate = (TextView) findViewById(R.id.textViewDate);
		
		final Button buttonShowOnMap = (Button) findViewById(R.id.buttonShowOnMap);
		buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(StudentTimetableDetailsActivity.this, MapActivity.class);
				// Reached only while the button is visible, and it is hidden whenever mRoom is
				// null.
				intent.putExtra("ROOM_PK_ID", mRoom.getId());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		if (mRoom != null) {
			mTextViewCampusName.setText(mRoom.getCampusName());
			mTextViewBuildingName.setText(mRoom.getBuildingName());
			mTextViewRoomName.setText(mRoom.getRoomName());
			mTextViewShotName.setText(mRoom.getRoomShortName());
			
			// A room without a positive floor id cannot be placed on the map, so the button is
			// hidden.
			if (mRoom.getFloorId() <= 0) {
				buttonShowOnMap.setVisibility(View.GONE);
			}
		}
		else {
			buttonShowOnMap.setVisibility(View.GONE);
		}
		
		if (mStudentTimetable != null) {
			mTextViewSubjectName.setText(mStudentTimetable.getSubject());
			mTextViewInstructorName.setText(mStudentTimetable.getTeacher());
			mTextViewSubjectFormName.setText(mStudentTimetable.getForm());
			// Shown as the entry's date, a space, then the hour range, e.g. "… 08:00 - 09:30".
			mTextViewDate.setText(mStudentTimetable.getOriginalTimetableDate() + " " + mStudentTimetable.getHourFrom() + " - " + mStudentTimetable.getHourTo());
		}
		
		Button cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				StudentTimetableDetailsActivity.this.finish();
			}
		});
		
		Bundle defaults = this.getIntent().getExtras();
		// When the key is absent the flag stays false and the button is hidden. This check runs
		// after the room checks and can only hide the button, never show it again.
		if (defaults != null && defaults.containsKey("SHOW_GO_TO_MAP_BUTTON")) {
			mShowMapButton = defaults.getBoolean("SHOW_GO_TO_MAP_BUTTON");
		}
		if (!mShowMapButton) {
			buttonShowOnMap.setVisibility(View.GONE);
		}
		
		
	}

}
