/*
 * Represents one class slot in a teacher's timetable, built either from a timetable JSON object
 * for a given login or as a bare header row for list display. The JSON constructor reads the
 * required keys, keeps the raw date in mOriginalTimetableDate and rewrites mData from a dotted
 * day-month-year form to year-month-day. registerInDatabase then replaces any stored row that has
 * the same timetable id with this object.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class TeacherCourse {
    @Data(primaryKey = true, name = "_id", autoIncrement = true)
    private int mId;

    @Data(name = "TimetableId")
    private int mTimetableId;

    @Data(name = "Od")
    private String mOd;

    @Data(name = "Do")
    private String mDo;

    @Data(name = "Data")
    private String mData;

    @Data(name = "Sala")
    private String mSala;

    public boolean isHeader = false;

    @Data(name = "Budynek")
    private String mBudynek;

    @Data(name = "Przedmiot")
    private String mPrzedmiot;

    @Data(name = "Grupa")
    private String mGrupa;

    @Data(name = "Forma")
    private String mForma;

    @Data(name = "Header")
    private String mHeader;

    @Data(name = "IdPietro")
    private int mIdPietro;

    @Data(name = "IdSala")
    private int mIdSala;

    @Data(name = "Rodzaj")
    private String mRodzaj;

    @Data(name = "Login")
    private String mLogin;

    @Data(name = "OriginalTimetableDate")
    private String mOriginalTimetableDate;

    public String getmHeader() {
        return mHeader;
    }

    public void setmHeader(String mHeader) {
        this.mHeader = mHeader;
    }

    /**
     * Header rows set only mHeader and isHeader; every other field keeps its default of null or
     * zero.
     */
    public TeacherCourse(String header) {
        setmHeader(header);
        isHeader = true;
    }

    public TeacherCourse(){}

    /**
     * The keys idZajElem through budynek are read with getInt or getString, which throw when a key
     * is missing. The exception is caught, so the fields after the failing key stay unset and the
     * date rewrite below is skipped. idPietro, idSala and rodzaj are optional and stay 0 or null
     * when absent or null.
     */
    public TeacherCourse(JSONObject course, String login){
        try {
            setmTimetableId(course.getInt("idZajElem"));
            setmPrzedmiot(course.getString("przedmiot"));
            setmGrupa(course.getString("grupa"));
            setmForma(course.getString("forma"));
            setmOd(course.getString("od"));
            setmDo(course.getString("do"));
            setmData(course.getString("data"));
            setmSala(course.getString("sala"));
            setmBudynek(course.getString("budynek"));
            mLogin = login;
            if(!course.isNull("idPietro"))
                setmIdPietro(course.getInt("idPietro"));
            if(!course.isNull("idSala"))
                setmIdSala(course.getInt("idSala"));
            if(!course.isNull("rodzaj"))
                setmRodzaj(course.getString("rodzaj"));

            // Read separately from mData so that the unconverted text survives the rewrite below.
            mOriginalTimetableDate = course.getString("data");
            // dd.MM.yyyy -> yyyy-MM-dd
            if(mData.contains(".")) {
                // The fixed positions assume a two-digit day, a two-digit month and a four-digit
                // year. A dotted string shorter than ten characters throws
                // StringIndexOutOfBoundsException, which the JSONException handler does not catch.
                // A value without a dot is kept unchanged.
                String day = mData.substring(0, 2);
                String month = mData.substring(3, 5);
                String year = mData.substring(6, 10);
                mData = year + "-" + month + "-" + day;
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    private int getmId() {
        return mId;
    }

    private void setmId(int mId) {
        this.mId = mId;
    }

    public int getmIdSala() {
        return mIdSala;
    }

    public void setmIdSala(int mIdSala) {
        this.mIdSala = mIdSala;
    }

    public int getmIdPietro() {
        return mIdPietro;
    }

    public void setmIdPietro(int mIdPietro) {
        this.mIdPietro = mIdPietro;
    }

    public String getmBudynek() {
        return mBudynek;
    }

    public void setmBudynek(String mBudynek) {
        this.mBudynek = mBudynek;
    }

    public String getmSala() {
        return mSala;
    }

    public void setmSala(String mSala) {
        this.mSala = mSala;
    }

    public String getmData() {
        return mData;
    }

    public void setmData(String mData) {
        this.mData = mData;
    }

    public String getmDo() {
        return mDo;
    }

    public void setmDo(String mDo) {
        this.mDo = mDo;
    }

    public String getmOd() {
        return mOd;
    }

    public void setmOd(String mOd) {
        this.mOd = mOd;
    }

    public String getmRodzaj() {
        return mRodzaj;
    }

    public void setmRodzaj(String mRodzaj) {
        this.mRodzaj = mRodzaj;
    }

    public String getmForma() {
        return mForma;
    }

    public void setmForma(String mForma) {
        this.mForma = mForma;
    }

    public String getmGrupa() {
        return mGrupa;
    }

    public void setmGrupa(String mGrupa) {
        this.mGrupa = mGrupa;
    }

    public String getmPrzedmiot() {
        return mPrzedmiot;
    }

    public void setmPrzedmiot(String mPrzedmiot) {
        this.mPrzedmiot = mPrzedmiot;
    }

    private int getmTimetableId() {
        return mTimetableId;
    }

    private void setmTimetableId(int mTimetableId) {
        this.mTimetableId = mTimetableId;
    }

    public void setLogin(String mLogin) {
        this.mLogin = mLogin;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setOriginalTimetableDate(String mOriginalTimetableDate) {
        this.mOriginalTimetableDate = mOriginalTimetableDate;
    }

    public String getOriginalTimetableDate() {
        return mOriginalTimetableDate;
    }

    /**
     * Deleting before saving makes a re-downloaded slot replace its earlier row instead of adding
     * a duplicate. Saving first would let the delete remove the newly saved row as well, since it
     * has the same TimetableId.
     */
    public void registerInDatabase(Context context) {
        Globals.getSQLiteHandler(context, TeacherCourse.class).delete("TimetableId = ?", new String[]{String.valueOf(mTimetableId)});
        Globals.getSQLiteHandler(context, TeacherCourse.class).save(this);
    }
}
