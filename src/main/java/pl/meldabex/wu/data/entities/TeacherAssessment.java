/*
 * Holds one student's row in a teacher's assessment list for a term and group, filled from a JSON
 * object, and turns that object's grades into TeacherTermGrade rows. The JSON constructor or
 * reFill sets the personal fields, and the constructor then sets the term, group, subject and
 * class ids passed by the caller. Afterwards, registerGrades appends each non-empty grade to the
 * in-memory list and saves it through the SQLite handler from Globals. The grade list has no @Data
 * annotation, and getLastTermScore reads only from it, so it returns an empty string until
 * registerGrades has added something.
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

public class TeacherAssessment {
    @Data(primaryKey = true, name = "_id", autoIncrement = true)
    private int mId;

    @Data(name = "Lp")
    private int mLp;

    @Data(name = "TermId")
    private int mTermId;

    @Data(name = "FName")
    private String mFName;

    @Data(name = "Name")
    private String mName;

    @Data(name = "AlbumNumber")
    private String mAlbumNumber;

    @Data(name = "Points")
    private String mPoints;

    @Data(name = "GrupaId")
    private int mGrupaId;

    @Data(name = "SPrzedmiotId")
    private int mSPrzedmiotId;

    @Data(name = "ZajeciaId")
    private int mZajeciaId;

    /**
     * Grades collected by registerGrades, in the order they were added. Both constructors start it
     * empty, but setListOfGrages can replace it, including with null.
     */
    private List<TeacherTermGrade> listOfGrages;

    public TeacherAssessment() {
        setListOfGrages(new ArrayList<TeacherTermGrade>());
    }

    /**
     * Parses the personal fields first, then sets the four ids from the caller's values, since
     * reFill does not read them from JSON.
     */
    public TeacherAssessment(JSONObject assessment, int termId, int grupaId, int sPrzedmiotId, int zajeciaId) {
        setListOfGrages(new ArrayList<TeacherTermGrade>());
        reFill(assessment);
        mTermId = termId;
        mGrupaId = grupaId;
        mSPrzedmiotId = sPrzedmiotId;
        mZajeciaId = zajeciaId;
    }

    /**
     * Accepts two JSON shapes: an array under terminy_oceny whose entries TeacherTermGrade reads
     * from Key and Value, or up to four flat keys ocena_termin_1 to ocena_termin_4 whose term
     * names come from string resources. Every grade gets assessmentOrder as its AssessementId, and
     * only grades with non-empty text are listed and saved. Calling it twice appends and saves the
     * same grades again. A JSONException stops processing, but grades added before it stay in the
     * list and in the database.
     */
    public void registerGrades(Context context, JSONObject assessment, int assessmentOrder){
        try {
            if(assessment.isNull("terminy_oceny") == false){
                JSONArray termGradesJSON = assessment.getJSONArray("terminy_oceny");

                for(int i = 0; i < termGradesJSON.length(); i++){
                    TeacherTermGrade termGrade = new TeacherTermGrade(termGradesJSON.getJSONObject(i), assessmentOrder);
                    // The order is the array index, not a count of kept grades, so if entry 1 has
                    // an empty grade the kept grades have orders 0 and 2.
                    termGrade.setTermOrder(i);

                    if(termGrade.isGradeSet()) {
                        getListOfGrages().add(termGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(termGrade);
                    }
                }
            }else{
                //ocena_termin_N
                if(assessment.isNull("ocena_termin_1") == false){
                    // Each flat key maps to a fixed order from 0 to 3 whether or not the earlier
                    // keys are present, matching the index numbering of the array branch.
                    TeacherTermGrade termGrade = new TeacherTermGrade();
                    termGrade.setTermId(assessmentOrder);
                    termGrade.setTermGrade(assessment.getString("ocena_termin_1"));
                    termGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_1));
                    termGrade.setTermOrder(0);
                    if(termGrade.isGradeSet()) {
                        getListOfGrages().add(termGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(termGrade);
                    }
                }
                if(assessment.isNull("ocena_termin_2") == false){
                    TeacherTermGrade termGrade = new TeacherTermGrade();
                    termGrade.setTermId(assessmentOrder);
                    termGrade.setTermGrade(assessment.getString("ocena_termin_2"));
                    termGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_2));
                    termGrade.setTermOrder(1);
                    if(termGrade.isGradeSet()) {
                        getListOfGrages().add(termGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(termGrade);
                    }
                }
                if(assessment.isNull("ocena_termin_3") == false){
                    TeacherTermGrade termGrade = new TeacherTermGrade();
                    termGrade.setTermId(assessmentOrder);
                    termGrade.setTermGrade(assessment.getString("ocena_termin_3"));
                    termGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_3));
                    termGrade.setTermOrder(2);
                    if(termGrade.isGradeSet()) {
                        getListOfGrages().add(termGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(termGrade);
                    }
                }
                if(assessment.isNull("ocena_termin_4") == false){
                    TeacherTermGrade termGrade = new TeacherTermGrade();
                    termGrade.setTermId(assessmentOrder);
                    termGrade.setTermGrade(assessment.getString("ocena_termin_4"));
                    termGrade.setTermName(context.getString(R.string.ASSESSMENT_DETAILS_TERM_4));
                    termGrade.setTermOrder(3);
                    if(termGrade.isGradeSet()) {
                        getListOfGrages().add(termGrade);
                        Globals.getSQLiteHandler(context, TeacherTermGrade.class).save(termGrade);
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Each key is copied only when present and not JSON null, so a missing key keeps the field's
     * previous value instead of clearing it. A wrongly typed value, such as non-numeric text under
     * lp, throws JSONException, which is logged, and the keys after it are not read.
     */
    public void reFill(JSONObject assessment) {
        try {
            if(assessment.isNull("lp") == false)
                mLp = assessment.getInt("lp");
            if(assessment.isNull("imię") == false)
                mFName = assessment.getString("imię");
            if(assessment.isNull("nazwisko") == false)
                mName = assessment.getString("nazwisko");
            if(assessment.isNull("nr_albumu") == false)
                mAlbumNumber = assessment.getString("nr_albumu");
            if(assessment.isNull("punkty") == false)
                mPoints = assessment.getString("punkty");
        }catch (JSONException e){
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }

    /**
     * Copies the term id, names, album number, points and the three other ids, but not mId, mLp or
     * the grade list, so the receiver keeps its own database id, lp value and grades.
     */
    public void copyFrom(TeacherAssessment termAssessment) {
        mTermId = termAssessment.getTermId();
        mFName = termAssessment.getFName();
        mName = termAssessment.getName();
        mAlbumNumber = termAssessment.getAlbumNumber();
        mPoints = termAssessment.getPoints();
        mGrupaId = termAssessment.getGrupaId();
        mSPrzedmiotId = termAssessment.getSPrzedmiotId();
        mZajeciaId = termAssessment.getZajeciaId();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Reads mLp, stored under the Lp column; setLpId writes the same field.
     */
    public int getLpId() {
        return mLp;
    }

    public void setLpId(int lpId) {
        mLp = lpId;
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int termId) {
        mTermId = termId;
    }

    public String getFName() {
        return mFName;
    }

    public void setFName(String FName) {
        mFName = FName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAlbumNumber() {
        return mAlbumNumber;
    }

    public void setAlbumNumber(String albumNumber) {
        mAlbumNumber = albumNumber;
    }

    public String getPoints() {
        return mPoints;
    }

    public void setPoints(String points) {
        mPoints = points;
    }

    /**
     * Returns the grade of the last entry added, which after registerGrades is the kept grade with
     * the highest term order. With no grades, or a null list, it returns an empty string.
     */
    public String getLastTermScore(){
        if(listOfGrages != null && listOfGrages.size() > 0){
            return listOfGrages.get(listOfGrages.size()-1).getTermGrade();
        }
        return "";
    }

    public int getGrupaId() {
        return mGrupaId;
    }

    public void setGrupaId(int grupaId) {
        mGrupaId = grupaId;
    }

    public int getSPrzedmiotId() {
        return mSPrzedmiotId;
    }

    public void setSPrzedmiotId(int mSPrzedmiotId) {
        this.mSPrzedmiotId = mSPrzedmiotId;
    }

    public int getZajeciaId() {
        return mZajeciaId;
    }

    public void setZajeciaId(int mZajeciaId) {
        this.mZajeciaId = mZajeciaId;
    }

    public List<TeacherTermGrade> getListOfGrages() {
        return listOfGrages;
    }

    public void setListOfGrages(List<TeacherTermGrade> listOfGrages) {
        this.listOfGrages = listOfGrages;
    }
}
