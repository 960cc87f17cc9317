/*
 * Represents one lesson from a student's timetable, parsed from a server JSON object and stored
 * through @Data column annotations. reFill copies each JSON field, adds the field-of-study id and
 * login passed by the caller, keeps the raw date, and rewrites the working date into
 * year-month-day form. registerInDatabase then replaces any stored row that has the same server
 * TimetableId with this object and carries over the CalendarEventId of the row it replaces.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.singletons.Globals;

public class StudentTimetable  {
	
	@Data(primaryKey = true, autoIncrement = true, name = "_id")
	private int mId;
	
	@Data(name = "TimetableId")
	private int mTimetableId;
	
	/**
	 * Stays 0 unless it is set directly or carried over from a stored row by registerInDatabase.
	 */
	@Data(name = "CalendarEventId")
	private int mCalendarEventId;
	
	@Data(name = "FieldOfStudyId")
	private int mFieldOfStudyId;
	
	@Data(name = "Login")
	private String mLogin;
	
	@Data(name = "RoomId")
	private int mRoomId;
	
	@Data(name = "FloorId")
	private int mFloorId;
	
	@Data(name = "Subject")
	private String mSubject;
	
	@Data(name = "Teacher")
	private String mTeacher;
	
	@Data(name = "Form")
	private String mForm;
	
	@Data(name = "HourFrom")
	private String mHourFrom;
	
	@Data(name = "HourTo")
	private String mHourTo;
	
	/**
	 * Holds year-month-day form after reFill when the server sent a dotted date, while the server
	 * text is kept unchanged in OriginalTimetableDate.
	 */
	@Data(name = "TimetableDate")
	private String mTimetableDate;
	
	@Data(name = "OriginalTimetableDate")
	private String mOriginalTimetableDate;
	
	@Data(name = "RoomName")
	private String mRoomName;
	
	@Data(name = "BuildingName")
	private String mBuildingName;
	
	public StudentTimetable(){
	}
	
	public StudentTimetable(JSONObject aData, int aFieldOfStudyId, String aLogin) {
		reFill(aData, aFieldOfStudyId, aLogin);
	}
	
	public void reFill(JSONObject aData, int aFieldOfStudyId, String aLogin) {
		try {
			/* 0 idZajElem - id elementu planu zajec ; 
				 1 idSali 
				 2 idPietro
				 3 przedmiot 
				 4 prowadzacy 
				 5 forma 
				 6 od 
				 7 do 
				 8 data 
				 9 sala 
				 10 budynek */
			
			setTimetableId(aData.getInt("idZajElem"));//0
			setRoomId(aData.getInt("idSali"));//1
			setFloorId(aData.getInt("idPietro"));//2
			setSubject(aData.getString("przedmiot"));//3
			setTeacher(aData.getString("prowadzacy"));//4
			setForm(aData.getString("forma"));//5
			setHourFrom(aData.getString("od"));//6
			setHourTo(aData.getString("do"));//7
			setTimetableDate(aData.getString("data"));//8
			setRoomName(aData.getString("sala"));//9
			setBuildingName(aData.getString("budynek"));//10
			setFieldOfStudyId(aFieldOfStudyId);
			setLogin(aLogin);
			// Copied from the same key before the rewrite below, so the server's form of the date
			// survives.
			setOriginalTimetableDate(aData.getString("data"));
			// Only dotted dates are rewritten, and they are read by fixed positions as dd.mm.yyyy:
			// characters 0-1 give the day, 3-4 the month and 6-9 the year, so dd.mm.yyyy becomes
			// yyyy-mm-dd. Dates without a dot are stored exactly as sent.
			if (mTimetableDate.contains(".")) {
				String dd = mTimetableDate.substring(0, 2);
				String mm = mTimetableDate.substring(3, 5);
				String rrrr = mTimetableDate.substring(6, 10);
				mTimetableDate = rrrr + "-" + mm + "-"
						+ dd;
			}					
		} catch (JSONException e) {
			Log.e("wu", "parsing StudentTimetable error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Deleting by TimetableId before saving replaces an earlier copy of the entry instead of
	 * adding a duplicate. The saved row keeps the old row's CalendarEventId, so the lesson stays
	 * linked to its exported calendar event.
	 */
	public void registerInDatabase(Context cnt) {
		// The lookup must run before the delete below, because the delete removes the row it
		// reads. When no row exists, mCalendarEventId keeps this object's own value.
		StudentTimetable old = SQLUtils.getStudentTimetableByServerId(cnt, mTimetableId);
		if (old != null) mCalendarEventId = old.getCalendarEventId();
		// Removes every row with this server id, not just one, before save stores this object.
		Globals.getSQLiteHandler(cnt, StudentTimetable.class).delete("TimetableId = ?", new String[] {String.valueOf(mTimetableId)});
		Globals.getSQLiteHandler(cnt, StudentTimetable.class).save(this);
	}

	public int getId(){
		return mId;
	}
	
	public int getTimetableId() {
		return mTimetableId;
	}

	public void setTimetableId(int aTimetableId) {
		this.mTimetableId = aTimetableId;
	}

	public int getCalendarEventId() {
		return mCalendarEventId;
	}

	public void setCalendarEventId(int aCalendarEventId) {
		this.mCalendarEventId = aCalendarEventId;
	}	
	
	public void setFieldOfStudyId (int aFieldOfStudyId) {
		this.mFieldOfStudyId = aFieldOfStudyId;
	}
	
	public int getFieldOfStudyId() {
		return mFieldOfStudyId;
	}
	
	public void setLogin(String aLogin) {
		this.mLogin = aLogin;
	}
	
	public String getLogin() {
		return mLogin;
	}
	
	public int getRoomId() {
		return mRoomId;
	}

	public void setRoomId(int aRoomId) {
		this.mRoomId = aRoomId;
	}

	public int getFloorId() {
		return mFloorId;
	}

	public void setFloorId(int aFloorId) {
		this.mFloorId = aFloorId;
	}

	public void setSubject (String aSubject) {
		this.mSubject = aSubject;
	}
	
	public String getSubject() {
		return mSubject;
	}

	public void setTeacher (String aTeacher) {
		this.mTeacher = aTeacher;
	}
	
	public String getTeacher() {
		return mTeacher;
	}

	public void setForm (String aForm) {
		this.mForm = aForm;
	}
	
	public String getForm() {
		return mForm;
	}
	
	public void setHourFrom (String aHourFrom) {
		this.mHourFrom = aHourFrom;
	}
	
	public String getHourFrom() {
		return mHourFrom;
	}

	public void setHourTo (String aHourTo) {
		this.mHourTo = aHourTo;
	}
	
	public String getHourTo() {
		return mHourTo;
	}
	/**
	 * reFill sets this from the raw server text and then rewrites it in place if the text contains
	 * dots.
	 */
	public void setTimetableDate (String aTimetableDate) {
		this.mTimetableDate = aTimetableDate;
	}
	
	public String getTimetableDate() {
		return mTimetableDate;
	}
	public void setOriginalTimetableDate (String aOriginalTimetableDate) {
		this.mOriginalTimetableDate = aOriginalTimetableDate;
	}
	
	public String getOriginalTimetableDate() {
		return mOriginalTimetableDate;
	}	
	
	public void setRoomName(String aRoomName) {
		mRoomName = aRoomName;
	}
	
	public String getRoomName() {
		return mRoomName;
	}
	
	public void setBuildingName(String aBuildingName) {
		mBuildingName = aBuildingName;
		
	}
	
	public String getBuildingName() {
		return mBuildingName;
	}
	
}
