/*
 * Represents one academic term read from JSON and builds from it the numeric term id used to tag
 * the term's groups. reFill must run before registerGroups, because registerGroups deletes and
 * saves TeacherGroup rows keyed by mTermId, which reFill computes from rok_akademicki and letni.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class TeacherTerm {
    @Data(primaryKey = true, name = "_id", autoIncrement = true)
    private int mId;

    @Data(name = "TermId")
    private int mTermId;

    @Data(name = "SemesterType")
    private String mSemesterType;

    @Data(name = "Year")
    private String mYear;

    @Data(name = "NameOfSemesterType")
    private String mNameOfSemesterType;

    public TeacherTerm(){}
    public TeacherTerm(JSONObject term){
        reFill(term);
    }

    public void reFill(JSONObject term){
        try{
            if(!term.isNull("letni"))
                mSemesterType = term.getString("letni");
            if(!term.isNull("rok_akademicki"))
                mYear = term.getString("rok_akademicki");
            if(!term.isNull("nazwa_pory_roku"))
                setNameOfSemesterType(term.getString("nazwa_pory_roku"));


            // Both strings must parse as integers. If either key was absent on a fresh object, its
            // field is null, so parseInt throws NumberFormatException, and mTermId keeps its
            // previous value, which is 0 for a new object.
            try {
                int year = Integer.parseInt(mYear);
                int termOrder = 0;
                // Any positive letni value counts as summer, while zero or a negative value leaves
                // termOrder at 0. For a year value of 100, the summer term gets id 100 + 32768 =
                // 32868 and the other term gets 100.
                if(Integer.parseInt(mSemesterType) > 0)
                    termOrder = 1;

                // year in the low bits, summer flag at bit 15
                mTermId = year + 32768 * termOrder;
            }catch (NumberFormatException e){
                Log.e("wu", "TeacherTerm.reFill error");
                e.printStackTrace();
            }

        }catch(JSONException e){
            Log.e("wu", "parsing Term error");
            e.printStackTrace();
        }
    }

    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int termId) {
        mTermId = termId;
    }

    public String getSemestrType() {
        return mSemesterType;
    }

    public void setSemestrType(String semestrType) {
        mSemesterType = semestrType;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public String getNameOfSemesterType() {
        return mNameOfSemesterType;
    }

    public void setNameOfSemesterType(String nameOfSemesterType) {
        mNameOfSemesterType = nameOfSemesterType;
    }

    /**
     * Clears every stored group of this term first, even when grupy_prac turns out to be absent,
     * so a response without that key leaves the term with no groups. Each array entry then becomes
     * a TeacherGroup tagged with mTermId and is saved. Any exception, from JSON or from the
     * database, is logged and stops the loop, and groups saved before it are kept.
     */
    public void registerGroups(Context context, JSONObject termObjects){
        try {

            Globals.getSQLiteHandler(context, TeacherGroup.class).delete("TermId = ?", new String[]{String.valueOf(mTermId)});

            JSONArray groups = null;

            if(termObjects.isNull("grupy_prac") == false) {
                groups = termObjects.getJSONArray("grupy_prac");
            } else {
                return;
            }

            for(int index = 0; index < groups.length(); index++){
                TeacherGroup teacherGroup = new TeacherGroup(groups.getJSONObject(index), mTermId);
                Globals.getSQLiteHandler(context, TeacherGroup.class).save(teacherGroup);
            }

        }catch (Exception e){
            Log.e("wu", "TeacherTerm.registerAssessments error");
            e.printStackTrace();
        }
    }

    /**
     * Copies the four parsed fields but not mId.
     */
    public void copyFrom(TeacherTerm term) {
        mTermId = term.getTermId();
        mSemesterType = term.getSemestrType();
        mYear = term.getYear();
        mNameOfSemesterType = term.getNameOfSemesterType();
    }
}
