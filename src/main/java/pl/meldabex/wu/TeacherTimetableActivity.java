/*
 * Shows one teacher's timetable for a day, a week or a month, fetched from the backend and listed
 * with the rows grouped by date. The period buttons and the previous, next and today buttons move
 * the shared mCalendar anchor and pass a yyyy-MM-dd range to getTimetable. getTimetable records
 * the range and sends a request; timetableCallback rebuilds courseList from the reply and
 * refreshes the adapter. Tapping a course opens a details screen when its room is in the local
 * database, or otherwise may fetch the room and open it from searchRoomCallback. The range and
 * period type survive rotation through saved state and are reloaded in onResume, which sets
 * mCalendar before any button can read it.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.TeacherCourse;
import pl.meldabex.wu.lib.SearchPeriodType;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

/**
 * The progress indicator mActivityIndicator comes from BaseActivity; it is shown whenever a
 * request is sent and hidden as soon as either callback receives any response, before the request
 * id is checked.
 */
public class TeacherTimetableActivity extends BaseActivity {

    private Typeface mRobotoFont;
    private Button mDayView;
    private Button mWeekView;
    private Button mMonthView;

    private TextView mCurrentPeriod;
    private Button mTodayButton;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private TextView mNoData;

    /**
     * Formats dates as yyyy-MM-dd for both the backend range and the period label; month labels
     * take the first seven characters, giving yyyy-MM.
     */
    private DateFormat requestDateFormat;
    /**
     * Anchor date for navigation: the shown day in day mode, the week's first day in week mode,
     * and the 1st of the month in month mode; it is assigned only in onResume or
     * getTodayTimetable.
     */
    private Calendar mCalendar;
    /**
     * Id of the latest timetable request; timetableCallback ignores any reply carrying another id,
     * so a slow reply to an earlier range cannot overwrite a newer one.
     */
    private int mTimetableRequestId = 0;

    private ListViewAdapter mListViewAdapter = null;
    /**
     * Flat list shared by timetableCallback and the adapter, holding header rows for dates mixed
     * with course rows, so list positions index straight into it.
     */
    private ArrayList<TeacherCourse> courseList;
    private ListView mTimetableListView;
    private int mTeacherId;

    /**
     * Id of the latest room lookup, checked in searchRoomCallback the same way as
     * mTimetableRequestId.
     */
    private int mSearchRoomRequestId = 0;

    /**
     * Decides whether date headers are drawn and is saved as its ordinal, so it must match the
     * selected period button.
     */
    private SearchPeriodType mSearchPeriodType = SearchPeriodType.DAYILY;

