/*
 * Reflects over an entity class once, at construction, and records which declared fields carry
 * Data, their column names and the primary key, for SQLiteHandler to build queries from. mFields,
 * mFieldNames and mColumnNames are parallel lists that share one index, in the order
 * getDeclaredFields returns. The table name is the class's simple name.
 */
package pl.meldabex.wu.data;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DataHandler {
	protected Class<?> mClass;
	protected Class<?>[] mTables;
	protected String mTableName;
	protected ArrayList<String> mColumnNames;
	protected ArrayList<Field> mFields;
	protected ArrayList<String> mFieldNames;
	protected Field mPrimaryKey;
	protected String mPrimaryKeyName;

	public DataHandler(Class<?> mClass, Class<?>[] tables) {
		this.mClass = mClass;
		this.mTables = tables;
		this.mTableName = this.mClass.getSimpleName();
		this.mColumnNames = new ArrayList<String>();
		this.mFields = new ArrayList<Field>();
		this.mFieldNames = new ArrayList<String>();

		for (Field field : this.mClass.getDeclaredFields()) {
			Data data = field.getAnnotation(Data.class);
			if (data != null) {
				mFields.add(field);
				String fieldName = field.getName();
				mFieldNames.add(fieldName);
				// A field declared as count with name "" maps to column count; a non-empty name
				// replaces it only in mColumnNames, while mFieldNames keeps the Java name.
				if (data.name().length() > 0)
					fieldName = data.name();
				mColumnNames.add(fieldName);
				// If several fields are marked primaryKey, the last one getDeclaredFields returns
				// wins.
				if (data.primaryKey()) {
					mPrimaryKey = field;
					mPrimaryKeyName = fieldName;
				}
			}
		}
	}
	/**
	 * Returns -1 when there is no primary key or reflection fails, which includes a key field that
	 * getInt cannot read, such as a long or a String.
	 */
	public int getPk(Object object) {
		int pk = -1;
		if (mPrimaryKey != null)
			try {
				mPrimaryKey.setAccessible(true);
				pk = mPrimaryKey.getInt(object);
				mPrimaryKey.setAccessible(false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		return pk;
	}
}
