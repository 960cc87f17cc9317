/*
 * Represents a campus building filled from a JSON object with Polish keys, and stored through the
 * columns marked with the Data annotation. reFill copies only the keys that are present and
 * non-null, and copyFrom copies every column except the database key. getFloors queries the
 * BuildingFloor table for rows whose BuildingId equals this building's mBuildingId, which links
 * the two tables through the server-side id rather than mId.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class Building {
	/**
	 * Database row key; it is left out of reFill and copyFrom, so an updated object keeps its row.
	 */
	@Data(name="_id", primaryKey=true, autoIncrement=true)
	private int mId;
	@Data(name="BuildingId")
	private int mBuildingId;
	@Data(name="CampusId")
	private int mCampusId;
	@Data(name="Name")
	private String mName;
	@Data(name="CampusName")
	private String mCampusName;
	@Data(name="ShortName")
	private String mShortName;
	@Data(name="URLAddress")
	private String mURLAddress;

	public Building() {
		
	}
	
	public Building(JSONObject jo) {
		reFill(jo);
	}

	/**
	 * Missing or null keys keep their current value; on a parse error, fields read before the
	 * failing key stay updated.
	 */
	public void reFill(JSONObject jo) {
		try {					
			if (!jo.isNull("id")) { mBuildingId = jo.getInt("id"); }
			if (!jo.isNull("id_kampusu")) { mCampusId = jo.getInt("id_kampusu"); }
			if (!jo.isNull("nazwa")) { mName = jo.getString("nazwa"); }
			if (!jo.isNull("skrot")) { mShortName = jo.getString("skrot"); }
			if (!jo.isNull("nazwa_kampusu")) { mCampusName = jo.getString("nazwa_kampusu"); }
			if (!jo.isNull("adresURL")) { mURLAddress = jo.getString("adresURL"); }
			
		} catch (JSONException e) {
			Log.e("wu", "parsing Assessment error");
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getBuildingId() {
		return mBuildingId;
	}

	public void setBuildingId(int buildingId) {
		mBuildingId = buildingId;
	}

	public int getCampusId() {
		return mCampusId;
	}

	public void setCampusId(int campusId) {
		mCampusId = campusId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCampusName() {
		return mCampusName;
	}

	public void setCampusName(String campusName) {
		mCampusName = campusName;
	}

	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	/**
	 * Copies all columns except mId, so the copy can update an existing row in place.
	 */
	public void copyFrom(Building building) {
		mBuildingId = building.getBuildingId();
		mCampusId = building.getCampusId();
		mName = building.getName();
		mCampusName = building.getCampusName();
		mShortName = building.getShortName();
		mURLAddress = building.getURLAddress();
	}

	/**
	 * Binds mBuildingId to the "?" placeholder and orders by the Name text, not by FloorNumber;
	 * the raw results are cast to BuildingFloor one by one into a new list, which is empty when no
	 * floor matches.
	 */
	@SuppressWarnings("rawtypes")
	public List<BuildingFloor> getFloors(Context c) {
		List<BuildingFloor> result = new ArrayList<BuildingFloor>();

		List tmpList = Globals.getSQLiteHandler(c, BuildingFloor.class).load("BuildingId = ?  ", new String[] { String.valueOf(mBuildingId) }, null, null, "Name");
		for (int i = 0; i < tmpList.size(); i++) {
			result.add((BuildingFloor)tmpList.get(i));
		}

		return result;
	}

	public String getURLAddress() {
		return mURLAddress;
	}

	public void setURLAddress(String uRLAddress) {
		mURLAddress = uRLAddress;
	}
	
}
