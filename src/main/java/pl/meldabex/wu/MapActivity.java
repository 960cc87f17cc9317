/*
 * Shows a building floor in a MapView, chosen from intent extras. BUILDING_PK_ID loads a building,
 * shows its website button when it has an address, starts on its first floor and fills the floor
 * spinner. ROOM_PK_ID then switches to that room's floor, hides the spinner, puts the room in the
 * title and centers on that room alone. Without a room, the view centers on the middle of the
 * floor at a smaller scale. Picking a spinner item swaps the floor, and the map view's room
 * callback opens that room's details.
 */
package pl.meldabex.wu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Building;
import pl.meldabex.wu.data.entities.BuildingFloor;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.lib.PoisItemClickListener;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.views.MapView;

public class MapActivity extends BaseActivity implements PoisItemClickListener
{
	private Room mRoom = null;
	private ArrayList<Room> mRoomList;
	private MapView mapView;

	private Building mBuilding = null;
	/**
	 * Starts at 1 and is replaced by the first floor's id, or by the room's floor id when a room
	 * loads.
	 */
	private int mFloorId = 1;
	private BuildingFloor mBuildingFloor = null;
	private Spinner mSpinnerFloor;
	private List<BuildingFloor> mFloorList;
	private FloorAdapter mFloorAdapter = null;
	/**
	 * Set only when a room loads from ROOM_PK_ID. It makes the map zoom to that room instead of
	 * centering the floor.
	 */
	private boolean mGoToPlace = false;
	private boolean mShowDetails = false;
	/**
	 * Defaults used for centering until a floor supplies its own map size.
	 */
	private int mMapWidth = Constants.DEFAULT_MAP_WIDTH;
	private int mMapHeight = Constants.DEFAULT_MAP_HEIGHT;
	
