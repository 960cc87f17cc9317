/*
 * Maps Data-annotated entity fields to and from rows of the table named after the class. load and
 * entityFromCursor request columns in mColumnNames order, so cursor index i lines up with field
 * index i. save writes int, long, double and String fields directly. A field whose type is listed
 * in tables is stored as that nested entity's int primary key, and the nested entity is saved or
 * loaded through a fresh handler for its class. save tries an update by primary key and inserts
 * only when no row changed, writing a generated id back into an autoIncrement field.
 */
package pl.meldabex.wu.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLiteHandler extends DataHandler {

	private SQLiteDatabase mDb;

	public SQLiteHandler(SQLiteDatabase db, Class<?> mClass, Class<?>[] tables) {
		super(mClass, tables);
		this.mDb = db;
	}

	public int count() {
		int ret = 0;
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + mTableName, null);
		
		// An empty cursor leaves the count at 0.
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		
		cursor.close();

		return ret;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> load(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Requests exactly mColumnNames, in order, so entityFromCursor can read column i into
		// field i. Rows whose entity cannot be constructed are dropped. The cast to List<T> is
		// unchecked, so a wrong T shows up as a ClassCastException where the caller reads an
		// element.
		Cursor cursor = mDb.query(mTableName,
				mColumnNames.toArray(new String[mColumnNames.size()]),
				selection, selectionArgs, groupBy, having, orderBy);
		ArrayList<Object> list = new ArrayList<Object>();
		Object item;

		while (cursor.moveToNext()) {
			item = entityFromCursor(cursor);
			if (item != null)
				list.add(item);
		}
		
		cursor.close();

		return (List<T>) list;
	}

	public <T> List<T> load() {
		return load(null, null, null, null, null);
	}
	
	/**
	 * Returns only the primary-key column, read as an int, for rows matching the same query parts
	 * that load takes.
	 */
	public List<Integer> loadPks(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		Cursor cursor = mDb.query(mTableName,
				new String[]{mPrimaryKeyName},
				selection, selectionArgs, groupBy, having, orderBy);
		ArrayList<Integer> list = new ArrayList<Integer>();

		while (cursor.moveToNext()) {
			list.add(cursor.getInt(0));
		}
		
		cursor.close();

		return list;
	}
	
	public List<Integer> loadPks() {
		return loadPks(null, null, null, null, null);
	}
	
	public boolean save(Object entity) {
		return save(entity, null, null);
	}

	/**
	 * checkExistsSql must yield numbers in its first column. If their sum over all rows is above
	 * zero, for example a COUNT(*) of 1, nothing is written and the method returns false.
	 */
	public synchronized boolean save(Object entity, String checkExistsSql, String[] checkExistsArgs) {
		// Skip saving when the check query reports matching rows
		if(checkExistsSql != null) {
			Cursor cursor = mDb.rawQuery(checkExistsSql, checkExistsArgs);
			int exists = 0;
			while (cursor.moveToNext()) {
				exists += cursor.getInt(0);
			}
			cursor.close();
			if(exists > 0) {
				return false;
			}
		}
		
		ContentValues pkValues = new ContentValues();
		ContentValues values = new ContentValues();
		// Set when an autoIncrement primary key is seen; it makes the insert leave the key out and
		// write the generated id back afterwards.
		Field autoIncrement = null;

		// Primary key columns go only into pkValues, which feeds the WHERE clause. The UPDATE never
		// writes them; the INSERT writes a key that is not autoIncrement.
		for (int i = 0; i < mColumnNames.size(); i++) {
			Field field = mFields.get(i);
			field.setAccessible(true);
			Data fieldData = field.getAnnotation(Data.class);
			try {
				String columnName = mColumnNames.get(i);
				if (field.getType() == Integer.TYPE) {
					int intVal = field.getInt(entity);
					if (fieldData.primaryKey()) {
						if (fieldData.autoIncrement())
							autoIncrement = field;
						pkValues.put(columnName, intVal);
					} else
						values.put(columnName, intVal);
				}
				if (field.getType() == Long.TYPE) {
					long longVal = field.getLong(entity);
					if (fieldData.primaryKey()) {
						if (fieldData.autoIncrement())
							autoIncrement = field;
						pkValues.put(columnName, longVal);
					} else
						values.put(columnName, longVal);
				}
				// This else pairs only with the double test, so int and long fields also pass
				// through the String and table checks below.
				if (field.getType() == Double.TYPE) {
					double doubleVal = field.getDouble(entity);
					if (fieldData.primaryKey()) {
						if (fieldData.autoIncrement())
							autoIncrement = field;
						pkValues.put(columnName, doubleVal);
					} else
						values.put(columnName, doubleVal);
				} else {
					if ((String.class).isAssignableFrom(field.getType())) {
						Object text = field.get(entity);
						String string = text == null ? null : text.toString();
						if (fieldData.primaryKey())
							pkValues.put(columnName, string);
						else
							values.put(columnName, string);
					} else {
						// Nested entity: save it first and store its primary key
						for (int j = 0; j < mTables.length; j++) {
							if (field.getType() == mTables[j]) {
								SQLiteHandler sqLiteHandler = new SQLiteHandler(mDb, field.getType(), mTables);
								Object object = field.get(entity);
								// A null nested object or a failed nested save leaves the column
								// out of values, so an update keeps the old reference and an
								// insert uses the column default. getPk stores -1 if the nested
								// key is not an int field.
								boolean result = object != null && sqLiteHandler.save(object);
								if (result)
									values.put(columnName, sqLiteHandler.getPk(object));
								break;
							}
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		// Builds one "column = ?" term per primary-key value, with each value bound as its string
		// form.
		StringBuilder pkSelect = new StringBuilder();
		ArrayList<String> pkSelectArgs = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : pkValues.valueSet()) {
			if (pkSelect.length() > 0) {
				pkSelect.append(", ");
			}
			pkSelect.append(entry.getKey());
			pkSelect.append(" = ?");
			pkSelectArgs.add(entry.getValue().toString());
		}
		
		// Try an update by primary key, fall back to insert; without a key every row is new
		if (pkSelect.length() > 0 && mDb.update(mTableName, values, pkSelect.toString(),
				pkSelectArgs.toArray(new String[pkSelectArgs.size()])) > 0) {
			Log.d("dbg", "UPDATE " + mTableName + ": " + values.toString());
			return true;
		} else {
			Log.d("dbg", "INSERT " + mTableName + ": " + values.toString());
			// Keys that are not autoIncrement are inserted with their current values; an
			// autoIncrement key is omitted so SQLite assigns it.
			if (autoIncrement == null)
				values.putAll(pkValues);
			int id = (int) mDb.insert(mTableName, null, values);
			// SQLiteDatabase.insert returns the new row id, or -1 on error.
			if (id == -1) {
				return false;
			} else {
				// Example: a new entity with autoIncrement id 0 updates no row for id = 0, so it
				// is inserted without the id. SQLite assigns row id 7, and 7 is written into the
				// field, so the next save of that object takes the update path.
				if (autoIncrement != null) {
					autoIncrement.setAccessible(true);
					try {
						autoIncrement.set(entity, id);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		}
	}

	/**
	 * Loads one entity by primary key. It returns null when no row matches or construction fails,
	 * and uses only the first row if several match.
	 */
	@SuppressWarnings("unchecked")
	public <T> T load(int pk) {
		String selection = mPrimaryKeyName + " = ?";
		String[] selectionArgs = { String.valueOf(pk) };
		Cursor cursor = mDb.query(mTableName,
				mColumnNames.toArray(new String[mColumnNames.size()]),
				selection, selectionArgs, null, null, null);
		
		Object ret = null;
		
		if (cursor.moveToFirst()) {
			ret = entityFromCursor(cursor);
		}
		
		cursor.close();
		
		return (T) ret;
	}

	/**
	 * Returns true if at least one row with that key was deleted.
	 */
	public synchronized boolean delete(int pk) {
		String selection = mPrimaryKeyName + " = ?";
		String[] selectionArgs = { String.valueOf(pk) };

		return mDb.delete(mTableName, selection, selectionArgs) != 0;
	}

	/**
	 * Builds an entity through its no-argument constructor and fills fields by column position; it
	 * returns null if construction or field access fails. Nested table fields are loaded by the
	 * int key stored in their column, each through a new handler, so a chain of nested entities
	 * runs one query per level. A key with no matching row leaves the field null.
	 */
	private Object entityFromCursor(Cursor cursor) {
		Object ret = null;
		try {
			Object item = mClass.newInstance();
			for (int i = 0; i < mColumnNames.size(); i++) {
				Field field = mFields.get(i);
				field.setAccessible(true);
				if (field.getType() == Integer.TYPE)
					field.set(item, cursor.getInt(i));
				else if (field.getType() == Long.TYPE)
					field.set(item, cursor.getLong(i));
				else if (field.getType() == Double.TYPE)
					field.set(item, cursor.getDouble(i));
				else if ((String.class).isAssignableFrom(field.getType()))
					field.set(item, cursor.getString(i));
				else {
					// Nested entity: load it by the stored primary key
					for (int j = 0; j < mTables.length; j++) {
						if (field.getType() == mTables[j]) {
							SQLiteHandler sqLiteHandler = new SQLiteHandler(mDb, field.getType(), mTables);
							Object object = sqLiteHandler.load(cursor.getInt(i));
							field.set(item, object);
							break;
						}
					}
				}
			}
			ret = item;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Passes the SQL straight to the database; the caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}
	
	/**
	 * A null whereClause deletes every row of the table. Returns the number of rows removed and
	 * logs the statement under the tag dbg.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		int deleted = mDb.delete(mTableName, whereClause, whereArgs);
		if(whereArgs != null) {
			Log.d("dbg", String.valueOf(deleted) + ": DELETE FROM " + mTableName + " WHERE " + whereClause + " " + whereArgs.toString());
		} else {
			Log.d("dbg", String.valueOf(deleted) + ": DELETE FROM " + mTableName + " WHERE " + whereClause);
		}
		return deleted;
	}
	
}