    // handling screen rotations
    private String mCurrentDateFrom;
    /**
     * Last range passed to getTimetable; a non-null pair tells onResume to reload this range
     * instead of today.
     */
    private String mCurrentDateTo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_timetable);

        // Extras must be present and carry TEACHER_ID; it is sent as the id in every timetable
        // request.
        Bundle extras = getIntent().getExtras();
        mTeacherId = extras.getInt("TEACHER_ID");

        ViewGroup header = (ViewGroup) findViewById(R.id.header);
        TextView pageTitle = (TextView) header.findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.TIMETABLE_TITLE));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        mCurrentPeriod = (TextView) findViewById(R.id.currentPeriod);

        courseList = new ArrayList<TeacherCourse>();

        mTimetableListView = (ListView) findViewById(R.id.timetableListView);
        mListViewAdapter = new ListViewAdapter();
        mTimetableListView.setAdapter(mListViewAdapter);
        mTimetableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("dbg", "onItemClick");
                TeacherCourse course = courseList.get(i);

                if (!course.isHeader) {
                    // The room is first looked up in the local database by the course's room id;
                    // only when it is missing is the network path below taken.
                    Room room = SQLUtils.getRoom(TeacherTimetableActivity.this, course.getmIdSala());
                    if (room != null) {
                        TeacherTimetableActivity activity = TeacherTimetableActivity.this;
                        Intent intent = new Intent(TeacherTimetableActivity.this, TeacherTimetableDetailsActivity.class);
                        // The details screen gets the room key plus the course's subject, group,
                        // form and a date, start and end string joined by single spaces.
                        intent.putExtra("ROOM_PK_ID", room.getId());
                        intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                        intent.putExtra("SUBJECT", course.getmPrzedmiot());
                        intent.putExtra("GROUP", course.getmGrupa());
                        intent.putExtra("DATETIME", course.getmData() + " " + course.getmOd() + " " + course.getmDo());
                        intent.putExtra("SUBJECTFORM", course.getmForma());
                        TeacherTimetableActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);
                    } else {
                        // With automatic updates off no fetch is tried and the user is told room
                        // data is missing.
                        if (Preferences.isAutoupdateOn()) {
                            // A Wi-Fi-only setting without Wi-Fi reports the restriction; in cache
                            // mode each branch returns silently with no message and no request.
                            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(TeacherTimetableActivity.this)) {
                                if (Preferences.isCacheMode()) {
                                    return;
                                }
                                TeacherTimetableActivity activity = TeacherTimetableActivity.this;
                                Utils.reportNoInternetConnection(TeacherTimetableActivity.this, activity.getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), activity.getString(R.string.AUTOUPDATE_WIFI_HELP));
                            } else if (!Utils.isOnline(TeacherTimetableActivity.this)) {
                                if (Preferences.isCacheMode()) {
                                    return;
                                }
                                TeacherTimetableActivity activity = TeacherTimetableActivity.this;
                                Utils.reportNoInternetConnection(TeacherTimetableActivity.this, activity.getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), activity.getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                            } else {
                                if (Preferences.isCacheMode()) {
                                    return;
                                }
                                // The room id is sent as a string under idSala inside a get_sale
                                // command; the reply is handled by searchRoomCallback.
                                JSONObject jsonCommand = new JSONObject();
                                try {
                                    JSONObject jsonUserInfo = new JSONObject();
                                    jsonUserInfo.put("idSala", String.valueOf(course.getmIdSala()));
                                    jsonCommand.put("get_sale", jsonUserInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                mSearchRoomRequestId = Globals.getBackend().invokerRequest(jsonCommand, searchRoomCallback);
                                mActivityIndicator.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Utils.report(TeacherTimetableActivity.this, TeacherTimetableActivity.this.getString(R.string.NO_ROOM_DATA), TeacherTimetableActivity.this.getString(R.string.NO_ROOM_DATA_INFO));
                        }
                    }
                }
            }
        });

        mDayView = (Button) findViewById(R.id.dayView);
        // Switches to day mode on the date mCalendar currently holds, which after week mode is the
        // week's first day and after month mode the 1st of the month.
        mDayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDayView.setSelected(true);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);

                // Time fields are cleared so the anchor holds a plain date; the request itself
                // only uses the formatted date part.
                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                String todayString = requestDateFormat.format(mCalendar.getTime());

                String nextDay = requestDateFormat.format(mCalendar.getTime());

                String periodTitle = requestDateFormat.format(mCalendar.getTime());
                mCurrentPeriod.setText(todayString);

                // Both arguments are the same date, so the range covers one day from 00:00:01 to
                // 23:59:59.
                getTimetable(nextDay, periodTitle);
                mSearchPeriodType = SearchPeriodType.DAYILY;
            }
        });

        mWeekView = (Button) findViewById(R.id.weekView);
        // Switches to week mode: moves the anchor to the first day of its week, requests seven
        // days and leaves the anchor on that first day.
        mWeekView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                // Coming from month mode, the anchor is first placed in the month's first week, so
                // the shown week is the one holding or preceding the 1st.
                if (mMonthView.isSelected()) {
                    mCalendar.set(Calendar.WEEK_OF_MONTH, 1);
                }

                // The first day of the week follows the Calendar's locale; with Monday first, a
                // Wednesday moves back two days to Monday, and the range runs to the Sunday six
                // days later.
                mCalendar.set(Calendar.DAY_OF_WEEK, mCalendar.getFirstDayOfWeek());

                String weekFirstDay = requestDateFormat.format(mCalendar.getTime());
                String weekFirstDayString = requestDateFormat.format(mCalendar.getTime());

                // Adding six days gives the last day of the week for the end date and label; the
                // later minus six restores the anchor so prev and next step from the week start.
                mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                String weekLastDay = requestDateFormat.format(mCalendar.getTime());
                String demiPart = weekFirstDay + "  -  " + weekLastDay;

                String weekLastDayString = requestDateFormat.format(mCalendar.getTime());
                mCurrentPeriod.setText(demiPart);

                mCalendar.add(Calendar.DAY_OF_MONTH, -6);

                getTimetable(weekFirstDayString, weekLastDayString);
                mWeekView.setSelected(true);
                mDayView.setSelected(false);
                mMonthView.setSelected(false);
                mSearchPeriodType = SearchPeriodType.WEEKLY;
            }
        });

        mMonthView = (Button) findViewById(R.id.monthView);
        // Switches to month mode: the anchor moves to the 1st, the range ends on the month's last
        // day and the label shows yyyy-MM.
        mMonthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMonthView.setSelected(true);
                mWeekView.setSelected(false);
                mDayView.setSelected(false);

                mCalendar.clear(Calendar.HOUR_OF_DAY);
                mCalendar.clear(Calendar.MINUTE);
                mCalendar.clear(Calendar.SECOND);
                mCalendar.clear(Calendar.MILLISECOND);

                mCalendar.set(Calendar.DAY_OF_MONTH, 1);

                String demiPartToShow = requestDateFormat.format(mCalendar.getTime()).substring(0, 7); // first day: current year, current month
                String periodFrom = requestDateFormat.format(mCalendar.getTime()); // request first day: current year, current month, first day

                // Plus one month then minus one day gives the last day of the displayed month;
                // from the 1st of a 30-day month this lands on the 30th.
                mCalendar.add(Calendar.MONTH, 1);
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                String periodTo = requestDateFormat.format(mCalendar.getTime());

                mCurrentPeriod.setText(demiPartToShow);

                // The anchor now sits on the month's last day, so setting day 1 returns it to the
                // 1st of the same month for later navigation.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);

                getTimetable(periodFrom, periodTo);
                mSearchPeriodType = SearchPeriodType.MONTHLY;

            }
        });

        // Day mode is the initial selection, matching the DAYILY default of mSearchPeriodType.
        mDayView.setSelected(true);

        mPrevButton = (ImageView) findViewById(R.id.prevButton);
        // Steps back one period using whichever period button is selected; each branch leaves the
        // anchor where that mode expects it.
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDayView.isSelected()) {
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    requestDateFormat.format(mCalendar.getTime());
                    String prefDate = requestDateFormat.format(mCalendar.getTime());
                    String timetableDate = requestDateFormat.format(mCalendar.getTime());
                    String periodTitle = requestDateFormat.format(mCalendar.getTime());

                    mCurrentPeriod.setText(timetableDate);

                    getTimetable(prefDate, periodTitle);

                } else if (mWeekView.isSelected()) {

                    // The anchor is on a week's first day, so minus seven lands on the previous
                    // week's first day; the plus six and minus six below build the end date and
                    // then restore the start.
                    mCalendar.add(Calendar.DAY_OF_MONTH, -7);
                    String weekFirstDay = requestDateFormat.format(mCalendar.getTime());
                    String timetableDate = requestDateFormat.format(mCalendar.getTime());

                    mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                    String weekSecondDay = requestDateFormat.format(mCalendar.getTime());
                    String periodTitle = timetableDate + "  -  " + requestDateFormat.format(mCalendar.getTime());

                    mCalendar.add(Calendar.DAY_OF_MONTH, -6);

                    mCurrentPeriod.setText(periodTitle);

                    getTimetable(weekFirstDay, weekSecondDay);

                } else if (mMonthView.isSelected()) {
                    // The anchor is on the 1st, so minus one month gives the previous month's 1st;
                    // the next steps compute its last day and go back to the 1st as in the month
                    // button.
                    mCalendar.add(Calendar.MONTH, -1);
                    String currYearCurrMonth = requestDateFormat.format(mCalendar.getTime()).substring(0, 7); // first day: current year, current month
                    String periodFrom = requestDateFormat.format(mCalendar.getTime()); // request first day: current year, current month, first day

                    mCalendar.add(Calendar.MONTH, 1);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    String periodTo = requestDateFormat.format(mCalendar.getTime());

                    mCurrentPeriod.setText(currYearCurrMonth);

                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    getTimetable(periodFrom, periodTo);
                }
            }
        });


        mNextButton = (ImageView) findViewById(R.id.nextButton);
        // Steps forward one period; it mirrors the previous button with the opposite offsets.
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDayView.isSelected()) {
                    mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    requestDateFormat.format(mCalendar.getTime());
                    String prefDate = requestDateFormat.format(mCalendar.getTime());
                    String timetableDate = requestDateFormat.format(mCalendar.getTime());

                    String periodTitle = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(timetableDate);

                    getTimetable(prefDate, periodTitle);
                } else if (mWeekView.isSelected()) {
                    // Plus seven from the current week's first day gives the next week's first
                    // day, and the range then ends six days later.
                    mCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    String weekFirstDay = requestDateFormat.format(mCalendar.getTime());
                    String timetableDate = requestDateFormat.format(mCalendar.getTime());

                    mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                    String weekSecondDay = requestDateFormat.format(mCalendar.getTime());
                    String periodTitle = timetableDate + "  -  " + requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(periodTitle);

                    mCalendar.add(Calendar.DAY_OF_MONTH, -6);

                    getTimetable(weekFirstDay, weekSecondDay);

                } else if (mMonthView.isSelected()) {
                    // From the 1st, plus one month gives the next month's 1st; the following plus
                    // one month and minus one day give that month's last day.
                    mCalendar.add(Calendar.MONTH, 1);
                    String currYearCurrMonth = requestDateFormat.format(mCalendar.getTime()).substring(0, 7); // first day: current year, current month
                    String periodFrom = requestDateFormat.format(mCalendar.getTime()); // request first day: current year, current month, first day

                    mCalendar.add(Calendar.MONTH, 1);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    String periodTo = requestDateFormat.format(mCalendar.getTime());
                    mCurrentPeriod.setText(currYearCurrMonth);

                    // Puts the anchor back on the 1st of the newly shown month after the last-day
                    // calculation moved it.
                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    getTimetable(periodFrom, periodTo);
                }


            }
        });

        mNoData = (TextView) findViewById(R.id.textViewNoData);

        mTodayButton = (Button) findViewById(R.id.todayButton);
        // Returns to day mode and reloads the current date, resetting mCalendar to now.
        mTodayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDayView.setSelected(true);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);
                mSearchPeriodType = SearchPeriodType.DAYILY;
                getTodayTimetable();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The period type is stored as its ordinal and turned back into a constant by index, so
        // reordering SearchPeriodType constants would restore the wrong mode.
        out.putInt("SEARCH_PERIOD_TYPE", mSearchPeriodType.ordinal());
        out.putString("CURRENT_DATE_FROM", mCurrentDateFrom);
        out.putString("CURRENT_DATE_TO", mCurrentDateTo);
    }

    @Override
    public void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);

        // Android calls this before onResume, so the restored range is already set when onResume
        // decides what to load.
        mSearchPeriodType = SearchPeriodType.values()[in.getInt("SEARCH_PERIOD_TYPE")];
        mCurrentDateFrom = in.getString("CURRENT_DATE_FROM");
        mCurrentDateTo = in.getString("CURRENT_DATE_TO");
    }

    @Override
    public void onResume() {
        super.onResume();

        // A recorded range comes from rotation or from an earlier load in this activity, so
        // returning from a details screen reloads the same period rather than today.
        if (mCurrentDateFrom != null && mCurrentDateTo != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The anchor is rebuilt from the start date, which in week and month modes is the
                // week's first day or the month's 1st, matching what navigation expects.
                Date date = sdf.parse(mCurrentDateFrom);
                mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);

                mDayView.setSelected(false);
                mWeekView.setSelected(false);
                mMonthView.setSelected(false);

                if (mSearchPeriodType == SearchPeriodType.DAYILY) {
                    mDayView.setSelected(true);
                    mCurrentPeriod.setText(mCurrentDateFrom);
                } else if (mSearchPeriodType == SearchPeriodType.WEEKLY) {
                    mWeekView.setSelected(true);
                    mCurrentPeriod.setText(mCurrentDateFrom + " - " + mCurrentDateTo);
                } else if (mSearchPeriodType == SearchPeriodType.MONTHLY) {
                    mMonthView.setSelected(true);
                    mCurrentPeriod.setText(mCurrentDateFrom.substring(0, 7));
                }

                // The restored range is sent again as stored; it was not recalculated from the
                // anchor.
                getTimetable(mCurrentDateFrom, mCurrentDateTo);
            } catch (ParseException e) {
                getTodayTimetable();
            }
        } else {
            Bundle args = getIntent().getExtras();
            // An optional START_DATE extra in yyyy-MM-dd opens a single day; an unparsable value
            // falls back to today.
            if (args != null && args.containsKey("START_DATE")) {
                Log.d("ttt", "timetable: " + args.getString("START_DATE"));
                try {
                    String startDate = args.getString("START_DATE");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = sdf.parse(startDate);
                    mCalendar = Calendar.getInstance();
                    mCalendar.setTime(date);
                    mCurrentPeriod.setText(startDate);
                    getTimetable(startDate, startDate);
                    // The extra is removed once used; from then on mCurrentDateFrom is set, so
                    // later resumes take the first branch anyway.
                    getIntent().removeExtra("START_DATE");
                } catch (ParseException e) {
                    getTodayTimetable();
                }
            } else {
                getTodayTimetable();
            }
        }

    }

    /**
     * Handles timetable replies: ignores stale ids, stops on an httperror status and otherwise
     * rebuilds the list.
     */
    private Backend.Callback timetableCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject jsonObject) {
            mActivityIndicator.setVisibility(View.GONE);

            // Replies for an older request are dropped after the indicator is hidden, so the
            // indicator can vanish while the newest request is still pending.
            if (mTimetableRequestId == requestId) {
                try {
                    // An httperror status shows a message and returns before the list is cleared,
                    // so the previous rows stay visible.
                    if (!jsonObject.isNull("Status")) {
                        if (jsonObject.getString("Status").equals("httperror")) {
                            Utils.report(TeacherTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // uporządkowanie
                courseList.clear();

                // When the reply has no plan_zajec_dydaktyk key the list is still cleared and
                // refreshed, but the no-data label keeps whatever visibility it had.
                if (!jsonObject.isNull("plan_zajec_dydaktyk")) {
                    try {

                        JSONArray coursesJSON = jsonObject.getJSONArray("plan_zajec_dydaktyk");
                        String currentDate = "";

                        // Every course row is built with the stored login and appended in reply
                        // order.
                        for (int i = 0; i < coursesJSON.length(); i++) {
                            JSONObject json = coursesJSON.getJSONObject(i);
                            String login = Preferences.getLogin();
                            TeacherCourse course = new TeacherCourse(json, login);
                            // A header row is added each time the date differs from the previous
                            // row's date; dates A, A, B give header A, two courses, header B, one
                            // course, five rows in all, and a date reappearing later gets another
                            // header.
                            if (!currentDate.equals(course.getmData())) {
                                // dodajemy nagłówek
                                TeacherCourse headerCourse = new TeacherCourse(course.getmData());
                                currentDate = course.getmData();
                                courseList.add(headerCourse);
                            }
                            courseList.add(course);
                        }

                        // An empty array leaves courseList empty, which shows the no-data label.
                        if (courseList.size() == 0) {
                            mNoData.setVisibility(View.VISIBLE);
                        } else {
                            mNoData.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Refreshing the adapter is required after every rebuild because getCount and
                // getItem read courseList directly.
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles a room lookup reply: on success it stores the first returned room locally and opens
     * the room screen.
     */
    private Backend.Callback searchRoomCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject jsonObject) {
            mActivityIndicator.setVisibility(View.GONE);

            if (mSearchRoomRequestId == requestId) {
                try {
                    if (!jsonObject.isNull("Status")) {
                        if (jsonObject.getString("Status").equals("httperror")) {
                            Utils.report(TeacherTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without the sale key or with an empty array nothing opens and no message is
                // shown.
                if (!jsonObject.isNull("sale")) {
                    try {
                        JSONArray jsonRooms = jsonObject.getJSONArray("sale");
                        // Only the first room in the array is used.
                        if (jsonRooms.length() > 0) {
                            JSONObject jsonRoom = jsonRooms.getJSONObject(0);
                            Room room = new Room(jsonRoom);
                            // Saving the room locally lets later taps on any course with this room
                            // id find it through SQLUtils.getRoom and skip the network.
                            Globals.getSQLiteHandler(TeacherTimetableActivity.this, Room.class).save(room);

                            // This path opens RoomDetailsActivity with only the room key and map
                            // flag, not the course details screen used when the room was already
                            // stored.
                            Intent intent = new Intent(TeacherTimetableActivity.this, RoomDetailsActivity.class);
                            intent.putExtra("ROOM_PK_ID", room.getId());
                            intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                            TeacherTimetableActivity.this.startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Records the range before sending, so saved state and onResume always reflect the last
     * requested range even if the reply never arrives.
     */
    private void getTimetable(String dateFrom, String dateTo) {
        mCurrentDateFrom = dateFrom;
        mCurrentDateTo = dateTo;

        JSONObject jsonContainer = new JSONObject();
        try {
            JSONObject jsonUserInfo = new JSONObject();

            // Dates are widened to times, e.g. a day request for D sends od D 00:00:01 and do D
            // 23:59:59; the seconds after midnight are not covered.
            jsonUserInfo.put("od", dateFrom + " 00:00:01");
            jsonUserInfo.put("do", dateTo + " 23:59:59");
            jsonUserInfo.put("id", mTeacherId);

            jsonContainer.put("get_plan_zajec_dydaktyk", jsonUserInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The returned id replaces the previous one, which makes any reply to an earlier request
        // stale for timetableCallback.
        mTimetableRequestId = Globals.getBackend().invokerRequest(jsonContainer, timetableCallback);
        mActivityIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the anchor to now, shows today as the label and requests the one-day range; it does
     * not change the selected buttons.
     */
    private void getTodayTimetable() {
        mCalendar = Calendar.getInstance();
        mCalendar.clear(Calendar.HOUR_OF_DAY);
        mCalendar.clear(Calendar.MINUTE);
        mCalendar.clear(Calendar.SECOND);
        mCalendar.clear(Calendar.MILLISECOND);
        String todayString = requestDateFormat.format(mCalendar.getTime());
        mCurrentPeriod.setText(todayString);
        getTimetable(todayString, todayString);
    }


    /**
     * Adapts courseList to the list, drawing header rows and course rows from one layout with two
     * groups toggled.
     */
    private class ListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListViewAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return courseList.size();
        }

        @Override
        public TeacherCourse getItem(int item) {
            return courseList.get(item);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Disabling header rows keeps them from being selectable or reporting item clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isHeader;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final TeacherCourse course = getItem(position);
            ViewHolder holder;

            // Views are recycled; the holder is built once per inflated view and kept in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.teacher_timetable_list_item, viewGroup, false);
                holder = new ViewHolder();
                holder.headerGroup = (ViewGroup) convertView.findViewById(R.id.headerGroup);
                holder.courseGroup = (ViewGroup) convertView.findViewById(R.id.courseGroup);
                holder.headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);

                holder.courseNameTextView = (TextView) convertView.findViewById(R.id.courseNameTextView);
                holder.textViewForm = (TextView) convertView.findViewById(R.id.textViewForm);
                holder.textViewRoom = (TextView) convertView.findViewById(R.id.textViewRoom);
                holder.textViewRoom.setTypeface(mRobotoFont);
                holder.teacherTextView = (TextView) convertView.findViewById(R.id.teacherTextView);
                holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();
            // Both groups' visibility is set on every bind because a recycled view may last have
            // shown the other row kind.
            if (course.isHeader) {
                holder.headerTextView.setText(course.getmHeader());
                holder.courseGroup.setVisibility(View.GONE);

                // In day mode headers are hidden as well, leaving the header row with neither
                // group shown; week and month modes show the date header.
                if (mSearchPeriodType != SearchPeriodType.DAYILY) {
                    holder.headerGroup.setVisibility(View.VISIBLE);
                } else {
                    holder.headerGroup.setVisibility(View.GONE);
                }
            } else {

                holder.textViewRoom.setText(course.getmSala());
                holder.textViewTime.setText(course.getmOd() + " - " + course.getmDo());
                holder.courseNameTextView.setText(course.getmPrzedmiot());
                holder.textViewForm.setText("[" + course.getmForma() + "]");
                holder.teacherTextView.setText(course.getmGrupa());
                // The listener is replaced on each bind so it refers to this row's course, not to
                // the course the recycled view showed before; it follows the same lookup and fetch
                // steps as the item click.
                holder.textViewRoom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Room room = SQLUtils.getRoom(TeacherTimetableActivity.this, course.getmIdSala());
                        if (room != null) {
                            Intent intent = new Intent(TeacherTimetableActivity.this, TeacherTimetableDetailsActivity.class);
                            intent.putExtra("ROOM_PK_ID", room.getId());
                            intent.putExtra("SUBJECT", course.getmPrzedmiot());
                            intent.putExtra("GROUP", course.getmGrupa());
                            intent.putExtra("DATETIME", course.getmData() + " " + course.getmOd() + " " + course.getmDo());
                            intent.putExtra("SUBJECTFORM", course.getmForma());
                            // Besides room and map flag, the same subject, group, date-time and
                            // form extras are passed as in the item click.
                            intent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
                            TeacherTimetableActivity.this.startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else {
                            if (Preferences.isAutoupdateOn()) {
                                if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(TeacherTimetableActivity.this)) {
                                    if (Preferences.isCacheMode()) {
                                        return;
                                    }
                                    Utils.reportNoInternetConnection(TeacherTimetableActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
                                } else if (!Utils.isOnline(TeacherTimetableActivity.this)) {
                                    if (Preferences.isCacheMode()) {
                                        return;
                                    }
                                    Utils.reportNoInternetConnection(TeacherTimetableActivity.this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                                } else {
                                    if (Preferences.isCacheMode()) {
                                        return;
                                    }
                                    JSONObject jsonCommand = new JSONObject();
                                    try {
                                        JSONObject jsonUserInfo = new JSONObject();
                                        jsonUserInfo.put("idSala", String.valueOf(course.getmIdSala()));
                                        jsonCommand.put("get_sale", jsonUserInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    mSearchRoomRequestId = Globals.getBackend().invokerRequest(jsonCommand, searchRoomCallback);
                                    mActivityIndicator.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Utils.report(TeacherTimetableActivity.this, TeacherTimetableActivity.this.getString(R.string.NO_ROOM_DATA), TeacherTimetableActivity.this.getString(R.string.NO_ROOM_DATA_INFO));
                            }
                        }
                    }
                });

                holder.headerGroup.setVisibility(View.GONE);
                holder.courseGroup.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        private class ViewHolder {
            ViewGroup headerGroup;
            ViewGroup courseGroup;
            TextView headerTextView;
            TextView textViewTime;
            TextView textViewForm;
            TextView courseNameTextView;
            TextView teacherTextView;
            TextView textViewRoom;

        }

    }

    public void registerInDatabase(TeacherCourse invoker, int position) {
    }

}
