/*
 * Holds a subject's name, form and a selected flag, filled from JSON by reFill and stored through
 * @Data column annotations. It implements Serializable so whole objects can be serialized.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class Subject  implements Serializable {
	
	@Data(primaryKey = true, autoIncrement = true, name = "_id")
	private int mId;
	
	@Data(name = "SubjectName")
	private String mSubjectName;
	
	@Data(name = "SubjectForm")
	private String mSubjectForm;
	
	@Data(name = "SubjectSelected")
	private boolean mSelected;

	public int getId() {
		return mId;
	}

	public void setId(int aId) {
		this.mId = aId;
	}
	
	public String getSubjectName() {
		return mSubjectName;
	}

	public void setSubjectName(String aSubjectName) {
		this.mSubjectName = aSubjectName;
	}

	public String getSubjectForm() {
		return mSubjectForm;
	}

	public void setSubjectForm(String aSubjectForm) {
		this.mSubjectForm = aSubjectForm;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean aSelected) {
		this.mSelected = aSelected;
	}

	public Subject() {
		
	}

	public Subject(JSONObject aData) {
		reFill(aData);
	}

	public void reFill(JSONObject aData) {
		try {
			// A null or absent key leaves its field as it was, and a JSONException is only logged.
			// The selected flag is never read from JSON.
			if (!aData.isNull("nazwa_przedmiotu")) {
				this.setSubjectName(aData.getString("nazwa_przedmiotu"));
			}
			if (!aData.isNull("forma_przedmiotu")) {
				this.setSubjectForm(aData.getString("forma_przedmiotu"));
			}
		} catch (JSONException e) {
			Log.e("wu", "parsing Subject error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the name, form and selected flag but not _id, so the target keeps its own row
	 * identity.
	 */
	public void copyFrom(Subject aSubject) {
		this.setSubjectName(aSubject.getSubjectName());
		this.setSubjectForm(aSubject.getSubjectForm());
		this.setSelected(aSubject.isSelected());
	}
	
	
}
