/*
 * Holds a teacher's contact data parsed from a JSON object and builds the display line for a title
 * bar. In reFill, only keys that are present and non-null overwrite a field. A JSONException stops
 * parsing and leaves the fields read earlier already updated.
 */
package pl.meldabex.wu.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherPersonalData {	
	
	private String mTitle = "";
	private String mName = "";
	/**
	 * Unlike the other fields, mSurname has no default, so it stays null until "nazwisko" arrives
	 * or a setter runs.
	 */
	private String mSurname;
	private String mInstitute = "";
	private String mEmail = "";
	private String mMobilePhoneNumber = "";
	private String mBussinessPhoneNumber = "";
	private String mAddressForCorrespondence = "";
	
	public TeacherPersonalData(){		
		
	}
	
	public TeacherPersonalData(JSONObject jObject)
	{
		reFill(jObject);		
	}
	
	public void reFill(JSONObject jObject){
		try {
			// Fields set through a setter and fields assigned directly behave the same, because
			// each setter only assigns.
			if (!jObject.isNull("tytul")) setTitle(jObject.getString("tytul"));			
			if (!jObject.isNull("imie")) mName = jObject.getString("imie");			
			if (!jObject.isNull("nazwisko")) mSurname = jObject.getString("nazwisko");
			if (!jObject.isNull("katedra_instytut")) setInstitute(jObject.getString("katedra_instytut"));
			if (!jObject.isNull("email")) mEmail = jObject.getString("email");
			if (!jObject.isNull("telefon_komurkowy")) mMobilePhoneNumber = jObject.getString("telefon_komurkowy");
			if (!jObject.isNull("telefon_sluzbowy")) setBussinessPhoneNumber(jObject.getString("telefon_sluzbowy"));
			if (!jObject.isNull("adres_korespodencyjny")) setAddressForCorrespondence(jObject.getString("adres_korespodencyjny"));			
			
		}
		catch (JSONException e) {			
			e.printStackTrace();
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSurname() {
		return mSurname;
	}

	public void setSurname(String surname) {
		this.mSurname = surname;
	}

	public String getInstitute() {
		return mInstitute;
	}

	public void setInstitute(String institute) {
		this.mInstitute = institute;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getMobilePhoneNumber() {
		return mMobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mMobilePhoneNumber = mobilePhoneNumber;
	}

	public String getBussinessPhoneNumber() {
		return mBussinessPhoneNumber;
	}

	public void setBussinessPhoneNumber(String bussinessPhoneNumber) {
		this.mBussinessPhoneNumber = bussinessPhoneNumber;
	}

	public String getAddressForCorrespondence() {
		return mAddressForCorrespondence;
	}

	public void setAddressForCorrespondence(String addressForCorrespondence) {
		this.mAddressForCorrespondence = addressForCorrespondence;
	}
	
	/**
	 * Builds "title name surname", adding the title and its trailing space only when the title has
	 * non-blank text. For example, title "dr", name "X" and surname "Y" give "dr X Y". A title of
	 * "  " trims to length 0, so the result is "X Y" with no leading space. The title itself is
	 * appended untrimmed.
	 */
	public String getTitleBarText () {
		String ret = "";
		if (mTitle != null && mTitle.trim().length() > 0) ret += mTitle;
		if (ret.length() > 0) ret += " ";
		ret += mName + " " + mSurname;
		
		return ret;
	}
		
 
}
