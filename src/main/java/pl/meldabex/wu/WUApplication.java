/*
 * Sets up cookie syncing, preferences and the database when the process starts, then fetches
 * student or teacher timetables for a range of days and re-logs the user in. Each fetch goes to
 * the backend when credentials are remembered, Wi-Fi is connected and the cache is not forced;
 * otherwise it reads cached rows from SQLite. Server replies are written to the cache and handed
 * to listeners held by weak references. The student and teacher fetches store their request id in
 * one shared field, so only the reply to the latest timetable request, of either kind, is
 * delivered. Cache reads reach only the ListRemoteViewsFactory listener, while server replies and
 * re-login results also reach the WidgetServiceStatic listener.
 */
package pl.meldabex.wu;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.entities.ListRemoteViewsFactory;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.data.entities.TeacherCourse;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.SubjectSelectedPreferences;
import pl.meldabex.wu.widget.WidgetServiceStatic;

public class WUApplication extends Application
{

	/**
	 * Weak references keep the application from holding a listener alive; once one is collected,
	 * results meant for it are silently dropped.
	 */
	private WeakReference<ListRemoteViewsFactory> mListener;
	/**
	 * Id of the latest login or field-of-study request; replies carrying any other id are ignored.
	 */
	private int mTryToLoginRequestId = 0;
	/**
	 * Shared by the student and teacher fetches, so starting either kind of request makes a
	 * pending reply of the other kind stale.
	 */
	private int mTimetableRequestId = 0;
	WeakReference<WidgetServiceStatic> mListenerStatic;

	@Override
	public void onCreate()
	{
		super.onCreate();

		CookieSyncManager.createInstance(this);
		Preferences.initialize(getApplicationContext());
		SubjectSelectedPreferences.initialize(getApplicationContext());

		// The returned database is discarded; only the side effects of this call at start-up
		// matter here.
		Globals.getSQLDatabase(getApplicationContext());
	}


	public void getEvents() //od dzisiaj
	{
		getEvents(0, false);
	}

