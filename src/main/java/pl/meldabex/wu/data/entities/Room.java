/*
 * Holds one room with its campus, building and floor ids and names, a photo name and a position on
 * the floor map, parsed from a JSON object with Polish keys. The position is kept as two raw
 * numbers. getLocationX and getLocationY scale them by the map size Globals returns for the room's
 * floor id, so the value read from a getter is not the value stored. copyFrom copies every parsed
 * field from another room, reading the raw position fields directly, and keeps this room's _id.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class Room {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;
    @Data(name = "RoomId")
    private int mRoomId;
    @Data(name = "CampusId")
    private int mCampusId;
    @Data(name = "BuildingId")
    private int mBuildingId;
    /**
     * Also selects which map size scales the position in getLocationX and getLocationY.
     */
    @Data(name = "FloorId")
    private int mFloorId;
    @Data(name = "FloorNumber")
    private int mFloorNumber;
    @Data(name = "RoomName")
    private String mRoomName;
    @Data(name = "RoomShortName")
    private String mRoomShortName;
    @Data(name = "BuildingName")
    private String mBuildingName;
    @Data(name = "BuildingShortName")
    private String mBuildingShortName;
    @Data(name = "CampusName")
    private String mCampusName;
    @Data(name = "PhotoPath")
    private String mPhotoPath;
    /**
     * Raw X position as read from PolozenieX. The getter divides it by 100 and multiplies by the
     * map width, treating it as a percentage.
     */
    @Data(name = "LocationX")
    public int mLocationX;
    @Data(name = "LocationY")
    public int mLocationY;
    private String mIco = "room";
    
    public Room() {
    }
    
    public Room(JSONObject jsonObject) {
        reFill(jsonObject);
    }
    
    /**
     * Only keys that are present and not null overwrite fields; mId and mIco are never touched
     * here. A failing key stops the run, keeps the values assigned before it and is only logged.
     */
    public void reFill(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("SalaID")) {
                mRoomId = jsonObject.getInt("SalaID");
            }
            if (!jsonObject.isNull("IdKampusu")) {
                mCampusId = jsonObject.getInt("IdKampusu");
            }
            if (!jsonObject.isNull("BudynekID")) {
                mBuildingId = jsonObject.getInt("BudynekID");
            }
            if (!jsonObject.isNull("PietroID")) {
                mFloorId = jsonObject.getInt("PietroID");
            }
            if (!jsonObject.isNull("NumerPietra")) {
                mFloorNumber = jsonObject.getInt("NumerPietra");
            }
            if (!jsonObject.isNull("NazwaSali")) {
                mRoomName = jsonObject.getString("NazwaSali");
            }
            if (!jsonObject.isNull("SkrotSali")) {
                mRoomShortName = jsonObject.getString("SkrotSali");
            }
            if (!jsonObject.isNull("NazwaBudynku")) {
                mBuildingName = jsonObject.getString("NazwaBudynku");
            }
            if (!jsonObject.isNull("SkrotBudynku")) {
                mBuildingShortName = jsonObject.getString("SkrotBudynku");
            }
            if (!jsonObject.isNull("NazwaKampusu")) {
                mCampusName = jsonObject.getString("NazwaKampusu");
            }
            if (!jsonObject.isNull("NazwaZdjecia")) {
                mPhotoPath = jsonObject.getString("NazwaZdjecia");
            }
            if (!jsonObject.isNull("PolozenieX")) {
                mLocationX = jsonObject.getInt("PolozenieX");
            }
            if (!jsonObject.isNull("PolozenieY")) {
                mLocationY = jsonObject.getInt("PolozenieY");
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing Room error");
            e.printStackTrace();
        }
    }
    
    public int getId() {
        return this.mId;
    }
    
    public void setId(int id) {
        this.mId = id;
    }
    
    public int getRoomId() {
        return this.mRoomId;
    }
    
    public void setRoomId(int roomId) {
        this.mRoomId = roomId;
    }
    
    public int getCampusId() {
        return this.mCampusId;
    }
    
    public void setCampusId(int campusId) {
        this.mCampusId = campusId;
    }
    
    public int getBuildingId() {
        return this.mBuildingId;
    }
    
    public void setBuildingId(int buildingId) {
        this.mBuildingId = buildingId;
    }
    
    public int getFloorId() {
        return this.mFloorId;
    }
    
    public void setFloorId(int floorId) {
        this.mFloorId = floorId;
    }
    
    public int getFloorNumber() {
        return this.mFloorNumber;
    }
    
    public void setFloorNumber(int floorNumber) {
        this.mFloorNumber = floorNumber;
    }
    
    public String getRoomName() {
        return this.mRoomName;
    }
    
    public void setRoomName(String roomName) {
        this.mRoomName = roomName;
    }
    
    public String getBuildingName() {
        return this.mBuildingName;
    }
    
    public void setBuildingName(String buildingName) {
        this.mBuildingName = buildingName;
    }
    
    public String getRoomShortName() {
        return this.mRoomShortName;
    }
    
    public void setRoomShortName(String roomShortName) {
        this.mRoomShortName = roomShortName;
    }
    
    public String getBuildingShortName() {
        return this.mBuildingShortName;
    }
    
    public void setBuildingShortName(String buildingShortName) {
        this.mBuildingShortName = buildingShortName;
    }
    
    public String getCampusName() {
        return this.mCampusName;
    }
    
    public void setCampusName(String campusName) {
        this.mCampusName = campusName;
    }
    
    public String getPhotoPath() {
        return this.mPhotoPath;
    }
    
    public void setPhotoPath(String photoPath) {
        this.mPhotoPath = photoPath;
    }
    
    /**
     * Example: a raw value of 50 on a floor whose map width is 801 gives 801 * 0.5 = 400.5, which
     * the cast truncates to 400. The map size is looked up again on every call.
     */
    public int getLocationX() {
        return (int) (Globals.getMapSize(this.mFloorId).getWidth() * (this.mLocationX / 100.0f));
    }
    
    /**
     * Stores the raw percentage, not pixels. After setLocationX(50), getLocationX() returns the
     * scaled value, not 50.
     */
    public void setLocationX(int locationX) {
        this.mLocationX = locationX;
    }
    
    /**
     * Same scaling as getLocationX, using the map height of the room's floor: 25 on a height of
     * 600 gives 150.
     */
    public int getLocationY() {
        return (int) (Globals.getMapSize(this.mFloorId).getHeight() * (this.mLocationY / 100.0f));
    }
    
    public void setLocationY(int locationY) {
        this.mLocationY = locationY;
    }
    
    public String getIco() {
        return this.mIco;
    }
    
    /**
     * Reads mLocationX and mLocationY directly rather than through the getters. The getters return
     * scaled pixels, which would then be stored as if they were percentages. mId is not copied.
     */
    public void copyFrom(Room source) {
        this.mRoomId = source.getRoomId();
        this.mCampusId = source.getCampusId();
        this.mBuildingId = source.getBuildingId();
        this.mFloorId = source.getFloorId();
        this.mFloorNumber = source.getFloorNumber();
        this.mRoomName = source.getRoomName();
        this.mRoomShortName = source.getRoomShortName();
        this.mBuildingName = source.getBuildingName();
        this.mBuildingShortName = source.getBuildingShortName();
        this.mCampusName = source.getCampusName();
        this.mPhotoPath = source.getPhotoPath();
        this.mLocationX = source.mLocationX;
        this.mLocationY = source.mLocationY;
    }
}
