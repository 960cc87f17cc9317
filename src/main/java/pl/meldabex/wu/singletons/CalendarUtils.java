package pl.meldabex.wu.singletons;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pl.meldabex.wu.entities.Calendar;
import pl.meldabex.wu.entities.CalendarEntry;

public class CalendarUtils
{
    /**
     * `true` when the device runs the public Android Calendar API (API level 14 and up).
     */
    private static final boolean USING_PUBLIC_CALENDAR_API =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * The event privacy column is named differently in the public and the
     * older Android Calendar API.
     */
    private static final String EVENTS_PRIVACY = USING_PUBLIC_CALENDAR_API ?
            "accessLevel" : "visibility";


    /**
     * Replaced on each init call; the previous instance and its Activity are dropped.
     */
    private static CalendarUtils sInstance;
    private final Activity mActivity;

    public static CalendarUtils getInstance() {
        return sInstance;
    }

    public static void init(Activity activity) {
        sInstance = new CalendarUtils(activity);
    }

    private CalendarUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns an empty list when neither authority answers or the calendars table has no rows.
     * Each row becomes a Calendar built from its id, name and owner account, with the id read as a
     * string. The cursor is not closed here because managedQuery leaves its lifecycle to the
     * Activity.
     */
    public List<Calendar> getListOfCalendars() {
        List<Calendar> listOfCalendars = new ArrayList<Calendar>();

        Cursor cursor = getCalendarManagedCursor(new String[] {
                "_id",
                "name",
                "ownerAccount",
            }, null, "calendars");

        if (cursor != null && cursor.moveToFirst()) {

            Log.i("dbg", "Listing Selected Calendars Only");
            // Column indexes are looked up once, before the loop, since they are the same for
            // every row.
            final int nameColumn = cursor.getColumnIndex("name");
            final int idColumn = cursor.getColumnIndex("_id");
            final int accountColumn = cursor.getColumnIndex("ownerAccount");
            do
            {
                final String calName   = cursor.getString(nameColumn);
                final String calId     = cursor.getString(idColumn);
                final String calOwner  = cursor.getString(accountColumn);
                Log.i("dbg", "Found Calendar '" + calName +"/" + calOwner + "' (ID=" + calId + ")");

                listOfCalendars.add(new Calendar(calId, calName, calOwner));

            } while (cursor.moveToNext());

        } else {
            Log.i("dbg", "No Calendars");
        }

        return listOfCalendars;
    }

    /**
     * Returns the Uri of the new event row as given by ContentResolver.insert; calendar_id decides
     * which calendar receives the event.
     */
    public Uri makeNewCalendarEntry(CalendarEntry calendarEntry) {
        ContentValues calendarEntryValues = new ContentValues();
        calendarEntryValues.put("calendar_id", calendarEntry.getCalendarId());
        calendarEntryValues.put("title", calendarEntry.getTitle());
        calendarEntryValues.put("description", calendarEntry.getDescription());
        calendarEntryValues.put("eventLocation", calendarEntry.getEventLocation());
        calendarEntryValues.put("dtstart", calendarEntry.getDtstart());
        calendarEntryValues.put("dtend", calendarEntry.getDtend());
        calendarEntryValues.put("allDay", calendarEntry.getAllDay());
        calendarEntryValues.put("eventStatus", calendarEntry.getEventStatus());
        calendarEntryValues.put(EVENTS_PRIVACY, calendarEntry.getVisibility());
        calendarEntryValues.put("hasAlarm", calendarEntry.hasAlarm());

        // the time zone column is set only with the public calendar API
        if (USING_PUBLIC_CALENDAR_API) {
            calendarEntryValues.put("eventTimezone",
                    TimeZone.getDefault().getID());
        }

        Log.d("dbg", "New calendar entry: id=" + calendarEntry.getCalendarId()
                + ", title=" + calendarEntry.getTitle()
                + ", description=" + calendarEntry.getDescription()
                + ", eventLocation=" + calendarEntry.getEventLocation()
                + ", dtstart=" + calendarEntry.getDtstart()
                + ", dtend=" + calendarEntry.getDtend()
                + ", hasAlarm=" + calendarEntry.hasAlarm());

        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        return mActivity.getContentResolver().insert(
                eventsUri,
                calendarEntryValues);
    }

