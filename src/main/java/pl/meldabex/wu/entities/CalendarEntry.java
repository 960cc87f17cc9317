/*
 * Plain holder for one calendar event, with a getter and setter for each field and no checks on
 * any value.
 */
package pl.meldabex.wu.entities;

/*
 * Obiekt modelujacy wydarzenie w kalendarzu
 */
public class CalendarEntry {
	/**
	 * The calendar id is kept as a String, not a number.
	 */
	private String mCalendarId;	
	
	private String mTitle;	
	private String mDescription;
	private String mEventLocation;		
	/**
	 * Start and end are raw long values, and nothing here checks that end comes after start.
	 */
	private long mDtstart;	
	private long mDtend;	
	/**
	 * With these defaults a new entry is a timed, confirmed, default-visibility, opaque event with
	 * no alarm, until the setters change them.
	 */
	private int mAllDay = 0;	
	private int mEventStatus = 1; // choice: 0 = STATUS_TENTATIVE, 1 = STATUS_CONFIRMED, 2 = STATUS_CANCELED
	private int mVisibility = 0; // choice: 0 = VISIBILITY_DEFAULT, 1 = VISIBILITY_CONFIDENTIAL, 2 = VISIBILITY_PRIVATE, 3 = VISIBILITY_PUBLIC	
	private int mTransparency = 0; // choice: 0 = TRANSPARENCY_OPAQUE, 1 = TRANSPARENCY_TRANSPARENT
	private int mHasAlarm = 0; // 0=no: 
	
	public String getCalendarId() {
		return mCalendarId;
	}
	public void setCalendarId(String mCalendarId) {
		this.mCalendarId = mCalendarId;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getEventLocation() {
		return mEventLocation;
	}
	public void setEventLocation(String mEventLocation) {
		this.mEventLocation = mEventLocation;
	}
	public long getDtstart() {
		return mDtstart;
	}
	public void setDtstart(long mDtstart) {
		this.mDtstart = mDtstart;
	}
	public long getDtend() {
		return mDtend;
	}
	public void setDtend(long mDtend) {
		this.mDtend = mDtend;
	}
	public int getAllDay() {
		return mAllDay;
	}
	public void setAllDay(int mAllDay) {
		this.mAllDay = mAllDay;
	}
	public int getEventStatus() {
		return mEventStatus;
	}
	public void setEventStatus(int mEventStatus) {
		this.mEventStatus = mEventStatus;
	}
	public int getVisibility() {
		return mVisibility;
	}
	public void setVisibility(int mVisibility) {
		this.mVisibility = mVisibility;
	}
	public int getTransparency() {
		return mTransparency;
	}
	public void setTransparency(int mTransparency) {
		this.mTransparency = mTransparency;
	}
	/**
	 * Returns the int flag, not a boolean, and 0 means no alarm, so callers compare against 0.
	 */
	public int hasAlarm() {
		return mHasAlarm;
	}
	public void setHasAlarm(int mHasAlarm) {
		this.mHasAlarm = mHasAlarm;
	}
	

}
