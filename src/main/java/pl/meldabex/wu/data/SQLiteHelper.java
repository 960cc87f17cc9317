/*
 * Keeps one SQLite database file per logged-in user and builds its tables by reflection from the
 * classes passed to the constructor. onCreate makes one table for each class in mTables. onUpgrade
 * drops each of those tables and then calls onCreate, so any version change discards every stored
 * row. createTableFromClass turns each field carrying the Data annotation into a column: int and
 * long become INTEGER, String becomes TEXT, and a field whose type is one of the registered
 * classes also becomes INTEGER.
 */
package pl.meldabex.wu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;

import pl.meldabex.wu.singletons.Preferences;

public class SQLiteHelper extends SQLiteOpenHelper {
	private static final String TAG = "DataHelper";
	private static final String DATABASE_NAME = "wu_database_%s.db";

	/**
	 * Registered entity classes; they serve both as the list of tables and as the set of types
	 * recognised as reference columns.
	 */
	private Class<?>[] mTables = null;
	/**
	 * Raising this value makes onUpgrade run, which wipes and recreates all tables.
	 */
	private static final int DATABASE_VERSION = 2;

	public SQLiteHelper(Context context, Class<?>[] tables) {
		// The login is read once, at construction, so a login of x opens wu_database_x.db; a later
		// login change needs a new helper.
		super(context, String.format(DATABASE_NAME, Preferences.getLogin()), null, DATABASE_VERSION);
		Log.d("dbg", "database name " + String.format(DATABASE_NAME, Preferences.getLogin(), Preferences.getFieldOfStudyId()));
		mTables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < mTables.length; i++) {
			createTableFromClass(db, mTables[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, String.format("Upgrading database from %d to %d - all data will be removed!", oldVersion, newVersion));

		for (int i = 0; i < mTables.length; i++) {
			dropTableForClass(db, mTables[i]);
		}

		// Recreates the tables after the drops, using the same class list and the same column
		// rules.
		onCreate(db);
	}

	@SuppressWarnings("rawtypes")
	private void createTableFromClass(SQLiteDatabase db, Class c) {
		StringBuilder sb = new StringBuilder();
		Data d = null;
		boolean firstField = true;
		Field[] fields = null;

		try {
			fields = c.getDeclaredFields();
			// The table name is the class's simple name; dropTableForClass relies on the same name
			// to find it.
			sb.append("CREATE TABLE " + c.getSimpleName() + " (");
		} catch (Exception e) {
			Log.e(TAG, e.getStackTrace().toString());
		}

		// Only fields with the Data annotation become columns; any other field is skipped and
		// stays in memory only.
		for (Field f : fields) {
			if ((d = f.getAnnotation(Data.class))  != null) {
				if (!firstField) {
					sb.append(", ");
				} else {
					firstField = false;
				}

				String name = f.getName();

				// A non-empty annotation name replaces the Java field name, e.g. mBuildingId
				// becomes the column BuildingId.
				if (d.name().length() > 0) {
					name = d.name();
				}

				sb.append(name + " ");

				if (f.getType() == int.class) {
					sb.append("INTEGER");
				} else if (f.getType() == long.class) {
					sb.append("INTEGER");
				} else if (String.class.isAssignableFrom(f.getType())) {
					sb.append("TEXT");
				} else {
					// A field of a registered class type is stored as INTEGER; a field matching
					// none of the checks gets no type name at all.
					for (int i = 0; i < mTables.length; i++) {
						if (f.getType() == mTables[i]) {
							sb.append("INTEGER");
							break;
						}
					}
				}

				if (d.primaryKey()) {
					sb.append(" PRIMARY KEY");
				}

				if (d.autoIncrement()) {
					sb.append(" AUTOINCREMENT");
				}
			}
		}

		// For Building this yields e.g. "CREATE TABLE Building (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, BuildingId INTEGER, ..., Name TEXT, ...);", with columns in
		// getDeclaredFields order.
		sb.append(");");
		String create = sb.toString();

		Log.w(TAG, "Create table " + create);
		db.execSQL(create);
	}

	@SuppressWarnings("rawtypes")
	private void dropTableForClass(SQLiteDatabase db, Class c) {
		try {
			String name = c.getSimpleName();
			String drop = "DROP TABLE IF EXISTS " + name;

			db.execSQL(drop);
			Log.w(TAG, drop);
		} catch (Exception e) {
			Log.e(TAG, e.getStackTrace().toString());
		}
	}
}
