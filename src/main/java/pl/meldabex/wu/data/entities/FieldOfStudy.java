/*
 * A field of study whose name and numeric id are read from the JSON keys "name" and "przyn". mId
 * is the table key and has no setter.
 */
package pl.meldabex.wu.data.entities;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class FieldOfStudy {
	@Data(name="_id", primaryKey=true, autoIncrement=true)
	private int mId;

	@Data(name="FieldOfStudyId")
	private int mFieldOfStudyId;

	@Data(name="Name")
	private String mName;

	public FieldOfStudy() {

	}

	/**
	 * A missing or null key leaves the default, a null name or id 0; on a JSONException any field
	 * already read stays set.
	 */
	public FieldOfStudy(JSONObject jo) {
		try {
			if (!jo.isNull("name")) { mName = jo.getString("name"); }
			if (!jo.isNull("przyn")) { mFieldOfStudyId = jo.getInt("przyn"); }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public int getFieldOfStudyId() {
		return mFieldOfStudyId;
	}

	public void setFieldOfStudyId(int fieldOfStudyId) {
		mFieldOfStudyId = fieldOfStudyId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
