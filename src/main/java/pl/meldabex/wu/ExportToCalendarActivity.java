/*
 * Exports the student's timetable lessons for the stored field of study into a device calendar
 * chosen from a spinner. onResume reloads the lessons from the local database, sorted by date and
 * start hour, and enables the export button only when there are both lessons and calendars.
 * Pressing the button starts a background thread that turns each lesson into a CalendarEntry,
 * updates the linked event or creates a new one, stores the event id back on the lesson, and
 * reports progress. mExporting marks a running export, so onResume keeps the button disabled until
 * the thread turns it back on.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.entities.Calendar;
import pl.meldabex.wu.entities.CalendarEntry;
import pl.meldabex.wu.singletons.CalendarUtils;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;

public class ExportToCalendarActivity extends BaseActivity {
	private TextView mStudentLessonsNumber;
	private Spinner mCalendarSpinner;
	private CalendarAdapter mCalendarAdapter = null;
	private Button mButtonExport;
	/**
	 * True from the button press until the export thread finishes its last lesson.
	 */
	private boolean mExporting = false;
	private ProgressBar mExportProgress;
	private TextView mExportInfo;
	
	private List<Calendar> mCalendars;
	/**
	 * Set by the spinner listener; every exported entry goes to this calendar's id.
	 */
	private Calendar mCurrentCalendar = null;
	private List<StudentTimetable> mStudentCoursesList = null;
	/**
	 * Parses a lesson's yyyy-MM-dd date and HH:mm hour, joined by a space, in the device's default
	 * time zone.
	 */
	private DateFormat mDateFormat;
	private CheckBox mCheckboxAddAlert;
	/**
	 * Mirrors the checkbox; when true, each exported entry is flagged as having an alarm.
	 */
	private boolean mAddAlert = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.export);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.header);
		TextView pageTitle = (TextView) viewGroup.findViewById(R.id.pageTitle);
		pageTitle.setText(getString(R.string.EXPORT_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		CalendarUtils.init(this);
		// Read once at creation, so the spinner offers only the calendars present at that moment.
		mCalendars = CalendarUtils.getInstance().getListOfCalendars();
		
		mDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		mCalendarSpinner = (Spinner) findViewById(R.id.spinnerCalendars);
		
		mCalendarAdapter = new CalendarAdapter();
		
		mCalendarSpinner.setAdapter(mCalendarAdapter);
		mCalendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into mCalendars because the adapter serves that same
				// list in order.
				mCurrentCalendar = mCalendars.get(position);
				
				Log.d("dbg", "calendar id  "+mCurrentCalendar.getName()+"/"+mCurrentCalendar.getOwner());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
            
        });
		
		mStudentLessonsNumber = (TextView) findViewById(R.id.studentLessonsNumber);
		
		mCheckboxAddAlert = (CheckBox) findViewById(R.id.checkboxAddAlert); 
		mCheckboxAddAlert.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked) {
            		mAddAlert = true;
            	} else {
            		mAddAlert = false;
            	}
            }
        });
		
		mButtonExport = (Button) findViewById(R.id.doExportButton);
		mButtonExport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mExportProgress.setProgress(0);
				// The maximum is the lesson count, so with 12 lessons the progress after the last
				// successful export is 12 of 12.
				mExportProgress.setMax(mStudentCoursesList.size());
				mExportInfo.setVisibility(View.VISIBLE);
				mExportProgress.setVisibility(View.VISIBLE);
				mButtonExport.setEnabled(false);
				mExporting = true;
				makeExport();
			}
		});
		
		mExportInfo = (TextView) findViewById(R.id.exportInfo);
		mExportProgress = (ProgressBar) findViewById(R.id.exportProgress);
	}
	
	private void makeExport(){
		// Runs the export off the UI thread, because each lesson makes calendar and database
		// calls.
		Thread export = new Thread() {
			@Override
			public void run() {
				savetoCalednar();
			}
		};
		export.start();	
	}
	
	private void savetoCalednar(){
		for(int i=0; i < mStudentCoursesList.size(); i++){
			final StudentTimetable stRecord = mStudentCoursesList.get(i);
			final CalendarEntry entry = new CalendarEntry();
			
			entry.setCalendarId(mCurrentCalendar.getId());
			entry.setTitle(stRecord.getSubject()+" ["+stRecord.getForm()+"]");
			entry.setEventLocation(stRecord.getRoomName());
			entry.setDescription(stRecord.getTeacher());
			
			if (mAddAlert) {
				entry.setHasAlarm(1);
        	}
		    
			Date startDate = null;
			Date endDate = null;

		    try{
		    	// If the date or either hour fails to parse, the matching Date stays null and the
		    	// lesson is skipped with a log line.
		    	startDate =  mDateFormat.parse(stRecord.getTimetableDate()+" "+stRecord.getHourFrom());
		    	endDate =  mDateFormat.parse(stRecord.getTimetableDate()+" "+stRecord.getHourTo());
		    } catch (ParseException pe){
		        pe.printStackTrace();
		    }
		    
			if((startDate != null) && (endDate != null)){
				entry.setDtstart(startDate.getTime());
				entry.setDtend(endDate.getTime());
				
				int calendarEventId = 0;
				
				// A positive stored event id means the lesson was exported before, so that event
				// is rewritten instead of a second one being created.
				if(stRecord.getCalendarEventId() > 0){
					//update calendar event
					CalendarUtils.getInstance().updateCalendarEntry(stRecord.getCalendarEventId(), entry);
					calendarEventId = stRecord.getCalendarEventId();
				} else {
					//add new calendar event
					Uri eventUri = CalendarUtils.getInstance().makeNewCalendarEntry(entry);
					// The new event's id is taken from the last path segment of the URI returned
					// for it.
					calendarEventId = Integer.parseInt(eventUri.getLastPathSegment());
				}
				
				// Only a positive id is saved back to the lesson, which makes the next export
				// update this event.
				if(calendarEventId > 0) {
					stRecord.setCalendarEventId(calendarEventId);
					//zapisujemy zajecia do bazy
					Globals.getSQLiteHandler(ExportToCalendarActivity.this, StudentTimetable.class).save(stRecord);
					
					// Progress advances only on success, so if lesson 3 of 5 fails, the bar stays
					// at 2 until lesson 4 sets it to 4.
					mExportProgress.setProgress(i+1);
					final String updateText = stRecord.getSubject()+", ["+stRecord.getForm()+"], "+stRecord.getTimetableDate()+" "+stRecord.getHourFrom()+"-"+stRecord.getHourTo();
					
					// The info text is set on the UI thread because this loop runs on the export
					// thread.
					runOnUiThread(new Runnable() {
                        public void run() {
                        	mExportInfo.setText(updateText);
                        }
                    });
				} else {
					Log.d("dbg", "export error");
				}
				
				
			} else {
				Log.d("dbg", "date parse error");
			}
		}
		
		// Once every lesson has been handled, the button is turned back on and the running flag is
		// cleared on the UI thread.
		runOnUiThread(new Runnable() {
            public void run() {
            	mButtonExport.setEnabled(true);
            	mExporting = false;
            }
        });
	}

	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so lessons and event ids stored since the last visit are picked
		// up.
		mStudentCoursesList = new ArrayList<StudentTimetable>();
		
		// Loads only lessons for the field id in Preferences, ordered by date and then start hour,
		// which is the order they are exported in.
		List<StudentTimetable> result = Globals.getSQLiteHandler(ExportToCalendarActivity.this, StudentTimetable.class).load(
				"FieldOfStudyId = ? ",
                new String[]{String.valueOf(Preferences.getFieldOfStudyId())},
                null, null, "TimetableDate ASC, HourFrom ASC");
		
		for(int i = 0; i < result.size(); i++){
			mStudentCoursesList.add(result.get(i));
		}
		
		// The $NUMBER$ placeholder in the string resource is replaced with the lesson count.
		String lessonsText = getString(R.string.EXPORT_LESSONS_NUMBER).replace("$NUMBER$", String.valueOf(mStudentCoursesList.size()));
		mStudentLessonsNumber.setText(lessonsText);
		
		if(mStudentCoursesList.size() == 0 || mCalendars.size() == 0){
			// With no lessons, or no calendar to write to, there is nothing to export.
			mButtonExport.setEnabled(false);
		} else {
			// An export still running keeps the button off until it ends.
			mButtonExport.setEnabled(!mExporting);
		}
		
		// Progress views stay hidden until the next button press shows them.
		mExportInfo.setVisibility(View.GONE);
		mExportProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Feeds mCalendars to the spinner, labelling each calendar as name/owner, with the position
	 * used as the item id.
	 */
	private class CalendarAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		private TextView text;

		public CalendarAdapter() {
			super();
			mInflator =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its label is rewritten.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.spinner_item, null);
			}
			Calendar calendar = getItem(position);
			
			text = (TextView) convertView.findViewById(R.id.spinnerText);
			text.setText(calendar.getName()+"/"+calendar.getOwner());
						
			return convertView;
		}

		@Override
		public Calendar getItem(int position) {
			return mCalendars.get(position);
		}
		
		@Override
		public int getCount() {
			return mCalendars.size();
		}

		@Override
        public View getDropDownView ( int position, View convertView, ViewGroup parent ) {
            if ( convertView == null ) {
		        // The drop-down rows use the platform's spinner layout, with padding added once
		        // when a row is first inflated.
		        convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		        convertView.setPadding(10,10,10,10);
            }
		    Calendar c = getItem(position);
		    
		    text = (TextView) convertView.findViewById(android.R.id.text1);
		    text.setText(c.getName()+"/"+c.getOwner());
			
		    return convertView;
        }

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
