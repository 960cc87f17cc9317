/*
 * Shows the stored buildings in a list, keeps them in step with the backend, and offers room short
 * names as search suggestions. onCreate loads buildings from the local database. It sends a
 * get_budynki request only when autoupdate is on, the connection rules pass and cache mode is off.
 * buildingsCallback merges the reply into the database, deletes buildings and floors the reply no
 * longer lists, then reloads the list. Typing tries local rooms first and falls back to a get_sale
 * request. Each callback applies a reply only when its tag matches the latest stored request id.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Building;
import pl.meldabex.wu.data.entities.BuildingFloor;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class BuildingsListActivity extends BaseActivity
{
    /**
     * Request code given to startActivityForResult for speech recognition; onActivityResult uses
     * it to pick out that result.
     */
    private static final int REQUEST_CODE = 1235;

    /**
     * Backing list read by ListViewAdapter on every call. It is reassigned rather than changed in
     * place after each reload, which works because the adapter reads the field each time.
     */
    private List<Building> mBuildingList;
    private ListView mBuildingListView;
    /**
     * Suggestion source for mSearchText, filled either from the local rooms table or from the
     * backend reply.
     */
    private ArrayAdapter<String> autoCompleteAdapter;
    private AutoCompleteTextView mSearchText;
    private ImageButton mVoiceButton;
    private ImageButton mSearchButton;
    private ListViewAdapter mListViewAdapter = null;

    /**
     * Tag returned by the backend for the latest buildings request; buildingsCallback ignores
     * replies carrying any other tag.
     */
    private int mBuildingsRequestId = 0;

    /**
     * Tag of the latest backend room-name lookup, matched the same way by
     * searchSuggestionRoomCallback.
     */
    private int mSearchRoomSuggestionRequestId = 0;

    /**
     * Rebuilds the suggestions after every edit, including text set by voice recognition.
     */
    final TextWatcher textChecker = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Local rooms are tried first, and the backend is asked only when none match, so a hit
            // in the database never costs a network call.
            List<Room> rooms = SQLUtils.getRoomsByName(BuildingsListActivity.this, s.toString());
            if (rooms.size() > 0)
            {
                // A reply still pending for earlier text no longer matches.
                mSearchRoomSuggestionRequestId = 0;
                autoCompleteAdapter.clear();
                for (int i = 0; i < rooms.size(); i++)
                {
                    Room room = rooms.get(i);
                    autoCompleteAdapter.add(room.getRoomShortName());
                }
                autoCompleteAdapter.notifyDataSetChanged();
            } else if (Preferences.isAutoupdateOn()) {   //if Autoupdate is on
                if (Utils.isOnline(BuildingsListActivity.this)) {
                    // For typed text A1 the request body becomes {"get_sale":{"nazwa":"A1"}}.
                    JSONObject requestData = new JSONObject();
                    try {
                        JSONObject position = new JSONObject();
                        position.put("nazwa", s.toString());
                        requestData.put("get_sale", position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Storing the new tag makes any reply for earlier text stale, so while typing
                    // fast only the last lookup is applied.
                    mSearchRoomSuggestionRequestId = Globals.getBackend().invokerRequest(requestData, searchSuggestionRoomCallback);
                    mActivityIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private Backend.Callback searchSuggestionRoomCallback = new Backend.Callback() {
        @Override
        public void run(int requestTag, JSONObject data) {
            // The indicator is hidden for every reply, stale ones included, before the tag is
            // checked.
            mActivityIndicator.setVisibility(View.GONE);
            if (mSearchRoomSuggestionRequestId == requestTag) {
                try {
                    if (!data.isNull("Status") && data.getString("Status").equals("httperror")) {
                                Utils.report(BuildingsListActivity.this, BuildingsListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
                    } else {
                        // Without a sale array the earlier suggestions are kept. With one they are
                        // replaced and entries lacking SkrotSali are skipped, so an empty array
                        // leaves no suggestions.
                        if (!data.isNull("sale")) {
                            JSONArray sale = data.getJSONArray("sale");
                            int j;
                            autoCompleteAdapter.clear();

                            for (j = 0; j < sale.length(); j++) {
                                JSONObject el = sale.getJSONObject(j);
                                if(!el.isNull("SkrotSali")) {
                                    Log.i("dbg", "dodaje sale " + el.getString("SkrotSali"));
                                    autoCompleteAdapter.add(el.getString("SkrotSali"));

                                }
                            }
                            autoCompleteAdapter.notifyDataSetChanged();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Merges the building list from the backend into the local database, then reloads
     * mBuildingList from it.
     */
    private Backend.Callback buildingsCallback = new Backend.Callback()
    {
        public void run(int requestTag, JSONObject data)
        {
            mActivityIndicator.setVisibility(View.GONE);
            if (requestTag == mBuildingsRequestId)
            {
                try {
                    if (!data.isNull("Status") && data.getString("Status").equals("httperror")) {
                        Utils.report(BuildingsListActivity.this, BuildingsListActivity.this.getString(R.string.SERVER_NOT_RESPONDING));
                    } else {
                        // Cleared before parsing, so if parsing fails the catch below must reload
                        // from the database to refill the list.
                        mBuildingList.clear();
                        try {
                            JSONArray buildings = data.getJSONArray("budynki");
                            // Collects quoted ids for the NOT IN clauses below; buildings with ids
                            // 3 and 7 give '3', '7'.
                            String idBuildings = "";
                            for(int i = 0; i < buildings.length(); ++i)
                            {
                                JSONObject o = buildings.getJSONObject(i);
                                Building building = new Building(o);

                                if(i == 0)
                                    idBuildings += "'" + String.valueOf(building.getBuildingId()) + "'";
                                else
                                    idBuildings += ", '" + String.valueOf(building.getBuildingId()) + "'";

                                // Stored rows are updated through copyFrom so the stored object is
                                // the one saved; ids not yet stored are saved as new rows.
                                Building buildingCanged = SQLUtils.getBuilding(BuildingsListActivity.this, building.getBuildingId());
                                if(buildingCanged != null)
                                    buildingCanged.copyFrom(building);
                                else
                                    buildingCanged = building;

                                // Floors are written only when the building row saved, so a
                                // building that failed to save never gets floors here.
                                if (Globals.getSQLiteHandler(BuildingsListActivity.this, Building.class).save(buildingCanged))
                                {
                                    // A building without pietra keeps its stored floors. One with
                                    // an empty pietra array keeps them too, since idFloors stays
                                    // empty and no delete runs.
                                    if(!o.isNull("pietra"))
                                    {
                                        JSONArray floorsJSON = o.getJSONArray("pietra");
                                        String idFloors = "";
                                        for(int j = 0; j < floorsJSON.length(); ++j)
                                        {
                                            BuildingFloor floor = new BuildingFloor(floorsJSON.getJSONObject(j));
                                            if(j == 0)
                                                idFloors += "'" + String.valueOf(floor.getFloorId()) + "'";
                                            else
                                                idFloors += ", '" + String.valueOf(floor.getFloorId()) + "'";

                                            BuildingFloor floorChanged = SQLUtils.getBuildingFloor(BuildingsListActivity.this, floor.getFloorId());
                                            if(floorChanged != null)
                                                floorChanged.copyFrom(floor);
                                            else
                                                floorChanged = floor;

                                            Globals.getSQLiteHandler(BuildingsListActivity.this, BuildingFloor.class).save(floorChanged);
                                        }

                                        // Drops this building's stored floors whose ids are absent
                                        // from the reply.
                                        if(!idFloors.equals(""))
                                            Globals.getSQLiteHandler(BuildingsListActivity.this, BuildingFloor.class).delete("FloorId NOT IN ( " + idFloors + " ) AND BuildingId = ? ", new String[]
                                                    {String.valueOf(buildingCanged.getBuildingId())});
                                    }
                                }
                            }

                            // An empty budynki array leaves idBuildings empty, so nothing is
                            // deleted rather than every row.
                            if(!idBuildings.equals(""))
                            {
                                // Loads the buildings the reply no longer lists so their floors
                                // can be deleted first. Once the building rows are gone, their ids
                                // could no longer be looked up.
                                List<Object> buildingList = Globals.getSQLiteHandler(BuildingsListActivity.this, Building.class).load("BuildingId"
                                        + " NOT IN ( " + idBuildings + " )  "  , null, null, null, null);
                                for (int l = 0; l < buildingList.size(); ++l)
                                {
                                    Building building = (Building) buildingList.get(l);

                                    Globals.getSQLiteHandler(BuildingsListActivity.this, BuildingFloor.class).delete("BuildingId = ? ", new String[]
                                            {String.valueOf(building.getBuildingId())});
                                }
                                Globals.getSQLiteHandler(BuildingsListActivity.this, Building.class).delete("BuildingId"
                                        + " NOT IN ( " + idBuildings + " )  "  , null);
                            }

                            // Marks that a building sync has finished; onCreate reads this flag
                            // when deciding whether to show the no-data notice.
                            Preferences.setUpdateBuildingtStatus(true);

                            // The list is rebuilt from the database rather than from the reply, so
                            // it shows the merged rows as stored.
                            mBuildingList = SQLUtils.getAllBuildings(BuildingsListActivity.this);
                            mListViewAdapter.notifyDataSetChanged();

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            // The cleared list shows the stored buildings again.
                            mBuildingList = SQLUtils.getAllBuildings(BuildingsListActivity.this);
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Wires up the search box, voice button and list, shows stored buildings, then decides whether
     * to request a fresh building list.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buildings);

        ViewGroup header = (ViewGroup) findViewById(R.id.header);
        ((TextView) header.findViewById(R.id.pageTitle)).setText(getString(R.string.BUILDING_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVoiceButton = (ImageButton) findViewById(R.id.voiceButton);
        // The voice button is disabled when no installed activity handles speech recognition,
        // though its click listener is still attached.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0)
        {
            mVoiceButton.setEnabled(false);
        }
        mVoiceButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startVoiceRecognitionActivity();
            }
        });

        autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        mSearchText = (AutoCompleteTextView) findViewById(R.id.searchText);

        // The cursor shows while the box has focus or is tapped, and is hidden again when a search
        // is started.
        mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setSearchEditTextCusrsorVisibility(true);
                } else {
                    setSearchEditTextCusrsorVisibility(false);
                }
            }
        });
        mSearchText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setSearchEditTextCusrsorVisibility(true);
            }
        });

        mSearchText.setAdapter(autoCompleteAdapter);
        mSearchText.addTextChangedListener(textChecker);

        mSearchButton = (ImageButton) findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setSearchEditTextCusrsorVisibility(false);
                // Non-empty text opens SearchRoomActivity with the text as SEARCHED_TEXT and hides
                // the keyboard; empty text only shows an error on the box.
                if (mSearchText.getText().toString().length() > 0)
                {
                    Intent i = new Intent(BuildingsListActivity.this, SearchRoomActivity.class);
                    i.putExtra("SEARCHED_TEXT", mSearchText.getText().toString());
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                } else
                {
                    mSearchText.setError(getString(R.string.SEARCH_ERROR_NO_TEXT));
                }
            }
        });

        // An empty list is set before the adapter is attached so getCount has a list to read until
        // the database load below.
        mBuildingList = new ArrayList<Building>();
        mBuildingListView = (ListView) findViewById(R.id.buildingsListView);

        mListViewAdapter = new ListViewAdapter();
        mBuildingListView.setAdapter(mListViewAdapter);

        mBuildingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Only buildings with stored floors open MapActivity, which receives getId() as
                // BUILDING_PK_ID; the rest show a toast.
                if (mBuildingList.get(position).getFloors(BuildingsListActivity.this).size() > 0)
                {
                    Intent i = new Intent(BuildingsListActivity.this, MapActivity.class);
                    i.putExtra("BUILDING_PK_ID", mBuildingList.get(position).getId());
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else
                {
                    Toast.makeText(BuildingsListActivity.this, getString(R.string.BUILDING_NO_FLOOR), Toast.LENGTH_LONG).show();
                }
            }
        });

        mBuildingList = SQLUtils.getAllBuildings(BuildingsListActivity.this);
        if(mBuildingList.size() > 0)
        {
            mListViewAdapter.notifyDataSetChanged();
        }
        else
        {
            // The no-data notice appears only when the list is empty, no sync has completed, and
            // autoupdate is off, so no request below could fill it.
            if(!Preferences.getUpdateBuildingtStatus() && !Preferences.isAutoupdateOn())
            {
                Utils.report(BuildingsListActivity.this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
            }
        }

        // Cache mode suppresses both connection warnings and the request itself, leaving the
        // stored list as all that is shown.
        if (Preferences.isAutoupdateOn())
        {
            // With the Wi-Fi restriction on and Wi-Fi off, no request is sent even if another
            // connection is available.
            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this))
            {
                if (!Preferences.isCacheMode())
                {
                    Utils.reportNoInternetConnection(BuildingsListActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
                }
            }
            else
            {
                if (!Utils.isOnline(this))
                {
                    if (!Preferences.isCacheMode())
                    {
                        Utils.reportNoInternetConnection(BuildingsListActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                    }
                }
                else
                {
                    if (!Preferences.isCacheMode())
                    {
                        try
                        {
                            JSONObject requestData = new JSONObject();
                            requestData.put("get_budynki", true);

                            // The returned tag is kept so buildingsCallback can match the reply to
                            // this request.
                            mBuildingsRequestId = Globals.getBackend().invokerRequest(requestData, buildingsCallback);
                            mActivityIndicator.setVisibility(View.VISIBLE);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void setSearchEditTextCusrsorVisibility(boolean visibility)
    {
        mSearchText.setCursorVisible(visibility);
    }

    /**
     * Launches free-form speech recognition; the result comes back through onActivityResult under
     * REQUEST_CODE.
     */
    private void startVoiceRecognitionActivity()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.SEARCH_VOICE_TITLE));
        startActivityForResult(intent, REQUEST_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK)
        {
            // Only the first phrase is used. Setting it fires textChecker, so suggestions refresh
            // as if the text had been typed.
            ArrayList<String> thingsYouSaid = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid.size() > 0)
            {
                mSearchText.setText(thingsYouSaid.get(0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns mBuildingList into rows showing building name, campus name and a map button, reusing
     * row views through a view holder.
     */
    private class ListViewAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ListViewAdapter()
        {
        }

        public int getCount()
        {
            return mBuildingList.size();
        }

        public Building getItem(int position)
        {
            return mBuildingList.get(position);
        }

        public long getItemId(int position)
        {
            // Positions serve as ids, so an id names a row slot, not a building, and changes
            // across reloads.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            Building building = getItem(position);

            // A new row is inflated only when no recycled view is given; the holder saved in its
            // tag spares later findViewById calls.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.building_list_item, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.buildingName = (TextView) convertView.findViewById(R.id.buildingName);
                viewHolder.campusName = (TextView) convertView.findViewById(R.id.campusName);
                viewHolder.mapButton = (ImageButton) convertView.findViewById(R.id.map_btn);

                // opens the URL stored in the button's tag
                viewHolder.mapButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The URL is read from the button's tag at click time, so the one listener
                        // set on creation stays correct when the row is reused for another
                        // building.
                        if (v.getTag() != null && v.getTag().toString().length() > 0)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(v.getTag().toString()));
                            startActivity(intent);
                        }
                    }
                });

                convertView.setTag(viewHolder);
            }


            // Backgrounds alternate by position parity and are set on every bind, because a
            // recycled row may come from the other parity.
            if (position % 2 == 0)
            {
                convertView.setBackgroundResource(R.drawable.list_even_selector);
            } else
            {
                convertView.setBackgroundResource(R.drawable.list_odd_selector);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A null URL hides the button; its earlier tag remains but can't be clicked while
            // hidden.
            if (building.getURLAddress() == null)
            {
                holder.mapButton.setVisibility(View.GONE);
            } else
            {
                holder.mapButton.setVisibility(View.VISIBLE);
                holder.mapButton.setTag(building.getURLAddress());
            }
            holder.buildingName.setText(building.getName());
            // An empty campus name hides the campus line. Visibility is set in both branches
            // because the row may be recycled from a building with the other case.
            if (building.getCampusName().equals(""))
            {
                holder.campusName.setVisibility(View.GONE);
            } else
            {
                holder.campusName.setVisibility(View.VISIBLE);
                holder.campusName.setText(building.getCampusName());
            }
            return convertView;
        }

        private class ViewHolder
        {
            TextView buildingName;
            TextView campusName;
            ImageButton mapButton;
        }
    }
}
