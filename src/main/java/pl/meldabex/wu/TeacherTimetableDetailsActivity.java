/*
 * Shows the details of one teacher timetable entry passed in through Intent extras: a room loaded
 * from the local SQLite store by its id, plus subject, group, subject form and date strings shown
 * as given. The map button opens MapActivity for that room, and it stays visible only when a room
 * was loaded, its floor id is positive and the caller set the SHOW_GO_TO_MAP_BUTTON extra to true.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.singletons.Globals;

public class TeacherTimetableDetailsActivity extends Activity
{

	private TextView mTextViewCampusName;
	private TextView mTextViewBuildingName;
	private TextView mTextViewRoomName;
	private TextView mTextViewShotName;


	private Room mRoom = null;
	private TextView mTextViewSubjectName;
	private TextView mTextViewGrouName;
	private TextView mTextViewDate;
	private boolean mShowMapButton = false;
	private String mSubject = "";
	private String mGroup = "";
	private String mDateTime = "";
	private String mSubjectForm = "";
	private TextView mTextViewSubjectFormName;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_timetable_details);
		// If the Intent carries no extras, getExtras returns null and the first getInt throws; the
		// catch swallows it, leaving mRoom null and the four strings at their empty defaults.
		try
		{
			Bundle extras = getIntent().getExtras();
			int roomPkId=extras.getInt("ROOM_PK_ID");
			// getInt returns 0 when the key is absent, so a missing or non-positive id skips the
			// database load and mRoom stays null.
			if (roomPkId>0)
			{
				mRoom = Globals.getSQLiteHandler(this, Room.class).load(extras.getInt("ROOM_PK_ID"));
			}

			mSubject=extras.getString("SUBJECT");
			mGroup=extras.getString("GROUP");
			mDateTime=extras.getString("DATETIME");
			mSubjectForm=extras.getString("SUBJECTFORM");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		mTextViewCampusName = (TextView) findViewById(R.id.textViewCampusName);
		mTextViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);
		mTextViewRoomName = (TextView) findViewById(R.id.textViewRoomName);
		mTextViewShotName = (TextView) findViewById(R.id.textViewShotName);
		mTextViewSubjectName = (TextView) findViewById(R.id.textViewSubjectName);
		mTextViewSubjectFormName = (TextView) findViewById(R.id.textViewSubjectForm);
		mTextViewGrouName = (TextView) findViewById(R.id.textViewGroup);
		mTextViewDate=(TextView)findViewById(R.id.textViewDate);


		Button buttonShowMap = (Button) findViewById(R.id.buttonShowOnMap);
		buttonShowMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(TeacherTimetableDetailsActivity.this, MapActivity.class);
				// This reads mRoom at click time; the visibility checks below keep the button
				// hidden whenever mRoom is null, so the click only happens with a loaded room.
				intent.putExtra("ROOM_PK_ID", mRoom.getId());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		if (mRoom != null)
		{
			mTextViewCampusName.setText(mRoom.getCampusName());
			mTextViewBuildingName.setText(mRoom.getBuildingName());
			mTextViewRoomName.setText(mRoom.getRoomName());
			mTextViewShotName.setText(mRoom.getRoomShortName());
			if (mRoom.getFloorId()<=0)
				buttonShowMap.setVisibility(View.GONE);	 //nie podepnie mapy brak takiego piętra
		}
		else
			buttonShowMap.setVisibility(View.GONE);

		mTextViewSubjectName.setText(mSubject);
		mTextViewGrouName.setText(mGroup);
		mTextViewSubjectFormName.setText(mSubjectForm);
		mTextViewDate.setText(mDateTime);

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// The extras are read again here with a null check, so a missing flag simply leaves
		// mShowMapButton false.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
 			if (extras.containsKey("SHOW_GO_TO_MAP_BUTTON"))
				mShowMapButton = extras.getBoolean("SHOW_GO_TO_MAP_BUTTON");

		// This check runs after the room checks and can only hide the button, so all three
		// conditions must hold for it to be shown.
		if (!mShowMapButton)
			buttonShowMap.setVisibility(View.GONE);
 	}

}
