/*
 * Represents one floor of a building, filled from a JSON object with Polish keys. It is linked to
 * its building through mBuildingId, which Building.getFloors queries against. The floor photo is
 * kept as a string plus a file name, both stored as TEXT columns. Map width and height are not
 * stored; each getter asks Globals.getMapSize using mFloorId.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class BuildingFloor {
	@Data(name="_id", primaryKey=true, autoIncrement=true)
	private int mId;
	@Data(name="FloorId")
	private int mFloorId;
	/**
	 * Holds the server-side building id, matched against Building.mBuildingId, not Building.mId.
	 */
	@Data(name="BuildingId")
	private int mBuildingId;
	@Data(name="Name")
	private String mName;
	@Data(name="FloorNumber")
	private int mFloorNumber;
	/**
	 * Keeps the "Zdjecie" value exactly as received, as text.
	 */
	@Data(name="PhotoBytes")
	private String mPhotoBytes;
	@Data(name="PhotoPath")
	private String mPhotoPath;
	
	public BuildingFloor() {
		
	}
	
	public BuildingFloor(JSONObject jo) {
		reFill(jo);
	}

	/**
	 * Only keys that are present and non-null overwrite fields; the rest keep their previous or
	 * default values.
	 */
	public void reFill(JSONObject jo) {
		try {
			if (!jo.isNull("IdPietro")) { mFloorId = jo.getInt("IdPietro"); }
			if (!jo.isNull("IdBudynek")) { mBuildingId = jo.getInt("IdBudynek"); }
			if (!jo.isNull("Nazwa")) { mName = jo.getString("Nazwa"); }
			if (!jo.isNull("Numer")) { mFloorNumber = jo.getInt("Numer"); }
			if (!jo.isNull("Zdjecie")) { mPhotoBytes = jo.getString("Zdjecie"); }
			if (!jo.isNull("NazwaZdjecia")) { mPhotoPath = jo.getString("NazwaZdjecia"); }
			
		} catch (JSONException e) {
			Log.e("wu", "parsing BuildingFloor error");
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getFloorId() {
		return mFloorId;
	}

	public void setFloorId(int floorId) {
		mFloorId = floorId;
	}

	public int getBuildingId() {
		return mBuildingId;
	}

	public void setBuildingId(int buildingId) {
		mBuildingId = buildingId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getFloorNumber() {
		return mFloorNumber;
	}

	public void setFloorNumber(int floorNumber) {
		mFloorNumber = floorNumber;
	}

	public String getPhotoBytes() {
		return mPhotoBytes;
	}

	public void setPhotoBytes(String photoBytes) {
		mPhotoBytes = photoBytes;
	}

	public String getPhotoPath() {
		return mPhotoPath;
	}

	public void setPhotoPath(String photoName) {
		mPhotoPath = photoName;
	}

	/**
	 * Each call does its own lookup by mFloorId, so reading both width and height makes two calls
	 * to getMapSize.
	 */
	public int getMapWidth() {
		return Globals.getMapSize(mFloorId).getWidth();
	}

	public int getMapHeight() {
		return Globals.getMapSize(mFloorId).getHeight();
	}
	
	/**
	 * Copies every column except mId, keeping the target's database key.
	 */
	public void copyFrom(BuildingFloor floor) {
		mFloorId = floor.getFloorId();
		mBuildingId = floor.getBuildingId();
		mName = floor.getName();
		mFloorNumber = floor.getFloorNumber();
		mPhotoBytes = floor.getPhotoBytes();
		mPhotoPath = floor.getPhotoPath();
	}
}
