/*
 * Holds one grade given at one examination term of an assessment, filled either from a Key/Value
 * JSON pair or field by field, and TeacherAssessment.registerGrades saves it only when isGradeSet
 * reports non-empty grade text.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class TeacherTermGrade {
    @Data(primaryKey = true, name = "_id", autoIncrement = true)
    private int mId;

    @Data(name = "AssessementId")
    private int mAssessementId;

    @Data(name = "TermGrade")
    private String mTermGrade;

    @Data(name = "TermName")
    private String mTermName;

    @Data(name = "TermOrder")
    private int mTermOrder;

    public String getTermGrade() {
        return mTermGrade;
    }

    public boolean isGradeSet() {
        return mTermGrade != null && mTermGrade.length() > 0;
    }

    public void setTermGrade(String mTermGrade) {
        this.mTermGrade = mTermGrade;
    }

    public String getTermName() {
        return mTermName;
    }

    public void setTermName(String mTermName) {
        this.mTermName = mTermName;
    }

    /**
     * getTermId and setTermId read and write mAssessementId, which holds the assessment order
     * passed in by the caller.
     */
    public int getTermId() {
        return mAssessementId;
    }

    public void setTermId(int mAssessementId) {
        this.mAssessementId = mAssessementId;
    }

    public int getTermOrder() {
        return mTermOrder;
    }

    public void setTermOrder(int termOrder) {
        mTermOrder = termOrder;
    }

    public TeacherTermGrade(){

    }

    public TeacherTermGrade(JSONObject assessment, int assessementId){
        reFill(assessment, assessementId);
    }

    /**
     * Key supplies the term's display name and Value its grade. Absent or null keys leave these
     * fields as they were.
     */
    public void reFill(JSONObject assessment, int assessementId){
        try{
            setTermId(assessementId);
            if(!assessment.isNull("Key"))
                mTermName = assessment.getString("Key");
            if(!assessment.isNull("Value"))
                mTermGrade = assessment.getString("Value");
        }catch(JSONException e){
            Log.e("wu", "parsing TeacherTermGrade error");
            e.printStackTrace();
        }
    }
}
