/*
 * Holds process-wide state in static fields, each created lazily on first access. That state is
 * the writable SQLite database, one SQLiteHandler per entity class, the backend, and a JSON
 * database parsed from a string kept in Preferences. Student and teacher personal data are built
 * from that JSON once and cached. clearJSONDatabase drops all three, so the next getter re-parses
 * the stored string. Getters that find nothing return null rather than throwing, printing stack
 * traces for parse errors.
 */
package pl.meldabex.wu.singletons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.backend.RestServerBackend;
import pl.meldabex.wu.data.SQLiteHandler;
import pl.meldabex.wu.data.SQLiteHelper;
import pl.meldabex.wu.entities.StudentPersonalData;
import pl.meldabex.wu.entities.TeacherPersonalData;

public class Globals {

    private static SQLiteDatabase mSQLDatabase;

    /**
     * Each handler is built around the database open when it was created, which is why
     * reopenSQLDatabase replaces this map.
     */
    private static HashMap<Class<?>, SQLiteHandler> mSQLiteHandlers = new HashMap<Class<?>, SQLiteHandler>();

    private static Backend mBackend;
    private static JSONObject mJSONDatabase;

    private static StudentPersonalData mStudentPersonalData;
    private static TeacherPersonalData mTeacherPersonalData;

    public static SQLiteDatabase getSQLDatabase(Context context) {
        if (mSQLDatabase == null) {
            mSQLDatabase = new SQLiteHelper(context, Constants.DATABASE_TABLES).getWritableDatabase();
        }

        return mSQLDatabase;
    }

    /**
     * Order matters: the old database is closed, the handlers bound to it are discarded, and a new
     * database is opened eagerly. Keeping the old handlers would leave them on the closed
     * connection.
     */
    public static void reopenSQLDatabase(Context context) {
        if (mSQLDatabase != null) mSQLDatabase.close();
        mSQLiteHandlers = new HashMap<Class<?>, SQLiteHandler>();
        mSQLDatabase = null;
        getSQLDatabase(context);
    }

    /**
     * Returns the same handler for a table class on every call until reopenSQLDatabase; the first
     * call for a table also opens the database if needed.
     */
    public static SQLiteHandler getSQLiteHandler(Context context, Class<?> table) {
        SQLiteHandler result;

        if (mSQLiteHandlers.containsKey(table)) {
            result = mSQLiteHandlers.get(table);
        } else {
            result = new SQLiteHandler(getSQLDatabase(context), table, Constants.DATABASE_TABLES);
            mSQLiteHandlers.put(table, result);
        }

        return result;
    }

    /**
     * Created on the first call; later calls return that same RestServerBackend.
     */
    public static Backend getBackend() {
        if (mBackend == null) mBackend = new RestServerBackend();
        return mBackend;
    }

    /**
     * An empty stored string or a parse failure leaves the field null, so the next call tries
     * again. After a successful parse, the stored string is not reread until clearJSONDatabase.
     */
    public static JSONObject getJSONDatabase() {
        if (mJSONDatabase == null) {
            if (!Preferences.getJSONDatabase().equals("")) {
                try {
                    mJSONDatabase = new JSONObject(Preferences.getJSONDatabase());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mJSONDatabase;
    }

    /**
     * Czyści bazę JSON oraz dane studenta i pracownika.
     */
    public static void clearJSONDatabase() {
        mJSONDatabase = null;
        mStudentPersonalData = null;
        mTeacherPersonalData = null;
    }

    /**
     * Reads mJSONDatabase directly, relying on the getJSONDatabase call just before it having set
     * the field. isNull is true for a missing key as well as an explicit null. A value that is not
     * an object throws JSONException, which is printed; both cases return null and leave a retry
     * for the next call.
     */
    public static StudentPersonalData getStudentPersonalData() {
        if (mStudentPersonalData == null) {
            if (getJSONDatabase() != null) {
                try {
                    if (!mJSONDatabase.isNull(Constants.JSON_KEY_STUDENT_PERSONAL_DATA)) {
                        mStudentPersonalData = new StudentPersonalData(mJSONDatabase.getJSONObject(Constants.JSON_KEY_STUDENT_PERSONAL_DATA));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mStudentPersonalData;
    }

    /**
     * Same rules as getStudentPersonalData, applied to the teacher key.
     */
    public static TeacherPersonalData getTeacherPersonalData() {
        if (mTeacherPersonalData == null) {
            if (getJSONDatabase() != null) {
                try {
                    if (!mJSONDatabase.isNull(Constants.JSON_KEY_TEACHER_PERSONAL_DATA)) {
                        mTeacherPersonalData = new TeacherPersonalData(mJSONDatabase.getJSONObject(Constants.JSON_KEY_TEACHER_PERSONAL_DATA));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mTeacherPersonalData;
    }

    /**
     * Not cached: looked up in the JSON database on every call, returning null when the database
     * or the key is absent.
     */
    public static JSONObject getPayments() {
        JSONObject result = null;

        if (getJSONDatabase() != null) {
            try {
                if (!mJSONDatabase.isNull(Constants.JSON_KEY_PAYMENT_DATA)) {
                    result = mJSONDatabase.getJSONObject(Constants.JSON_KEY_PAYMENT_DATA);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same lookup pattern as getPayments, applied to the academic year key.
     */
    public static JSONObject getAcademicYear() {
        JSONObject result = null;

        if (getJSONDatabase() != null) {
            try {
                if (!mJSONDatabase.isNull(Constants.JSON_KEY_ACADEMIC_YEAR)) {
                    result = mJSONDatabase.getJSONObject(Constants.JSON_KEY_ACADEMIC_YEAR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static JSONArray getJSONFieldsOfStudy() {
        JSONArray result = null;

        if (getJSONDatabase() != null) {
            try {
                // This key is written literally instead of coming from Constants.
                if (!mJSONDatabase.isNull("choose_przyn")) {
                    result = mJSONDatabase.getJSONArray("choose_przyn");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Example: floor 4 has no entry, so it gets the 2560 by 2560 default.
     */
    public static MapSize getMapSize(int floorId) {
        MapSize mapSize = Constants.MAP_DIMENSIONS.get(String.valueOf(floorId));

        if (mapSize == null) {
            mapSize = new MapSize(Constants.DEFAULT_MAP_WIDTH, Constants.DEFAULT_MAP_HEIGHT);
        }

        Log.d("dbg", "returning map size for floor " + floorId + " " + mapSize.getWidth() + "," + mapSize.getHeight());
        return mapSize;
    }

    /**
     * Returns an empty string, not null, when no JSON database is loaded.
     */
    public static String databaseToString() {
        String result = "";
        if (getJSONDatabase() != null) {
            result = mJSONDatabase.toString();
        }
        return result;
    }
}
