/*
 * Models one academic term of a field of study and keeps it, with its assessments, in the local
 * SQLite store. The constructor or reFill fills the term fields from a JSON object but leaves the
 * averages alone. registerAssessments later reads the averages from a second JSON object and saves
 * the term. It then replaces every stored Assessment of this term, and the StudentTermGrade rows
 * tied to them, with those in the object's "dane" array. copyFrom moves data between two instances
 * and leaves the target's row id unchanged.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.data.SQLiteHandler;
import pl.meldabex.wu.singletons.Globals;

public class Term {
	
	/**
	 * Row id of the stored term, marked primary key and auto-increment. Neither reFill nor
	 * copyFrom writes it.
	 */
	@Data(name = "_id", primaryKey=true, autoIncrement=true)
	private int mId;
	
	@Data(name = "FieldOfStudyId")
	private int mFieldOfStudyId;
	
	/**
	 * Term id as received under "id". registerAssessments uses this value, not mId, to find and
	 * key this term's assessments.
	 */
	@Data(name = "TermId")
	private int mTermId;
	
	@Data(name = "AcademicYearNorm")
	private String mAcademicYearNorm;
	
	@Data(name = "Year")
	private String mYear;
	
	@Data(name = "Number")
	private int mNumber;
	
	@Data(name = "SemesterName")
	private String mSemesterName;
	
	/**
	 * Both averages are kept as text, exactly as given in the JSON. They are set only by
	 * registerAssessments or by the setters.
	 */
	@Data(name = "AvgAssessment")
	private String mAvgAssessment;
	
	@Data(name = "YearAvgAssessment")
	private String mYearAvgAssessment;	
		

	public Term(){
		
	}

	public Term(JSONObject jObject, int fieldofstudyId) {
		reFill(jObject, fieldofstudyId);
	}
	
	/**
	 * A field is overwritten only when its key is present and non-null, since isNull is also true
	 * for a missing key. A refill therefore keeps old values for absent keys. The field-of-study
	 * id is set before any JSON read, so it changes even if parsing throws. A JSONException stops
	 * parsing at the bad key and is only logged.
	 */
	public void reFill(JSONObject jObject, int fieldofstudyId){
		try {
			mFieldOfStudyId=fieldofstudyId;
			if (!jObject.isNull("id")) mTermId=jObject.getInt("id");
			if (!jObject.isNull("rok_akademicki_norm")) mAcademicYearNorm=jObject.getString("rok_akademicki_norm");
			if (!jObject.isNull("rok")) mYear=jObject.getString("rok");
			if (!jObject.isNull("numer")) mNumber=jObject.getInt("numer");
			if (!jObject.isNull("semester")) mSemesterName=jObject.getString("semester");
			
		} catch (JSONException e) {
			Log.e("wu", "parsing Term error");		
			e.printStackTrace();
		}		
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getFieldOfStudyId() {
		return mFieldOfStudyId;
	}

	public void setFieldOfStudyId(int fieldofstudyId) {
		this.mFieldOfStudyId = fieldofstudyId;
	}

	public int getTermId() {
		return mTermId;
	}

	public void setTermId(int termId) {
		this.mTermId = termId;
	}

	public String getAcademicYearNorm() {
		return mAcademicYearNorm;
	}

	public void setAcademicYearNorm(String academicYearNorm) {
		this.mAcademicYearNorm = academicYearNorm;
	}	

	public String getYear() {
		return mYear;
	}

	public void setYear(String year) {
		this.mYear = year;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public String getSemesterName() {
		return mSemesterName;
	}

	public void setSemesterName(String semester) {
		this.mSemesterName = semester;
	}

	public String getAvgAssessment() {
		return mAvgAssessment;
	}

	public void setAvgAssessment(String avgAssessment) {
		this.mAvgAssessment = avgAssessment;
	}

	public String getYearAvgAssessment() {
		return mYearAvgAssessment;
	}

	public void setYearAvgAssessment(String yearAvgAssessment) {
		this.mYearAvgAssessment = yearAvgAssessment;
	}
	
	/**
	 * Copies every field except mId, so a stored instance can take fresh data from a parsed one
	 * and still keep its row identity.
	 */
	public void copyFrom(Term aFrom){
		mTermId = aFrom.getTermId();
		mAcademicYearNorm = aFrom.getAcademicYearNorm();
		mYear = aFrom.getYear();
		mNumber = aFrom.getNumber();
		mSemesterName = aFrom.getSemesterName();
		mAvgAssessment = aFrom.getAvgAssessment();
		mYearAvgAssessment = aFrom.getYearAvgAssessment();	
		mFieldOfStudyId = aFrom.getFieldOfStudyId();		
	}
	
	/**
	 * Order matters here. The term is saved first, then the primary keys of this term's old
	 * assessments are collected. Next the grades pointing at those keys are deleted, and only then
	 * the assessments themselves, because after that delete the keys can no longer be looked up.
	 */
	public void registerAssessments(Context context, JSONObject jObject){
		SQLiteHandler sqLiteHandlerForAssessment;
		SQLiteHandler sqLiteHandlerForStudentTermGrade;
		
		try {
			if (!jObject.isNull("srednia")) mAvgAssessment=jObject.getString("srednia");
			if (!jObject.isNull("srednia_rok")) mYearAvgAssessment=jObject.getString("srednia_rok");
			
			Globals.getSQLiteHandler(context, Term.class).save(this);
			
			// reset assessments
			sqLiteHandlerForAssessment = Globals.getSQLiteHandler(context, Assessment.class);
			List<Integer> lAssessmentIds = sqLiteHandlerForAssessment.loadPks("TermId = ?", new String[]{String.valueOf(mTermId)}, null, null, null);
			Iterator<Integer> sAssessmentsId = lAssessmentIds.iterator();
			// Joins the keys with commas for the IN clause; for example, keys 4, 7 and 9 become
			// "4,7,9". isFirst keeps a comma from leading the list.
			StringBuilder bin = new StringBuilder();
			boolean isFirst = true;
			while(sAssessmentsId.hasNext()){
				Integer id = sAssessmentsId.next();
				if (isFirst) isFirst = false;
				else bin.append(",");
				bin.append(id);
			}
			// delete previous student term grades
			sqLiteHandlerForStudentTermGrade = Globals.getSQLiteHandler(context, StudentTermGrade.class);			
			sqLiteHandlerForStudentTermGrade.delete("AssessementId IN ("+bin.toString()+")", null);

			
			sqLiteHandlerForAssessment = Globals.getSQLiteHandler(context, Assessment.class);
			sqLiteHandlerForAssessment.delete("TermId = ?", new String[]{String.valueOf(mTermId)});
			
			if (!jObject.isNull("dane"))
			{
				JSONArray jArr = jObject.getJSONArray("dane");
				for (int i = 0; i<jArr.length(); i++){
					// Each assessment is saved before registerGrades is called with its getId. If
					// a JSONException occurs partway, the deletes above and the assessments
					// already saved are not undone.
					Assessment aAssessment = new Assessment(jArr.getJSONObject(i),mTermId);
					Globals.getSQLiteHandler(context, Assessment.class).save(aAssessment);
					aAssessment.registerGrades(context, jArr.getJSONObject(i), aAssessment.getId());
				}
			}
			
		} catch (JSONException e) {
			Log.e("wu", "Term.registerAssessments error");
			e.printStackTrace();
		}
	}

	

}
