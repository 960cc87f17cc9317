/*
 * Shows a student's class timetable for one day, week or month. It lists rows from the local
 * database at once and, when auto-update settings and connectivity allow, asks the backend for
 * fresh data. The day, week, month, previous, next and today controls move a shared Calendar and
 * then call getTimetable, which stores the date range, fills the list and may send a request.
 * Server replies reach the callbacks, which ignore all but the latest request id and rebuild the
 * list. Tapping a class opens its room from the database, or fetches the room from the backend
 * first. The date range and period type are saved and restored, so onResume can reload the same
 * period.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.lib.SearchPeriodType;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class StudentTimetableActivity extends BaseActivity {

	/**
	 * Id of the latest timetable request; timetableCallback ignores replies with any other id, so
	 * an older, slower reply cannot overwrite the list.
	 */
	private int mTimetableRequestId = 0;

	private TextView mCurrentPeriod;

	/**
	 * Formats dates as yyyy-MM-dd, the form used for display, for the database query bounds and
	 * for the request dates.
	 */
	private DateFormat requestDateFormat;
	private Typeface mRobotoFont;

	private ListViewAdapter mListViewAdapter = null;
	/**
	 * Holds date headers and class rows mixed in display order; the adapter reads it directly, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	private List<StudentTimetablItem> mCourseItemsList;

	private ListView mTimetableListView;

	private Button mWeekView, mDayView, mMonthView, mTodayButton;

	private ImageButton mPrevButton, mNextButton;
	
	private Button mExportButton;

	/**
	 * Id of the latest room lookup request; searchRoomCallback acts only on the reply with this
	 * id.
	 */
	private int mSearchRoomRequestId=0;
	/**
	 * Id of the timetable entry whose room is being fetched; it is set just before the room
	 * request and read when the reply opens the details screen.
	 */
	private int mTimeTableId=0;
	
	private TextView mNoData;

	// Aktualny okres dla ktorego podawane sa dane
	private SearchPeriodType mSearchPeriodType = SearchPeriodType.DAYILY;

	/**
	 * Anchor date for navigation: the shown day in day view, the week's first day in week view and
	 * the 1st in month view. It is set in onResume or getTodayTimetable before any button can use
	 * it.
	 */
	private Calendar mCalendar;
	/**
	 * Range last passed to getTimetable; it is saved in onSaveInstanceState and reused by onResume
	 * to reload the same period.
	 */
	private String mCurrentDateFrom;
	private String mCurrentDateTo;

	/**
	 * Nonzero when the screen shows a student taken from the STUDENT_ID extra; such data is not
	 * written to the database and the export button is hidden.
	 */
	private int mStudentIdFromSearch=0;

	/**
	 * One list row: a date header built from a string, or a class row built from a timetable
	 * entry. A header row has no timetable entry.
	 */
	public class StudentTimetablItem {
		public String mHeader;

		public boolean isHeader = false;
		private StudentTimetable mStudentTimetable;

		public StudentTimetablItem(String header) {
			mHeader = header;
			isHeader = true;
		}

		public StudentTimetablItem(StudentTimetable courseRun) {
			mStudentTimetable = courseRun;
		}

		public StudentTimetable getStudentTimetable() {
			return mStudentTimetable;
		}

		public void setStudentTimetable(StudentTimetable courseRun) {
			mStudentTimetable = courseRun;
		}
	}

	/**
	 * Handles timetable replies: it hides the activity indicator for any reply, then rebuilds the
	 * list only for the latest request id.
	 */
	private Backend.Callback timetableCallback = new Backend.Callback() {
		@Override
		public void run(int requestId, JSONObject response) {
			mActivityIndicator.setVisibility(View.GONE);

			// A stale reply still hides the indicator above, even if a newer request is pending.
			if (mTimetableRequestId == requestId) {
				try {
					// On an httperror status the error is reported and the list keeps the rows
					// loaded from the database.
					if (!response.isNull("Status")
							&& response.getString("Status").equals("httperror")) {
						Utils.report(StudentTimetableActivity.this,
								getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Cleared only after the error check, so a failed request does not empty the list
				// built by getTimetable.
				mCourseItemsList.clear();

				if (!response.isNull("plan_zajec")) {
					try {
						JSONArray timetableArray = response
								.getJSONArray("plan_zajec");

						String lastDate = "";

						// Read once before the loop because every entry of this reply is tagged
						// with the same field of study and login.
						int fieldOfStudyId = Preferences.getFieldOfStudyId();
						String login = Preferences.getLogin();
						
						int timetableLength = timetableArray.length();
						for (int i = 0; i < timetableLength; i++) {
							JSONObject timetableEntry = timetableArray
									.getJSONObject(i);

							StudentTimetable courseRun = new StudentTimetable(
									timetableEntry, fieldOfStudyId, login);

							// Only the logged-in student's own timetable is stored, so data viewed
							// for another student never reaches the local database.
							if (mStudentIdFromSearch == 0) {
								// dane pobierane z search nie są zapisywane do bazy
								courseRun.registerInDatabase(StudentTimetableActivity.this);
							}

							StudentTimetablItem courseItem = new StudentTimetablItem(courseRun);

							// A header is added each time an entry's date differs from the
							// previous entry's, giving one header per run of equal dates; for
							// dates A, A, B the list becomes header A, A, A, header B, B.
							if (!lastDate.equals(courseRun.getTimetableDate())) {
								StudentTimetablItem headerItem = new StudentTimetablItem(
										courseRun.getTimetableDate());
								mCourseItemsList.add(headerItem);
								lastDate = courseRun.getTimetableDate();
							}

							mCourseItemsList.add(courseItem);
						}

						// The empty-data label changes only when the reply has a plan_zajec array;
						// when the key is missing the list is emptied and the label is left as it
						// was.
						if (mCourseItemsList.size() == 0) {
							mNoData.setVisibility(View.VISIBLE);
						} else {
							mNoData.setVisibility(View.GONE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				mListViewAdapter.notifyDataSetChanged();
			}
		}
	};
	
	
	/**
	 * Handles the room lookup started from a class row: it saves the first room returned and opens
	 * its details screen.
	 */
	private Backend.Callback searchRoomCallback = new Backend.Callback() {
		@Override
		public void run(int requestId, JSONObject response) {
			mActivityIndicator.setVisibility(View.GONE);
			if (mSearchRoomRequestId == requestId) {
				try {
					if (!response.isNull("Status") && response.getString("Status").equals("httperror")) {
						Utils.report(StudentTimetableActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (!response.isNull("sale")) {
					try {
						JSONArray buildingsArray = response.getJSONArray("sale");
						
						// Only the first room in the array is used; an empty array opens nothing.
						if (buildingsArray.length() > 0) {
							JSONObject buildingEntry = buildingsArray.getJSONObject(0);
	
							Room room = new Room(buildingEntry);
							
							// Saving the room means later taps find it with SQLUtils.getRoom and
							// skip the network request.
							Globals.getSQLiteHandler(StudentTimetableActivity.this, Room.class).save(room);
							
							Intent studentTimetableDetailsIntent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
							// do sali idziemy przez id
							studentTimetableDetailsIntent.putExtra("ROOM_PK_ID", room.getId());
							// flaga która określa czy pokazywac guzik "pokaz mnie na mapie i w grze"
							studentTimetableDetailsIntent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
							// id pozycji timetable
							studentTimetableDetailsIntent.putExtra("STUDENT_TIMETABLE_ITEM_ID", mTimeTableId);
							
							StudentTimetableActivity.this.startActivity(studentTimetableDetailsIntent);
							StudentTimetableActivity.this.overridePendingTransition(0, 0);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
		}
	};


	/**
	 * Builds the views and wires all controls; no data is loaded here, since onResume picks the
	 * period and calls getTimetable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.student_timetable);
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		((TextView) header.findViewById(R.id.pageTitle))
				.setText(getString(R.string.TIMETABLE_TITLE));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRobotoFont = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Bold.ttf");

		requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		mCurrentPeriod = (TextView) findViewById(R.id.currentPeriod);

		mCourseItemsList = new ArrayList<StudentTimetablItem>();

		mTimetableListView = (ListView) findViewById(R.id.timetableListView);
		mListViewAdapter = new ListViewAdapter();
		mTimetableListView.setAdapter(mListViewAdapter);
		// Row tap: opens room details for a class row. If the room is not stored yet, it asks the
		// backend, but only when auto-update is on, the connection rules are met and cache mode is
		// off.
		mTimetableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Log.i("dbg", "onItemClick");
				
				final StudentTimetablItem sti = mCourseItemsList.get(position);
				
				// Headers are already disabled by the adapter's isEnabled; this check also keeps a
				// header from reaching getStudentTimetable, which is null for headers.
				if (!sti.isHeader) {
					final Room room = SQLUtils.getRoom(StudentTimetableActivity.this, sti.getStudentTimetable().getRoomId());
					if (room != null) {		
						Intent studentTimetableDetailsIntent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
						studentTimetableDetailsIntent.putExtra("ROOM_PK_ID", room.getId());
						studentTimetableDetailsIntent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
						studentTimetableDetailsIntent.putExtra("STUDENT_TIMETABLE_ITEM_ID", sti.getStudentTimetable().getId());
						StudentTimetableActivity.this.startActivity(studentTimetableDetailsIntent);
						StudentTimetableActivity.this.overridePendingTransition(0, 0);
					}
					else {
						// pobieramy ze strony informacje o sali
						if (Preferences.isAutoupdateOn()) {
							if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(StudentTimetableActivity.this)) {
								// In cache mode a missing connection is ignored silently instead
								// of showing a warning.
								if (Preferences.isCacheMode()) {
									return;
								}
								else {
									Utils.reportNoInternetConnection(StudentTimetableActivity.this, 
											getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
											getString(R.string.AUTOUPDATE_WIFI_HELP));
								}
							}
							else if (!Utils.isOnline(StudentTimetableActivity.this)) {
								if (Preferences.isCacheMode()) {
									return;
								}
								else {
									Utils.reportNoInternetConnection(StudentTimetableActivity.this, 
											getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
											getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
								}
							}
							else {
								// Even when online, cache mode sends no request, so a tap on a row
								// with an unknown room does nothing.
								if (!Preferences.isCacheMode()) {
									JSONObject jsonRequest = new JSONObject();
		
									try {
										JSONObject jsonGetRoom = new JSONObject();
										jsonGetRoom.put("idSala", String.valueOf(sti.getStudentTimetable().getRoomId()));
										jsonRequest.put("get_sale", jsonGetRoom);
									} catch (JSONException e) {
										e.printStackTrace();
									}
		
									// Stored before sending, because the callback reads it to know
									// which entry the room belongs to.
									mTimeTableId = sti.getStudentTimetable().getId();
									mSearchRoomRequestId = Globals.getBackend().invokerRequest(jsonRequest, searchRoomCallback);
									mActivityIndicator.setVisibility(View.VISIBLE);
								}
							}
						}
						else {
							Utils.report(StudentTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
						}

					}
				}
			}
		});
		
		mDayView = (Button) findViewById(R.id.dayView);
		// Day view keeps the calendar's current date: after week view that is the week's first
		// day, after month view the 1st of the month.
		mDayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mDayView.setSelected(true);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);

				// Clearing the time fields leaves only the date, so the formatted range is not
				// moved by the time of day.
				mCalendar.clear(Calendar.HOUR_OF_DAY);
				mCalendar.clear(Calendar.MINUTE);
				mCalendar.clear(Calendar.SECOND);
				mCalendar.clear(Calendar.MILLISECOND);

				String currentDate = requestDateFormat.format(mCalendar
						.getTime());

				String from = requestDateFormat.format(mCalendar.getTime());
				String to = requestDateFormat.format(mCalendar.getTime());

				mCurrentPeriod.setText(currentDate);

				getTimetable(from, to);
				mSearchPeriodType = SearchPeriodType.DAYILY;
			}
		});

		mWeekView = (Button) findViewById(R.id.weekView);
		// Week view moves the calendar to the first day of the week and requests that day plus six
		// more. For example, a calendar on a Wednesday with weeks starting on Monday moves back
		// two days to Monday, and the range ends on the next Sunday.
		mWeekView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mCalendar.clear(Calendar.HOUR_OF_DAY);
				mCalendar.clear(Calendar.MINUTE);
				mCalendar.clear(Calendar.SECOND);
				mCalendar.clear(Calendar.MILLISECOND);

				// This is read before the buttons' selected states change below, so it still tells
				// whether month view was active; from month view the calendar first goes to the
				// month's first week.
				if (mMonthView.isSelected()) {
					mCalendar.set(Calendar.WEEK_OF_MONTH, 1);
				}

				mCalendar.set(Calendar.DAY_OF_WEEK,
						mCalendar.getFirstDayOfWeek());
				String fromDate = requestDateFormat.format(mCalendar.getTime());

				String from = requestDateFormat.format(mCalendar.getTime());
				// The end date is six days after the start, giving seven days inclusive.
				mCalendar.add(Calendar.DATE, 6);
				fromDate += "  -  "
						+ requestDateFormat.format(mCalendar.getTime());

				String to = requestDateFormat.format(mCalendar.getTime());

				mCurrentPeriod.setText(fromDate);

				// Po skorzystaniu z mCalendar przywracamy ja na poczatek tygodnia
				mCalendar.add(Calendar.DATE, -6);

				getTimetable(from, to);

				// The selection is updated only after the month check above; setting it first
				// would make that check always false.
				mWeekView.setSelected(true);
				mDayView.setSelected(false);
				mMonthView.setSelected(false);

				mSearchPeriodType = SearchPeriodType.WEEKLY;
			}
		});

		mMonthView = (Button) findViewById(R.id.monthView);
		// Month view requests from the 1st to the last day of the calendar's month, and the label
		// shows only the yyyy-MM part.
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

				// Ustawiamy date na poczatek miesiaca potem na koniec
				mCalendar.set(Calendar.DATE, 1);

				String fromDate = requestDateFormat.format(mCalendar.getTime()).substring(0, 7);

				String from = requestDateFormat.format(mCalendar.getTime());
				// Adding one month to the 1st and then going back one day gives the last day, for
				// example 30 in a 30-day month and 28 or 29 in February.
				mCalendar.add(Calendar.MONTH, 1);
				mCalendar.add(Calendar.DATE, -1);

				String to = requestDateFormat.format(mCalendar.getTime());

				mCurrentPeriod.setText(fromDate);

				// Returns the calendar to the 1st of the month it moved past, which is not the
				// month shown, leaving it one month ahead; previous and next step from this
				// position.
				mCalendar.set(Calendar.DATE, 1);
				getTimetable(from, to);
				mSearchPeriodType = SearchPeriodType.MONTHLY;
			}
		});

		// Domyslnie ustawiamy według widoku dziennego
		mDayView.setSelected(true);

		mPrevButton = (ImageButton) findViewById(R.id.prevButton);
		// Moves back one period using whichever view button is selected; the selected state is the
		// only record of the current mode here.
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String from = null;
				String to = null;
				String currentPeriod = null;

				if (mDayView.isSelected()) {
					mCalendar.add(Calendar.DATE, -1);

					requestDateFormat.format(mCalendar.getTime());

					from = requestDateFormat.format(mCalendar.getTime());
					to = requestDateFormat.format(mCalendar.getTime());

					currentPeriod = requestDateFormat.format(mCalendar
							.getTime());

					mCurrentPeriod.setText(currentPeriod);

					getTimetable(from, to);
				} else if (mWeekView.isSelected()) {
					// The calendar holds the week's start, so going back seven days gives the
					// previous week's start; the +6 and -6 steps below cancel out and leave it on
					// that start.
					mCalendar.add(Calendar.DATE, -7);

					String fromDate = requestDateFormat.format(mCalendar
							.getTime());

					from = requestDateFormat.format(mCalendar.getTime());
					mCalendar.add(Calendar.DATE, 6);

					to = requestDateFormat.format(mCalendar.getTime());
					fromDate += "  -  "
							+ requestDateFormat.format(mCalendar.getTime());

					// Aby po tej data była spojna to
					// odejmujemy -6
					mCalendar.add(Calendar.DATE, -6);

					mCurrentPeriod.setText(fromDate);

					getTimetable(from, to);
				} else if (mMonthView.isSelected()) {
					// Steps back one month from where the month branch leaves the calendar; the
					// range is then built the same way as in month view and the calendar is set
					// back to the 1st.
					mCalendar.add(Calendar.MONTH, -1);

					currentPeriod = requestDateFormat
							.format(mCalendar.getTime()).substring(0, 7);

					from = requestDateFormat.format(mCalendar.getTime());
					mCalendar.add(Calendar.MONTH, 1);
					mCalendar.add(Calendar.DATE, -1);

					to = requestDateFormat.format(mCalendar.getTime());

					mCurrentPeriod.setText(currentPeriod);

					mCalendar.set(Calendar.DATE, 1);
					getTimetable(from, to);
				}
			}
		});

		mNextButton = (ImageButton) findViewById(R.id.nextButton);
		// Moves forward one period; it mirrors the previous button with positive steps.
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String from = null;
				String to = null;
				String currentPeriod = null;

				if (mDayView.isSelected()) {
					mCalendar.add(Calendar.DATE, 1);

					requestDateFormat.format(mCalendar.getTime());

					from = requestDateFormat.format(mCalendar.getTime());
					to = requestDateFormat.format(mCalendar.getTime());

					currentPeriod = requestDateFormat.format(mCalendar
							.getTime());

					mCurrentPeriod.setText(currentPeriod);

					getTimetable(from, to);
				} else if (mWeekView.isSelected()) {
					// Seven days forward from the week start gives the next week's start; the
					// calendar ends on that start after the +6 and -6 steps.
					mCalendar.add(Calendar.DATE, 7);

					String fromDate = requestDateFormat.format(mCalendar
							.getTime());

					from = requestDateFormat.format(mCalendar.getTime());
					mCalendar.add(Calendar.DATE, 6);

					to = requestDateFormat.format(mCalendar.getTime());

					fromDate += "  -  "
							+ requestDateFormat.format(mCalendar.getTime());

					// Aby po tej data była spojna to
					// odejmujemy -6
					mCalendar.add(Calendar.DATE, -6);

					mCurrentPeriod.setText(fromDate);

					getTimetable(from, to);
				} else if (mMonthView.isSelected()) {
					// Steps one month forward from where the month branch leaves the calendar,
					// then builds that month's 1st-to-last range the same way as month view.
					mCalendar.add(Calendar.MONTH, 1);

					currentPeriod = requestDateFormat
							.format(mCalendar.getTime()).substring(0, 7);

					from = requestDateFormat.format(mCalendar.getTime());
					mCalendar.add(Calendar.MONTH, 1);
					mCalendar.add(Calendar.DATE, -1);

					to = requestDateFormat.format(mCalendar.getTime());

					mCurrentPeriod.setText(currentPeriod);

					mCalendar.set(Calendar.DATE, 1);
					getTimetable(from, to);
				}
			}
		});

		mExportButton = (Button) findViewById(R.id.exportButton);
		mExportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent exportIntent = new Intent(StudentTimetableActivity.this, ExportToCalendarActivity.class);
				startActivity(exportIntent);
				overridePendingTransition(0, 0);
			}
		});
		
		mNoData = (TextView) findViewById(R.id.textViewNoData);

		mTodayButton = (Button) findViewById(R.id.todayButton);
		// Today always switches to day view before loading the current date.
		mTodayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mDayView.setSelected(true);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);

				getTodayTimetable();
			}
		});

		Bundle bundle = getIntent().getExtras();

		// A STUDENT_ID extra switches the screen to showing a searched student; export is hidden
		// because it applies only to the user's own timetable.
		if (bundle != null && bundle.containsKey("STUDENT_ID")) {
			mStudentIdFromSearch = bundle.getInt("STUDENT_ID");
			
			// ukrywamy czesc funckji widoku studenta
			mExportButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// przywracamy ostatnio wyswietlany okres
		if (mCurrentDateFrom != null && mCurrentDateTo != null) {
			try {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(mCurrentDateFrom);

				// A new Calendar is set from the stored start date, so navigation resumes from the
				// period's start, which matches the anchor each mode expects.
				mCalendar = Calendar.getInstance();
				mCalendar.setTime(date);

				mDayView.setSelected(false);
				mWeekView.setSelected(false);
				mMonthView.setSelected(false);

				// The selected button must be restored because the previous and next buttons
				// decide their step from it.
				if (mSearchPeriodType == SearchPeriodType.DAYILY) {
					mDayView.setSelected(true);
					mCurrentPeriod.setText(mCurrentDateFrom);
				} else if (mSearchPeriodType == SearchPeriodType.WEEKLY) {
					mWeekView.setSelected(true);
					mCurrentPeriod.setText(mCurrentDateFrom + " - " + mCurrentDateTo);
				} else if (mSearchPeriodType == SearchPeriodType.MONTHLY) {
					mMonthView.setSelected(true);
					// The stored start is in yyyy-MM-dd form, so its first seven characters are
					// the year and month.
					mCurrentPeriod.setText(mCurrentDateFrom.substring(0, 7));					
				}
				
				getTimetable(mCurrentDateFrom, mCurrentDateTo);
			}

			catch (ParseException ex) {
				getTodayTimetable();
			}

		} else {
			// w innym przypadku sprawdzamy czy podano date poczatkowa
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.containsKey("START_DATE")) {
				Log.d("ttt", "timetable: " + bundle.getString("START_DATE"));

				try {
					String dateString = bundle.getString("START_DATE");
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date date = dateFormat.parse(dateString);

					mCalendar = Calendar.getInstance();
					
					mCalendar.setTime(date);
					mCurrentPeriod.setText(dateString);

					// A START_DATE is shown as a single day; the day button keeps its default
					// selection from onCreate.
					getTimetable(dateString, dateString);
					
					// Removing the extra makes it apply once; later resumes use the stored range
					// set by getTimetable.
					getIntent().removeExtra("START_DATE");
				} catch (ParseException ex) {
					getTodayTimetable();
				}
			} else {
				// jesli nie ma mozliwości dostania daty z zewnatrz zwracamy dzisiajszy plan zajec
				getTodayTimetable();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// zapisujemy aktualny typ prezentowanych danych (dzienny, tygodniowy, miesiorczny)
		outState.putInt("SEARCH_PERIOD_TYPE", mSearchPeriodType.ordinal());
		
		// wraz z dacie poczatkowa i koncowa okresu
		outState.putString("CURRENT_DATE_FROM", mCurrentDateFrom);
		outState.putString("CURRENT_DATE_TO", mCurrentDateTo);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

	    // Only fields are restored here; onResume, which runs after this, uses them to rebuild the
	    // selection, label and list.
	    mSearchPeriodType = SearchPeriodType.values()[savedInstanceState.getInt("SEARCH_PERIOD_TYPE")];
	    mCurrentDateFrom = savedInstanceState.getString("CURRENT_DATE_FROM");
	    mCurrentDateTo = savedInstanceState.getString("CURRENT_DATE_TO");
	}

	/**
	 * Loads a date range: it records the range, shows the matching local rows straight away, then
	 * may send a backend request whose reply replaces the list through timetableCallback.
	 */
	private void getTimetable(String from, String to) {
		mCurrentDateFrom = from;
		mCurrentDateTo = to;

		Log.d("dbg", "od:" + from + " do:" + to);

		mCourseItemsList.clear();

		// The rows are filtered by the stored field of study and sorted by date and start hour, so
		// equal dates are next to each other and each date gets one header. The bounds are
		// yyyy-MM-dd text, a format whose text order follows date order.
		List<StudentTimetable> studentTimetableList = Globals.getSQLiteHandler(this, StudentTimetable.class).load("TimetableDate >= ? AND TimetableDate <= ?  AND FieldOfStudyId = ? ",
				new String[] { from, to, String.valueOf(Preferences.getFieldOfStudyId()) }, null, null, "TimetableDate ASC, HourFrom ASC");
		
		Log.d("dbg", "ilosci danych z bazy " + studentTimetableList.size());
		
		if (studentTimetableList.size() > 0) {
			// When viewing a searched student the local rows are not listed, so the list stays
			// empty until the server reply arrives.
			if (mStudentIdFromSearch == 0) {
				String lastDate = "";

				for (int i = 0; i < studentTimetableList.size(); i++) {
					StudentTimetable courseRun = studentTimetableList.get(i);
					StudentTimetablItem courseItem = new StudentTimetablItem(
							courseRun);

					if (!lastDate.equals(courseRun.getTimetableDate())) {
						StudentTimetablItem headerItem = new StudentTimetablItem(
								courseRun.getTimetableDate());
						mCourseItemsList.add(headerItem);
						lastDate = courseRun.getTimetableDate();
					}

					mCourseItemsList.add(courseItem);
				}

				mNoData.setVisibility(View.GONE);
			}
		} else {
			// jesli mamy autoupdate ustawiony lub dane byly aktualizowane to nie wyswietlamy komunikatu
			if (!Preferences.getUpdateTimetableStatus() && !Preferences.isAutoupdateOn()) {
				Utils.report(this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
			}
		}

		mListViewAdapter.notifyDataSetChanged();

		// Network refresh follows the same rules as room lookups: WiFi-only settings and offline
		// state give a warning outside cache mode, and cache mode never sends a request.
		if (Preferences.isAutoupdateOn()) {
			// aktualizacja tylko przez WiFi, a WiFi jest wylaczone
			if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) { 
				if (Preferences.isCacheMode()) {
					return;
				}
				else {
					Utils.reportNoInternetConnection(this, 
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_HELP));
				}
			}
			// brak polaczenia z siecia
			else if (!Utils.isOnline(this)) { 
				if (Preferences.isCacheMode()) {
					return;
				}
				else {
					Utils.reportNoInternetConnection(this, 
							getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
							getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
				}
			}
			else {
				if (!Preferences.isCacheMode()) {
					JSONObject requestObject = new JSONObject();

					try {
						JSONObject timetableObject = new JSONObject();
						// The id is sent only for a searched student; without it the request
						// carries no student id.
						if (mStudentIdFromSearch > 0) {
							timetableObject.put("id", mStudentIdFromSearch);
						}
						// The times stretch the day-only bounds to cover the whole of each end
						// day.
						timetableObject.put("od", from + " 00:00:01");
						timetableObject.put("do", to + " 23:59:59"); // do konca dnia
						timetableObject.put("lang", Preferences.getLanguage()); // ustawiony język
						requestObject.put("get_plan_zajec", timetableObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Keeping the returned id lets the callback drop replies to earlier requests,
					// for example after fast taps on next.
					mTimetableRequestId = Globals.getBackend().invokerRequest(requestObject, timetableCallback);
					mActivityIndicator.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Resets the calendar to now with the time fields cleared and loads that single day; it does
	 * not change which view button is selected.
	 */
	private void getTodayTimetable() {
		mCalendar = Calendar.getInstance();
		mCalendar.clear(Calendar.HOUR_OF_DAY);
		mCalendar.clear(Calendar.MINUTE);
		mCalendar.clear(Calendar.SECOND);
		mCalendar.clear(Calendar.MILLISECOND);

		String currentDate = requestDateFormat.format(mCalendar.getTime());

		mCurrentPeriod.setText(currentDate);

		getTimetable(currentDate, currentDate);
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		ViewGroup headerGroup;
		TextView headerTextView;
		ViewGroup courseGroup;
		
		TextView courseNameTextView;
		TextView textViewForm;
		TextView textViewRoom;
		TextView teacherTextView;

		TextView textViewTime;
	}

	/**
	 * Adapter over mCourseItemsList; one layout holds both a header group and a class group, and
	 * getView shows one of them.
	 */
	private class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mCourseItemsList.size();
		}

		@Override
		public StudentTimetablItem getItem(int position) {
			return mCourseItemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id because list items have no stable id of their own.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be selected or clicked; only class rows can.
			return !getItem(position).isHeader;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final StudentTimetablItem course = getItem(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// The font and view lookups run only when a new row is inflated; recycled rows
				// reuse the holder stored in the tag.
				convertView = mInflater.inflate(R.layout.student_timetable_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.headerGroup = (ViewGroup) convertView.findViewById(R.id.headerGroup);
				viewHolder.courseGroup = (ViewGroup) convertView.findViewById(R.id.courseGroup);
				viewHolder.headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);
				viewHolder.courseNameTextView = (TextView) convertView.findViewById(R.id.courseNameTextView);
				viewHolder.textViewForm = (TextView) convertView.findViewById(R.id.textViewForm);

				viewHolder.textViewRoom = (TextView) convertView.findViewById(R.id.textViewRoom);
				viewHolder.textViewRoom.setTypeface(mRobotoFont);
				viewHolder.teacherTextView = (TextView) convertView.findViewById(R.id.teacherTextView);
				viewHolder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				
				convertView.setTag(viewHolder);
			}

			viewHolder = (ViewHolder) convertView.getTag();
			if (course.isHeader) {
				viewHolder.headerTextView.setText(course.mHeader);
				viewHolder.courseGroup.setVisibility(View.GONE);
				
				// w widoku dziennym nie wyświetlamy nagłówka grupy
				if (mSearchPeriodType != SearchPeriodType.DAYILY) {
					viewHolder.headerGroup.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.headerGroup.setVisibility(View.GONE);
				}
			} else {
				// Pokaz wypelnionej komorki
				viewHolder.textViewRoom.setText(course.getStudentTimetable().getRoomName());
				viewHolder.textViewTime.setText(course.getStudentTimetable().getHourFrom() + " - " + course.getStudentTimetable().getHourTo());
				viewHolder.courseNameTextView.setText(course.getStudentTimetable().getSubject());
				viewHolder.textViewForm.setText("[" + course.getStudentTimetable().getForm() + "]");
				viewHolder.teacherTextView.setText(course.getStudentTimetable().getTeacher());

				// The listener is set again on every bind because recycled views must point to the
				// current row's entry, which the listener captures as course.
				viewHolder.textViewRoom.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Same flow as the row tap in onCreate: open the stored room, or fetch it
						// under the same auto-update, WiFi and cache-mode rules.
						final Room room = SQLUtils.getRoom(StudentTimetableActivity.this, course.getStudentTimetable().getRoomId());
						if (room != null) {
							Intent studentTimetableDetailsIntent = new Intent(StudentTimetableActivity.this, StudentTimetableDetailsActivity.class);
							// do sali idziemy przez id
							studentTimetableDetailsIntent.putExtra("ROOM_PK_ID", room.getId());
							// flaga która określa czy pokazywac guzik "pokaz mnie na mapie i w grze"
							studentTimetableDetailsIntent.putExtra("SHOW_GO_TO_MAP_BUTTON", Constants.EnableMapsAndGames);
							// id pozycji timetable
							studentTimetableDetailsIntent.putExtra("STUDENT_TIMETABLE_ITEM_ID", course.getStudentTimetable().getId());
							
							StudentTimetableActivity.this.startActivity(studentTimetableDetailsIntent);
							StudentTimetableActivity.this.overridePendingTransition(0, 0);
						}
						else {
							// pobieramy ze strony informacje o sali
							if (Preferences.isAutoupdateOn()) {
								if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(StudentTimetableActivity.this)) {
									if (Preferences.isCacheMode()) {
										return;
									}
									else {
										Utils.reportNoInternetConnection(StudentTimetableActivity.this, 
												getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
												getString(R.string.AUTOUPDATE_WIFI_HELP));
									}
								}
								else if (!Utils.isOnline(StudentTimetableActivity.this)) {
									if (Preferences.isCacheMode()) {
										return;
									}
									else {
										Utils.reportNoInternetConnection(StudentTimetableActivity.this, 
												getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), 
												getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
									}
								}
								else {
									if (!Preferences.isCacheMode()) {
										JSONObject jsonRequest = new JSONObject();
			
										try {
											JSONObject jsonGetRoom = new JSONObject();
											jsonGetRoom.put("idSala", String.valueOf(course.getStudentTimetable().getRoomId()));
											jsonRequest.put("get_sale", jsonGetRoom);
										} catch (JSONException e) {
											e.printStackTrace();
										}
			
										// Set before sending, because searchRoomCallback reads it
										// to link the returned room with this entry.
										mTimeTableId = course.getStudentTimetable().getId();
										mSearchRoomRequestId = Globals.getBackend().invokerRequest(jsonRequest, searchRoomCallback);
										mActivityIndicator.setVisibility(View.VISIBLE);
									}
								}
							}
							else {
								Utils.report(StudentTimetableActivity.this, getString(R.string.NO_ROOM_DATA), getString(R.string.NO_ROOM_DATA_INFO));
							}
						}
					}
				});
				
				// Both groups are set on every bind, since a recycled view may last have shown a
				// header.
				viewHolder.headerGroup.setVisibility(View.GONE);
				viewHolder.courseGroup.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}
}
