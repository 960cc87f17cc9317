/*
 * Describes one subject group a teacher works with in a given term, filled from one entry of the
 * grupy_prac array and tagged with the term id supplied by the caller. reFill copies each known
 * key only when it is present and not null, and copyFrom transfers every field, including the
 * database id, from another instance.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class TeacherGroup {
    @Data(primaryKey = true, name = "_id", autoIncrement = true)
    private int mId;

    @Data(name = "TermId")
    private int mTermId;

    @Data(name = "Subject")
    private String mSubject;

    @Data(name = "GroupId")
    private int mGroupId;

    @Data(name = "SprzedmiotId")
    private int mSPrzedmiotId;

    @Data(name = "ZajeciaId")
    private int mZajeciaId;

    @Data(name = "Direction")
    private String mDirection;

    @Data(name = "Type")
    private String mType;

    @Data(name = "SemestrerNumber")
    private int mSemesterNumber;

    @Data(name = "GroupName")
    private String mGroupName;

    @Data(name = "Form")
    private String mForm;

    public TeacherGroup(){

    }

    public TeacherGroup(JSONObject assessment, int termId){
        reFill(assessment, termId);
    }

    /**
     * termId is set before parsing, so it is kept even if a later key fails. Fields whose keys are
     * absent keep their previous values, which on a fresh object means null for text and 0 for
     * numbers. A wrongly typed value, such as text under numer_semestru, throws JSONException,
     * which is logged, and the remaining keys are not read.
     */
    public void reFill(JSONObject assessment, int termId){
        try{
            mTermId = termId;
            if(!assessment.isNull("przedmiot"))
                mSubject = assessment.getString("przedmiot");
            if(!assessment.isNull("forma_zajęć"))
                setForm(assessment.getString("forma_zajęć"));
            if(!assessment.isNull("kierunek"))
                setDirection(assessment.getString("kierunek"));
            if(!assessment.isNull("rodzaj"))
                setType(assessment.getString("rodzaj"));
            if(!assessment.isNull("numer_semestru"))
                setSemesterNumber(assessment.getInt("numer_semestru"));
            if(!assessment.isNull("grupa"))
                setGroupName(assessment.getString("grupa"));
            if(!assessment.isNull("id_grupy"))
                setGroupId(assessment.getInt("id_grupy"));
            if(!assessment.isNull("id_sprzedmiot"))
                setSPrzedmiotId(assessment.getInt("id_sprzedmiot"));
            if(!assessment.isNull("id_zajęcia"))
                setZajeciaId(assessment.getInt("id_zajęcia"));
        }catch(JSONException e){
            Log.e("wu", "parsing Assessment error");
            e.printStackTrace();
        }
    }

    /**
     * Copies every field including mId, so the receiver takes on the source's database identity.
     */
    public void copyFrom(TeacherGroup teacherGroup) {
        mTermId = teacherGroup.getTermId();
        mSubject = teacherGroup.getSubject();
        mDirection = teacherGroup.getDirection();
        mForm = teacherGroup.getForm();
        mGroupId = teacherGroup.getGroupId();
        mGroupName = teacherGroup.getGroupName();
        mId = teacherGroup.getId();
        mSemesterNumber = teacherGroup.getSemesterNumber();
        mSPrzedmiotId = teacherGroup.getSPrzedmiotId();
        mType = teacherGroup.getType();
        mZajeciaId = teacherGroup.getZajeciaId();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * The assessment id is the group id under another name: both of these methods read and write
     * mGroupId.
     */
    public int getAssessmentId() {
        return getGroupId();
    }

    public void setAssessmentId(int assessmentId) {
        setGroupId(assessmentId);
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

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public int getSPrzedmiotId() {
        return mSPrzedmiotId;
    }

    public void setSPrzedmiotId(int sPrzedmiotId) {
        mSPrzedmiotId = sPrzedmiotId;
    }

    public int getZajeciaId() {
        return mZajeciaId;
    }

    public void setZajeciaId(int zajeciaId) {
        mZajeciaId = zajeciaId;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getSemesterNumber() {
        return mSemesterNumber;
    }

    public void setSemesterNumber(int semesterNumber) {
        mSemesterNumber = semesterNumber;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public String getForm() {
        return mForm;
    }

    public void setForm(String form) {
        mForm = form;
    }
}
