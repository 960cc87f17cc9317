/*
 * Wraps one search result, either a teacher or a student, parsed from a JSON object. It keeps that
 * object so toJSONString can return its JSON text.
 */
package pl.meldabex.wu.entities;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.singletons.Utils;

public class SearchItem {
	
	//teacher
	
	
	public int mId;
	public String mImie;	
	public String mNazwisko;	
	public String mTytul;	
	public String mStanowisko;	
	public String mEmail;	
	public String mTelefon;	
	public Bitmap mPhoto;
	
	//student
	
	public String mRodzaj;	
	public String mWydzial;	
	public String mKierunek;	
	public String mNumerAlbumu;	
	public String mSemestr;	
	public String mPhotoUrl;	
	public String mTyp;	
	
	public boolean isTeacher = true;
	
	private JSONObject mJObject;
	
	/**
	 * id, nazwisko and imie are read for both kinds, and the flag picks which other keys are read.
	 * Fields of the other kind stay null. mJObject is set last, only after every read succeeds.
	 */
	public SearchItem(JSONObject jObject, boolean isTeacher){
		
		this.isTeacher = isTeacher;
		try {
			mId = jObject.getInt("id");
			mNazwisko = Utils.getString(jObject, "nazwisko");
			mImie = Utils.getString(jObject, "imie");
			if (isTeacher)
			{
				mTytul = Utils.getString(jObject, "tytul");
				mStanowisko = Utils.getString(jObject, "stanowisko");
				mEmail = Utils.getString(jObject, "email");					
				mTelefon = Utils.getString(jObject, "telefon");
			}
			else
			{
				mKierunek = Utils.getString(jObject, "kierunek");
				mNumerAlbumu = Utils.getString(jObject, "numer_albumu");				
				// Backslashes in the photo path become forward slashes; for example, a\b.jpg
				// becomes a/b.jpg.
				mPhotoUrl = Utils.getString(jObject, "photo").replace("\\","/");
				mRodzaj = Utils.getString(jObject, "rodzaj");
				mSemestr = Utils.getString(jObject, "semestr");
				mTyp = Utils.getString(jObject, "typ");
				mWydzial = Utils.getString(jObject, "wydzial");
			}
			
			mJObject = jObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public String toJSONString(){
		return mJObject.toString();
	}

}
