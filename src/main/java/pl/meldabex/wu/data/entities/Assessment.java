/*
 * Holds one subject grade for a term, filled from a JSON object with Polish keys, plus an
 * in-memory list of grades for the separate exam attempts. Fields with the Data annotation map to
 * table columns; the grade list is not annotated, so it is not stored in the Assessment row.
 * registerGrades instead builds StudentTermGrade objects, adds each one that has a grade to the
 * list, and saves it through the SQLite handler from Globals. getLastTermScore then reads the
 * attempt added last.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.R;
import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class Assessment {
	/**
	 * Table key assigned by the database; neither reFill nor copyFrom touches it.
	 */
	@Data(name="_id", primaryKey=true, autoIncrement=true)
	private int mId;
	@Data(name="AssessmentId")
	private int mAssessmentId;
	@Data(name="TermId")
	private int mTermId;
	
	@Data(name="Subject")
	private String mSubject;
	@Data(name="Form")
	private String mForm;
	@Data(name="Teacher")
	private String mTeacher;
	@Data(name="FinalAssessment")
	private String mFinalAssessment;
	@Data(name="Assessment")
	private String mAssessment;
	@Data(name="ECTS")
	private String mECTS;
	@Data(name="Points")
	private String mPoints;

	/**
	 * Starts as an empty list in both constructors, so getListOfGrages does not return null unless
	 * a caller sets null.
	 */
	private List<StudentTermGrade> listOfGrages;

	public Assessment() {
			setListOfGrages(new ArrayList<StudentTermGrade>());
	}

	/**
	 * The given term id is stored as mTermId by reFill.
	 */
	public Assessment(JSONObject jo, int termId) {
			setListOfGrages(new ArrayList<StudentTermGrade>());
			reFill(jo, termId);
	}

	/**
	 * Reads attempt grades in one of two JSON layouts: a "terminy_oceny" array, or up to four
	 * separate keys. Each grade gets id as its term id. Calling this twice adds the same grades to
	 * the list again.
	 */
	public void registerGrades(Context c, JSONObject jo, int id) {
			try {
					JSONArray jaOceny = jo.optJSONArray("terminy_oceny");

					if (jaOceny != null) {
							// oceny z terminów podane jako tablica
							for (int j = 0; j < jaOceny.length(); j++) {
									JSONObject joOcena = jaOceny.getJSONObject(j);
									StudentTermGrade stg = new StudentTermGrade(joOcena, id);
									// An attempt's order is its array index, so the first element
									// is order 0.
									stg.setTermOrder(j);
									if (stg.isGradeSet()) {
											getListOfGrages().add(stg);
											Globals.getSQLiteHandler(c, StudentTermGrade.class).save(stg);
									}
							}
					} else {
							// oceny z terminów podane w osobnych polach

						if (!jo.isNull("termin_1")) {
							StudentTermGrade stg = new StudentTermGrade();
							stg.setTermId(id);

							stg.setTermGrade(jo.getString("termin_1"));
							stg.setTermName(c.getString(R.string.ASSESSMENT_DETAILS_TERM_1));
							stg.setTermOrder(0);

							if (stg.isGradeSet()) {
								listOfGrages.add(stg);
								Globals.getSQLiteHandler(c, StudentTermGrade.class).save(stg);
							}
						}
	
						if (!jo.isNull("poprawa")) {
							StudentTermGrade stg = new StudentTermGrade();
							stg.setTermId(id);
		
							stg.setTermGrade(jo.getString("poprawa"));
							stg.setTermName(c.getString(R.string.ASSESSMENT_DETAILS_TERM_2));
							stg.setTermOrder(1);

							if (stg.isGradeSet()) {
								listOfGrages.add(stg);
								Globals.getSQLiteHandler(c, StudentTermGrade.class).save(stg);
								}
						}
	
						if (!jo.isNull("warunek")) {
							StudentTermGrade stg = new StudentTermGrade();
							stg.setTermId(id);
		
							stg.setTermGrade(jo.getString("warunek"));
							stg.setTermName(c.getString(R.string.ASSESSMENT_DETAILS_TERM_3));
							stg.setTermOrder(2);

							if (stg.isGradeSet()) {
								listOfGrages.add(stg);
								Globals.getSQLiteHandler(c, StudentTermGrade.class).save(stg);
								}
						}
	
						if (!jo.isNull("komisyjny")) {
							StudentTermGrade stg = new StudentTermGrade();
							stg.setTermId(id);
		
							stg.setTermGrade(jo.getString("komisyjny"));
							stg.setTermName(c.getString(R.string.ASSESSMENT_DETAILS_TERM_4));
							stg.setTermOrder(3);

							if (stg.isGradeSet()) {
								listOfGrages.add(stg);
								Globals.getSQLiteHandler(c, StudentTermGrade.class).save(stg);
								}
						}
					}
			} catch (JSONException e) {
					e.printStackTrace();
			}
	}

	/**
	 * Keys that are missing or null leave their fields unchanged, so a refill merges into the
	 * current values; mTermId is always overwritten with id.
	 */
	public void reFill(JSONObject jo, int id) {
			try {
					mTermId = id;
					if (!jo.isNull("ocena_id")){
						String s = jo.getString("ocena_id");
						// An empty "ocena_id" leaves mAssessmentId as it was; a non-numeric value
						// throws NumberFormatException out of this method.
						if (s != null && !s.equals("")) {
							mAssessmentId = Integer.valueOf(jo.getString("ocena_id"));
						}
					}
					if (!jo.isNull("przedmiot")){mSubject = jo.getString("przedmiot");}
					if (!jo.isNull("typ")){mForm = jo.getString("typ");}
					// The teacher text from the server may contain "<br />" markers; they are
					// turned into newlines for display.
					if (!jo.isNull("wystawil")){mTeacher = jo.getString("wystawil").replace("<br />", "\n");}
					if (!jo.isNull("ocena_koncowa")){mFinalAssessment = jo.getString("ocena_koncowa");}
					if (!jo.isNull("ocena")){mAssessment = jo.getString("ocena");}
					if (!jo.isNull("ECTS")){mECTS = jo.getString("ECTS");}
					if (!jo.isNull("punkty")){mPoints = jo.getString("punkty");}
			} catch (JSONException e) {
					Log.e("wu", "parsing Assessment error");
					e.printStackTrace();
			}
	}

	/**
	 * Copies every column except mId and mAssessmentId, so the target keeps its own row identity;
	 * the grade list is not copied.
	 */
	public void copyFrom(Assessment assessment) {
			mTermId = assessment.getTermId();
			mSubject = assessment.getSubject();
			mForm = assessment.getForm();
			mTeacher = assessment.getTeacher();
			mFinalAssessment = assessment.getFinalAssessment();
			mAssessment = assessment.getAssessment();
			mECTS = assessment.getECTS();
			mPoints = assessment.getPoints();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getAssessmentId() {
		return mAssessmentId;
	}

	public void setAssessmentId(int assessmentId) {
		mAssessmentId = assessmentId;
	}

	public int getTermId() {
		return mTermId;
	}

	public void setTermId(int termId) {
		mTermId = termId;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getForm() {
		return mForm;
	}

	public void setForm(String form) {
		mForm = form;
	}

	public String getTeacher() {
		return mTeacher;
	}

	public void setTeacher(String teacher) {
		mTeacher = teacher;
	}

	public String getFinalAssessment() {
		return mFinalAssessment;
	}

	public void setFinalAssessment(String finalAssessment) {
		mFinalAssessment = finalAssessment;
	}

	public String getAssessment() {
		return mAssessment;
	}

	public void setAssessment(String assessment) {
		mAssessment = assessment;
	}

	public String getECTS() {
		return mECTS;
	}

	public void setECTS(String ects) {
		mECTS = ects;
	}

	public String getPoints() {
		return mPoints;
	}

	public void setPoints(String points) {
		mPoints = points;
	}

	/**
	 * Returns the grade of the element added last, or "" when the list is null or empty; because
	 * attempts are added in rising order, this is the highest-order attempt present.
	 */
	public String getLastTermScore() {
		String lastTermScore = "";
		if (listOfGrages != null && listOfGrages.size() > 0) {
			lastTermScore = listOfGrages.get(listOfGrages.size()-1).getTermGrade();
		}
		return lastTermScore;
	}

	public List<StudentTermGrade> getListOfGrages() {
		return listOfGrages;
	}

	public void setListOfGrages(List<StudentTermGrade> listOfGrages) {
		this.listOfGrages = listOfGrages;
	}
}
