/*
 * Holds one term's grade within an assessment and is stored through @Data column annotations. It
 * is filled from a JSON object whose Key gives the term name and whose Value gives the grade.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class StudentTermGrade {

	@Data(primaryKey = true, autoIncrement = true, name = "_id")
	private int mId;

	@Data(name = "AssessementId")
	private int mAssessementId;

	@Data(name = "TermName")
	private String mTermName;

	@Data(name = "TermGrade")
	private String mTermGrade;

	@Data(name = "TermOrder")
	private int mTermOrder;

	public String getTermGrade() {
		return mTermGrade;
	}

	/**
	 * Null and empty strings both count as no grade.
	 */
	public boolean isGradeSet(){
		return mTermGrade != null && mTermGrade.length() > 0;
	}

	public void setTermGrade(String aTermGrade) {
		this.mTermGrade = aTermGrade;
	}

	public String getTermName() {
		return mTermName;
	}

	public void setTermName(String aTermName) {
		this.mTermName = aTermName;
	}

	/**
	 * The term id accessors read and write the AssessementId column, not a separate term id.
	 */
	public int getTermId() {
		return mAssessementId;
	}

	public void setTermId(int aAssessementId) {
		this.mAssessementId = aAssessementId;
	}

	public int getTermOrder() {
		return mTermOrder;
	}

	public void setTermOrder(int aTermOrder) {
		this.mTermOrder = aTermOrder;
	}

	public StudentTermGrade() {
		
	}

	public StudentTermGrade(JSONObject aData, int assessmentId) {
		reFill(aData, assessmentId);
	}

	public void reFill(JSONObject aData, int assessmentId) {
		try {
			setTermId(assessmentId);

			// A null or missing key leaves the current field unchanged, so calling reFill on an
			// existing object keeps its earlier values, and a JSONException is only logged.
			if (!aData.isNull("Key")) {
				setTermName(aData.getString("Key"));
			}
			if (!aData.isNull("Value")) {
				setTermGrade(aData.getString("Value"));
			}	
		} catch (JSONException e) {
			Log.e("wu", "parsing StudentTermGrade error");
			e.printStackTrace();
		}
	}
}