    /**
     * Writes the same columns as makeNewCalendarEntry except calendar_id, so the event stays in
     * its calendar; returns the number of rows the resolver reports as changed.
     */
    public int updateCalendarEntry(int eventId, CalendarEntry calendarEntry) {
        ContentValues calendarEntryValues = new ContentValues();
        calendarEntryValues.put("title", calendarEntry.getTitle());
        calendarEntryValues.put("description", calendarEntry.getDescription());
        calendarEntryValues.put("eventLocation", calendarEntry.getEventLocation());
        calendarEntryValues.put("dtstart", calendarEntry.getDtstart());
        calendarEntryValues.put("dtend", calendarEntry.getDtend());
        calendarEntryValues.put("allDay", calendarEntry.getAllDay());
        calendarEntryValues.put("eventStatus", calendarEntry.getEventStatus());
        calendarEntryValues.put(EVENTS_PRIVACY, calendarEntry.getVisibility());
        calendarEntryValues.put("hasAlarm", calendarEntry.hasAlarm());

        if (USING_PUBLIC_CALENDAR_API) {
            calendarEntryValues.put("eventTimezone",
                    TimeZone.getDefault().getID());
        }

        Log.d("dbg", "Update calendar entry: id=" + calendarEntry.getCalendarId()
                + ", title=" + calendarEntry.getTitle()
                + ", description=" + calendarEntry.getDescription()
                + ", eventLocation=" + calendarEntry.getEventLocation()
                + ", dtstart=" + calendarEntry.getDtstart()
                + ", dtend=" + calendarEntry.getDtend()
                + ", hasAlarm=" + calendarEntry.hasAlarm());

        Uri updateUri = ContentUris.withAppendedId(
                Uri.parse(getCalendarUriBase() + "events"), eventId);

        return mActivity.getContentResolver().update(
                updateUri,
                calendarEntryValues, null, null);
    }

    /**
     * Returns the number of rows removed; the log line is written whatever that count is.
     */
    public int deleteCalendarEntry(int eventId) {
        Uri uri = ContentUris.withAppendedId(
                Uri.parse(getCalendarUriBase() + "events"), eventId);

        int result = mActivity.getContentResolver().delete(uri, null, null);

        Log.d("dbg", "Deleted calendar entry: id=" + eventId);
        return result;
    }

    /**
     * Tries the legacy authority first and falls back to the newer one only when no cursor came
     * back. An unknown authority shows up as an IllegalArgumentException, which is logged and
     * swallowed. Returns null when both attempts fail. where is passed as the selection, with no
     * selection arguments and the default sort order.
     */
    @SuppressWarnings("deprecation")
    private Cursor getCalendarManagedCursor(String[] projection, String where, String path) {
        Cursor cursor = null;
        Uri calendars = Uri.parse("content://calendar/" + path);

        try {
            cursor = mActivity.managedQuery(calendars, projection, where, null, null);
        }
        catch (IllegalArgumentException e)
        {
            Log.w("dbg", "Failed to get provider at [" + calendars.toString() + "]");
        }

        if (cursor == null) {
            calendars = Uri.parse("content://com.android.calendar/" + path);

            try {
                cursor = mActivity.managedQuery(calendars, projection, where, null, null);
            }
            catch (IllegalArgumentException e2) {
                Log.w("dbg", "Failed to get provider at [" + calendars.toString() + "]");
            }
        }
        return cursor;
    }

    /**
     * Probes on every call, with no caching, by querying the calendars table under each authority;
     * any exception counts as a miss. Returns the matching base with a trailing slash, or null
     * when neither query returns a cursor.
     */
    @SuppressWarnings("deprecation")
    private String getCalendarUriBase() {
        String calendarUriBase = null;
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;

        try {
            managedCursor = mActivity.managedQuery(calendars, null, null, null, null);
        } catch (Exception e) { }

        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");

            try {
                managedCursor = mActivity.managedQuery(calendars, null, null, null, null);
            }
            catch (Exception e) { }

            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }
        return calendarUriBase;
    }
}