	private Button mgoWWW = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.map);
	    
	    ((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(getString(R.string.MAP_TITLE));
	    mgoWWW = (Button)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.buttonBuildingURL);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	 
	    mapView = (MapView)findViewById(R.id.mapView);
        mFloorList=new ArrayList<BuildingFloor>();
        mRoomList=new ArrayList<Room>();
        
        mgoWWW.setOnClickListener(new View.OnClickListener(){
        	@Override 
        	public void onClick(View v) 
            {
        		// Acts only when a building with a non-empty address has been loaded.
        		if(mBuilding!=null && mBuilding.getURLAddress()!=null && mBuilding.getURLAddress().length()>0 )
        		{
        			// prepend a scheme when the address has none
        			String newURL= (mBuilding.getURLAddress().startsWith("http://") || mBuilding.getURLAddress().startsWith("https://")) ? "":"http://";
        			newURL=newURL+mBuilding.getURLAddress();
        			
        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newURL));
        			startActivity(browserIntent);
        		}
            }  	
        });
        
	    mSpinnerFloor = (Spinner)findViewById(R.id.spinnerFloor);

	    // getExtras returns null when the intent has no extras. The exception that follows is
	    // caught and printed, leaving the default floor, size and empty lists. A missing key reads
	    // as 0, which the > 0 test skips.
	    try {
	    	if (getIntent().getExtras().getInt("BUILDING_PK_ID") > 0) {
				mBuilding = Globals.getSQLiteHandler(this, Building.class).load(getIntent().getExtras().getInt("BUILDING_PK_ID"));

		        if (mBuilding!=null && mBuilding.getURLAddress()!=null && mBuilding.getURLAddress().length()>0)
		        {
		        	mgoWWW.setVisibility(View.VISIBLE);
		        }
		        /* use the first available floor */
		        if(mBuildingFloor==null) {
		        	// The loop breaks after one pass, so it takes the first floor if there is one.
		        	// With no floors, the defaults remain and mBuildingFloor stays null.
		        	for(BuildingFloor floor:mBuilding.getFloors(this)) 
		        	{
		        		mBuildingFloor=floor;
		        		mMapHeight = mBuildingFloor.getMapHeight();
		        		mMapWidth = mBuildingFloor.getMapWidth();
        	      		mFloorId = mBuildingFloor.getFloorId();
        	      		break;
		        	}
		        }
		        // This list backs the spinner adapter and the selection handler below.
		        mFloorList=mBuilding.getFloors(this);
			}

	    } catch (Exception e) { e.printStackTrace(); }
	    

	    // With exactly one floor there is nothing to choose, so the spinner is disabled.
	    if (mFloorList.size()==1)
	    	mSpinnerFloor.setEnabled(false);
	    try {
	    	if (getIntent().getExtras().getInt("ROOM_PK_ID") > 0) {			
				mRoom = Globals.getSQLiteHandler(this, Room.class).load(getIntent().getExtras().getInt("ROOM_PK_ID"));

				// A room overrides the floor picked in the building step. Its map size comes from
				// Globals.getMapSize for that floor id, not from the floor record.
				mFloorId = mRoom.getFloorId();
				mBuildingFloor = SQLUtils.getBuildingFloor(this, mRoom.getFloorId());
        		mMapHeight=Globals.getMapSize(mFloorId).getHeight();
        		mMapWidth=Globals.getMapSize(mFloorId).getWidth();
        		
        		// The spinner is hidden because the view is fixed on the room's floor.
        		mSpinnerFloor.setVisibility(View.GONE);
        		// Builds the title from three label-and-value pairs, with labels from string
        		// resources. The floor number uses %d, so it must be an integer type.
        		String roomText = String.format("%s: %s, %s: %d, %s: %s", getString(R.string.SEARCH_ROOM_BUILDING), mRoom.getBuildingShortName(), getString(R.string.SEARCH_ROOM_FLOOR), mRoom.getFloorNumber(), getString(R.string.SEARCH_ROOM_ROOM), mRoom.getRoomShortName() );
        		((TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle)).setText(roomText);
        		mGoToPlace = true;
        		
        		// The map is given only this one room to draw.
        		mRoomList.clear();
        		mRoomList.add(mRoom);

	    	}
	    } catch (Exception e) { e.printStackTrace(); }
	    
        try {
        	// getBoolean gives false when the key is absent, so details open only when asked for
        	// explicitly.
        	mShowDetails = getIntent().getExtras().getBoolean("SHOW_ROOM_DETAILS");
        } catch (Exception e) { e.printStackTrace(); }
        
	    // The floor is set before either branch below positions the view.
	    mapView.setBuildingFloor(mBuildingFloor, mFloorId);
	    
		if (mGoToPlace && mRoom != null) {		
			mapView.updateRooms(mRoomList);
			// A room is shown at scale 1.0, while centering the whole floor uses 0.3.
			mapView.goToRoom(mRoom, 1.0);
			
			if (mShowDetails) {
				Intent activity = new Intent(this, RoomDetailsActivity.class);
		        activity.putExtra("ROOM_PK_ID", mRoom.getId());
		        startActivity(activity);
				overridePendingTransition(0, 0);
			}
		} else {
			// Integer halves of the map size give the center; for example, a 2000 by 1000 map
			// centers at (1000, 500).
			mapView.goToPlace(mMapWidth / 2, mMapHeight / 2, 0.3);
		}
	    
		mFloorAdapter = new FloorAdapter();
	    mSpinnerFloor.setAdapter(mFloorAdapter);
	    mSpinnerFloor.setOnItemSelectedListener(
	    		new AdapterView.OnItemSelectedListener() {
	    	      @Override
	    	      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
	    	    	  // Position i indexes the same list the adapter counts, so it stays in range
	    	    	  // as long as mFloorList is not replaced after the adapter is set.
	    	    	  mBuildingFloor =  mFloorList.get(i);
	    	    	  if (mBuildingFloor != null) {
	    	    		 mMapHeight = mBuildingFloor.getMapHeight();
	    	    		 mMapWidth = mBuildingFloor.getMapWidth();
	    	    	  }
	    	    	  
	    	    	  mFloorId = mBuildingFloor.getFloorId();
	    	    	  mapView.setBuildingFloor(mBuildingFloor, mFloorId);
	    	          // "i" parameter contains chosen item index
	    	      }
	    	      @Override
	    	      public void onNothingSelected(AdapterView<?> adapterView) {
	    	    	  
	    	      }
	    	    });
	    
	    mapView.setPoisItemClickListener(this);
	}
	/**
	 * Called through the listener registered at the end of onCreate; opens details for the given
	 * room by its id.
	 */
	@Override
	public void OnPoisItemClicked (Room room)
	{
        Intent activity = new Intent(MapActivity.this, RoomDetailsActivity.class);
        activity.putExtra("ROOM_PK_ID", room.getId());
        startActivity(activity);
		overridePendingTransition(0, 0);
        
	}
	
	/**
	 * Reads mFloorList from the enclosing activity on every call, so it follows whatever list that
	 * field holds.
	 */
	private class FloorAdapter extends BaseAdapter {
	    private LayoutInflater mInflator;
	    private TextView text;

	    public FloorAdapter() {
	        super();
	        mInflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	        return mFloorList.size();
	    }

	    @Override
	    public BuildingFloor getItem(int position) {
	        return  mFloorList.get(position);
	    }

	    /**
	     * Item ids are just the positions.
	     */
	    @Override
	    public long getItemId(int i) {
	        return i;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {

	        // A row is inflated only when no recycled view is passed in; a reused view only gets
	        // its text replaced.
	        if (view == null) {
	            view = mInflator.inflate(R.layout.spinner_item, null);
	        }

	        BuildingFloor floor = getItem(position);

	        text = (TextView)view.findViewById(R.id.spinnerText);
	        text.setText(floor.getName());

	        return view;
	    }

	    @Override
	    public View getDropDownView(int position, View view, ViewGroup parent) {
	        if (view == null) {
	            // The platform dropdown row is used here, and the 10 pixel padding is added only
	            // when a row is first inflated.
	            view = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
	            view.setPadding(10, 10, 10, 10);
	        }

	        BuildingFloor floor = getItem(position);
	        text = (TextView)view.findViewById(android.R.id.text1);
	        text.setText(floor.getName());

	        return view;
	    }
	}
}