	/**
	 * The range runs from today to today plus daysOffset; with an offset of 2 it covers day D to
	 * D+2, and an offset of zero or below gives today only.
	 */
	public void getEvents(int daysOffset, boolean onlyFromCache) //od dzisiaj do daysOffset+
	{
		JSONObject objectRequest = new JSONObject();

		try
		{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			String dateFrom = format.format(calendar.getTime());
			if (daysOffset>0)
				calendar.add(Calendar.DAY_OF_MONTH, daysOffset);
			String dateTo = format.format(calendar.getTime());

			// The server branch only sends the request and returns; events arrive later through
			// timetableCallbackStudent, not from this method.
			if (IsUserLogged() && isWiFiEnabled() && !onlyFromCache)
			{
				// load data from server
				final String od = String.format("%s 00:00:01", dateFrom);
				final String doo = String.format("%s 23:59:59", dateTo);

				JSONObject data = new JSONObject();
				data.put("od", od);
				data.put("do", doo);
				data.put("lang", Preferences.getLanguage());

				objectRequest.put("get_plan_zajec", data);
				Log.d("wu", "tryto invoke json:");
				mTimetableRequestId = Globals.getBackend().invokerRequest(objectRequest, timetableCallbackStudent);
			}
			else
			{
				// The yyyy-MM-dd format sorts as text in date order, so the string comparisons in
				// the query select the range correctly; filtering by login hides cached rows saved
				// for other users.
				List<StudentTimetable> events=new ArrayList<StudentTimetable>();

				List<StudentTimetable> studentRecords =
						Globals.getSQLiteHandler(this, StudentTimetable.class).load(
								"TimetableDate >= ? AND TimetableDate <= ?  AND Login = ? ",
								new String[]{dateFrom, dateTo, Preferences.getLogin()},
								null,
								null,
								"TimetableDate ASC, HourFrom ASC");

				for (int i=0; i<studentRecords.size(); ++i)
					events.add(studentRecords.get(i));

				if (mListener != null)
				{
					ListRemoteViewsFactory timeTableActivity = mListener.get();
					if (timeTableActivity != null)
						timeTableActivity.OnStudentTimeTableReaded(events);
				}
			}


		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public boolean IsUserStudent()
	{
		if (Preferences.getUserType().equals("stud"))
			return true;
		return false;
	}

	public boolean IsUserLogged()
	{
		// Counts as logged in from stored preferences alone, with remember-me on and a non-empty
		// stored password; the server is not asked.
		if (Preferences.getRememberMeStatus() && Preferences.getPassword().length()>0)
			return true;
		return false;
	}

 	public void getTeacherEvents(int daysOffset, boolean onlyFromCache)
	{
 		getTimetable(daysOffset, onlyFromCache);
 	}

	private Backend.Callback timetableCallbackStudent = new Backend.Callback()
	{
		@Override
		public void run(final int requestId, JSONObject result)
		{
			// Any reply whose id is not the latest timetable request id is dropped without
			// touching the cache or listeners.
			if (mTimetableRequestId != requestId)
				return;

			List<StudentTimetable> events = new ArrayList<StudentTimetable>();

			// When the key is missing or null, no listener is called at all, rather than being
			// given an empty list.
			if (!result.isNull("plan_zajec"))
			{
				try
				{
					JSONArray jsonArray = result.getJSONArray("plan_zajec");
					int curFocId=Preferences.getFieldOfStudyId();
					// Each row is tagged with the current field of study and login and written to
					// the cache before any listener is notified.
					String login=Preferences.getLogin(); 				//zapisujemy do bazy danych cache aby uzyc tego w przypadku braku dostepu do internetu
					for (int i = 0; i < jsonArray.length(); ++i)
					{
						JSONObject j = jsonArray.getJSONObject(i);
						StudentTimetable ev = new StudentTimetable(j, curFocId, login);
					  	ev.registerInDatabase(getApplicationContext());
						events.add(ev);
					}

				  	if (mListener != null)
					{
						ListRemoteViewsFactory timeTableActivity = mListener.get();
						if (timeTableActivity != null)
							timeTableActivity.OnStudentTimeTableReaded(events);
					}
					if (mListenerStatic != null)
					{
						WidgetServiceStatic timeTableActivity = mListenerStatic.get();
						if (timeTableActivity != null)
							timeTableActivity.OnStudentTimeTableReaded(events);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	private Backend.Callback timetableCallback = new Backend.Callback()
	{
		@Override
		public void run(final int requestId, JSONObject result)
		{

			List<TeacherCourse> events = new ArrayList<TeacherCourse>();

			if (mTimetableRequestId != requestId)
				return;

			Log.d("widget", "timetableCallbackDyd");


			events.clear();

			// As in the student callback, a missing or null key leaves the listeners unnotified.
			if (!result.isNull("plan_zajec_dydaktyk"))
			{
				try
				{
					JSONArray jsonArray = result.getJSONArray("plan_zajec_dydaktyk");
					for (int i = 0; i < jsonArray.length(); ++i)
					{
						JSONObject j = jsonArray.getJSONObject(i);
						String login=Preferences.getLogin();  			//zapisujemy do bazy danych cache aby uzyc tego w przypadku braku dostepu do internetu
						TeacherCourse ev = new TeacherCourse(j, login);
						events.add(ev);
						ev.registerInDatabase(getApplicationContext());
					}


					if (mListener != null)
					{
						ListRemoteViewsFactory timeTableActivity = mListener.get();
						if (timeTableActivity != null)
							timeTableActivity.OnTeacherTimeTableReaded(events);
					}
					if (mListenerStatic != null)
					{
						WidgetServiceStatic timeTableActivity = mListenerStatic.get();
						if (timeTableActivity != null)
							timeTableActivity.OnTeacherTimeTableReaded(events);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Same flow as the student fetch, but it targets the teacher request, table and callback; its
	 * request carries no language field.
	 */
	private void getTimetable(int daysOffset, boolean forceCache)
	{

		Log.d("widget", "getTimetableDyda");


		JSONObject objectRequest = new JSONObject();

		try
		{
			Calendar today = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			String dateFrom = format.format(today.getTime());
 			if (daysOffset>0)
				today.add(Calendar.DAY_OF_MONTH, daysOffset);
			String dateTo=format.format(today.getTime());

			if (IsUserLogged() && isWiFiEnabled() && !forceCache)
			{
				// load data from server
				final String od = String.format("%s 00:00:01", dateFrom);
				final String doo = String.format("%s 23:59:59",dateTo);

				JSONObject data = new JSONObject();
				data.put("od", od);
				data.put("do", doo);

					objectRequest.put("get_plan_zajec_dydaktyk", data);

				Log.d("wu", "tryto invoke json:");
				mTimetableRequestId = Globals.getBackend().invokerRequest(objectRequest, timetableCallback);
			}

			else
			{
 				List<TeacherCourse> events=new ArrayList<TeacherCourse>();

 				// The teacher cache uses the Data and Od columns for the range and the ordering,
 				// matched as text in the same yyyy-MM-dd form.
 				List<TeacherCourse> teacherRecords =
						Globals.getSQLiteHandler(this, TeacherCourse.class).load(
								"Data >= ? AND Data <= ?  AND Login = ? ",
								new String[]{dateFrom, dateTo, Preferences.getLogin()},
								null,
								null,
								"Data ASC, Od ASC");
				for (int i=0; i<teacherRecords.size(); ++i)
					events.add(teacherRecords.get(i));


				if (mListener != null)
				{
					ListRemoteViewsFactory currentActivity = mListener.get();
					if (currentActivity != null)
						currentActivity.OnTeacherTimeTableReaded(events);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
  	}

	public void checkIfWeShouldReLogin()
	{
		Log.d("wu", "is cache");
	 	// Returning here skips every listener, so no OnReLoginChecked call is made without Wi-Fi
	 	// or remembered credentials.
	 	if (!IsUserLogged() || !isWiFiEnabled())
		{
			return; // not logged or no wifi
		}

		if (Preferences.getWiFiREstrictions() && !isWiFiEnabled())
		{
			return; // wifi only with wifi and we are not
		}

		if (Preferences.getRememberMeStatus())
		{
			// Log in
			JSONObject data = new JSONObject();
			try
			{
				data.put("login", Preferences.getLogin());
				data.put("password", Preferences.getPassword());
				data.put("type", Preferences.getUserType());
				data.put("app_id", Constants.APP_ID);
				Log.d("wu", "login wolamy");
				// Sends the stored credentials; a reply containing OK turns cache mode off.
				mTryToLoginRequestId = Globals.getBackend().login(data, new Backend.Callback()
				{
					public void run(int requestId, JSONObject result)
					{
						if (requestId != mTryToLoginRequestId)
							return;

		                Log.d("wu", "login result");
						if (!result.isNull("OK"))
						{
							Preferences.setCacheMode(false);
						}

						// When the server asks for a field of study, the stored id is sent in a
						// follow-up request whose id overwrites mTryToLoginRequestId, so only that
						// follow-up's reply is then accepted.
						if (!result.isNull("choose_przyn"))
						{
							// send the chosen field of study
							JSONObject data = new JSONObject();
							try
							{
								data.put("choose_przyn", Preferences.getFieldOfStudyId());
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							mTryToLoginRequestId = Globals.getBackend().invokerRequest(data, new Backend.Callback()
							{
								public void run(int requestId, JSONObject result)
								{
									Log.d("dbg2",result.toString());
									if (mTryToLoginRequestId != requestId) return;
									if (!result.isNull("OK"))
									{
										Preferences.setCacheMode(false);
									}
								}
							});
						}

						// Listeners get result.isNull("OK"), which is true when the login reply
						// lacks OK; they are notified at once, without waiting for the
						// field-of-study follow-up.
						if (mListener != null)
						{
							ListRemoteViewsFactory currentActivity = mListener.get();
							if (currentActivity != null)
								currentActivity.OnReLoginChecked(result.isNull("OK"));
						}

						if (mListenerStatic != null)
						{
							WidgetServiceStatic currentActivity = mListenerStatic.get();
							if (currentActivity != null)
								 currentActivity.OnReLoginChecked(result.isNull("OK"));
 						}

					}
				});
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}


	public boolean isOnline()
	{
		Log.d("wu", "isOnline");
		// Any network type counts here, unlike isWiFiEnabled, but the active network must be both
		// connected and available.
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
		{
			Log.d("wu", "po is onlin:");
			return true;
		}
		return false;
	}

	public boolean isWiFiEnabled()
	{
		Log.d("wu", "is wifi");
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connecting counts as enabled, so a request may start before Wi-Fi is fully up.
		// A device without Wi-Fi has no Wi-Fi network info.
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWiFi = wifi != null && wifi.isConnectedOrConnecting();
		Log.d("wu", "po is wifi");
		return isWiFi;
	}


	/**
	 * Each call replaces the previous reference, so only one listener of each kind is notified at
	 * a time.
	 */
	public void setListener(ListRemoteViewsFactory timeTableActivity)
	{
		mListener = new WeakReference<ListRemoteViewsFactory>(timeTableActivity);
	}
	public void setListenerStatic(WidgetServiceStatic timeTableActivity)
	{
		mListenerStatic = new WeakReference<WidgetServiceStatic>(timeTableActivity);
	}



	/**
	 * Its methods match the callbacks this class invokes on its listeners; in OnReLoginChecked the
	 * value is true when the login reply had no OK.
	 */
	public interface IJsonExecutionCompleted
	{
		void OnNoConnection();

		void OnReLoginChecked(boolean value);

		void OnTeacherTimeTableReaded(List<TeacherCourse> result);

		void OnStudentTimeTableReaded(List<StudentTimetable> result);
	}

}
