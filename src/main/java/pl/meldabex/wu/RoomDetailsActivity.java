/*
 * Shows one Room, loaded from the SQLite handler by the "ROOM_PK_ID" extra, with its campus,
 * building, name and short name. The map button opens MapActivity for that room, and the cancel
 * button finishes the activity. The map button stays visible only when the room loaded, its floor
 * id is positive and the caller passed "SHOW_GO_TO_MAP_BUTTON" as true.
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

public class RoomDetailsActivity extends Activity {
	
	private TextView
		mTextViewCampusName,
		mTextViewBuildingName,
		mTextViewRoomName,
		mTextViewShotName;
	
	private Room mRoom = null;
	
	/**
	 * Defaults to false, so callers must opt in to the map button through the extra.
	 */
	private boolean mShowMapButton = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_details);

		// Load room from DB
		try {
			Bundle data = getIntent().getExtras();
			// getInt returns 0 for a missing key, so no load happens. With no extras at all this
			// call throws, and the catch leaves mRoom null.
			if (data.getInt("ROOM_PK_ID") > 0) {
				mRoom = Globals.getSQLiteHandler(this, Room.class).load(data.getInt("ROOM_PK_ID"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Bind with UI elements and set data
		mTextViewCampusName = (TextView) findViewById(R.id.textViewCampusName);
		mTextViewBuildingName = (TextView) findViewById(R.id.textViewBuildingName);
		mTextViewRoomName = (TextView) findViewById(R.id.textViewRoomName);
		mTextViewShotName = (TextView) findViewById(R.id.textViewShotName);
		
		Button buttonShowOnMap = (Button) findViewById(R.id.buttonShowOnMap);
		
		buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent startMapROOM = new Intent(RoomDetailsActivity.this, MapActivity.class);
				// mRoom is non-null here, because the button is hidden whenever the room failed to
				// load.
				startMapROOM.putExtra("ROOM_PK_ID", mRoom.getId());
				startActivity(startMapROOM);
				overridePendingTransition(0, 0);
			}
		});
		
		if (mRoom != null) {
			mTextViewCampusName.setText(mRoom.getCampusName());
			mTextViewBuildingName.setText(mRoom.getBuildingName());
			mTextViewRoomName.setText(mRoom.getRoomName());
			mTextViewShotName.setText(mRoom.getRoomShortName());
			
			// A floor id of zero or less means there is nothing to place on the map, so the button
			// is hidden.
			if (mRoom.getFloorId() <= 0) {
				buttonShowOnMap.setVisibility(View.GONE);
			}
		} else {
			buttonShowOnMap.setVisibility(View.GONE);
		}

		// Set listener for the cancel button
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RoomDetailsActivity.this.finish();
			}
		});
		
		Bundle data = getIntent().getExtras();
		
		// The extras are read again here with a null check, because the earlier read sits inside
		// the try block.
		if (data != null && data.containsKey("SHOW_GO_TO_MAP_BUTTON")) {
			mShowMapButton = data.getBoolean("SHOW_GO_TO_MAP_BUTTON");
		}
		
		// This check runs after the room checks and can only hide the button, never show one that
		// was hidden.
		if (!mShowMapButton) {
			buttonShowOnMap.setVisibility(View.GONE);
		}
	}
}
