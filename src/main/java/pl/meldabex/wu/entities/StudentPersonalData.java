/*
 * Holds a student's personal data and correspondence address, parsed from a JSON object. reFill
 * copies each value it finds into a field. It also passes the field-of-study id to
 * Preferences.setFieldOfStudyId, which is state kept outside the instance. Most String fields
 * start as empty strings, so their getters return "" when a key never arrived. The address is kept
 * both as separate parts and as one preformatted string.
 */
package pl.meldabex.wu.entities;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.singletons.Preferences;

public class StudentPersonalData {
	
	private int mFieldOfStudyId;
	private String mFacultyName = "";
	private String mFieldOfStudyName = "";
	private String mName = "";
	/**
	 * Unlike the other String fields, mSurname has no default, so getSurname returns null until a
	 * value is set.
	 */
	private String mSurname;
	private String mAlbumNumber = "";
	private String mEmail = "";
	private String mEmail2 = "";
	private String mMobilePhoneNumber = "";
	private String mHomePhoneNumber = "";
	private String mCity = "";
	private String mPostalCode = "";
	private String mHouseNumber = "";
	private String mFlatNumber = "";
	private String mPostOfficeName = "";
	private String mStreet = "";
	private String mAddressFormated = "";
	
	public StudentPersonalData(){		
		
	}
	
	public StudentPersonalData(JSONObject jObject)
	{
		reFill(jObject);		
	}
	
	/**
	 * A field is overwritten only when its key is present and non-null; otherwise the earlier
	 * value stays, so a second call merges data rather than resetting it. On a JSONException,
	 * fields read before the failing key keep their new values and the rest are untouched. The
	 * error is only printed.
	 */
	public void reFill(JSONObject jObject){
		try {
			if (!jObject.isNull("przyn")) {
				// Preferences is updated only when "przyn" is present and only after getInt
				// succeeds. A value that makes getInt throw leaves both the field and Preferences
				// unchanged.
				mFieldOfStudyId = jObject.getInt("przyn");
				Preferences.setFieldOfStudyId(mFieldOfStudyId);
			}
			if (!jObject.isNull("wydzial")) mFacultyName = jObject.getString("wydzial");
			if (!jObject.isNull("kierunek")) mFieldOfStudyName = jObject.getString("kierunek");
			if (!jObject.isNull("imie")) mName = jObject.getString("imie");			
			if (!jObject.isNull("nazwisko")) mSurname = jObject.getString("nazwisko");
			if (!jObject.isNull("nr_albumu")) mAlbumNumber = jObject.getString("nr_albumu");
			if (!jObject.isNull("email")) mEmail = jObject.getString("email");
			if (!jObject.isNull("email2")) mEmail2 = jObject.getString("email2");
			if (!jObject.isNull("telefon_kom")) mMobilePhoneNumber = jObject.getString("telefon_kom");
			if (!jObject.isNull("telefon_dom")) mHomePhoneNumber = jObject.getString("telefon_dom");
			// The address parts come from a nested object. If that object is absent or null, all
			// six parts keep their previous values.
			if (!jObject.isNull("adres_do_korespondencji"))
			{
				JSONObject jObject2 = jObject.getJSONObject("adres_do_korespondencji");
				if (!jObject2.isNull("miejscowosc")) mCity = jObject2.getString("miejscowosc");
				if (!jObject2.isNull("kod")) mPostalCode = jObject2.getString("kod");
				if (!jObject2.isNull("nr_dom")) mHouseNumber = jObject2.getString("nr_dom");
				if (!jObject2.isNull("nr_miesz")) mFlatNumber = jObject2.getString("nr_miesz");
				if (!jObject2.isNull("poczta")) mPostOfficeName = jObject2.getString("poczta");
				if (!jObject2.isNull("ulica")) mStreet = jObject2.getString("ulica");
			}
			// The formatted address is read on its own and is not built from the parts above.
			if (!jObject.isNull("adres_do_korespondencji_format")) mAddressFormated = jObject.getString("adres_do_korespondencji_format");
		}
		catch (JSONException e) {			
			e.printStackTrace();
		}
	}

	public String getFacultyName() {
		return mFacultyName;
	}

	public void setFacultyName(String facultyName) {
		this.mFacultyName = facultyName;
	}

	public String getFieldOfStudyName() {
		return mFieldOfStudyName;
	}

	public void setFieldOfStudyName(String fieldOfStudyName) {
		this.mFieldOfStudyName = fieldOfStudyName;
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

	public String getAlbumNumber() {
		return mAlbumNumber;
	}

	public void setAlbumNumber(String albumNumber) {
		this.mAlbumNumber = albumNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getEmail2() {
		return mEmail2;
	}

	public void setEmail2(String email2) {
		this.mEmail2 = email2;
	}

	public String getMobilePhoneNumber() {
		return mMobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mMobilePhoneNumber = mobilePhoneNumber;
	}

	public String getHomePhoneNumber() {
		return mHomePhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.mHomePhoneNumber = homePhoneNumber;
	}

	public int getFieldOfStudyId() {
		return mFieldOfStudyId;
	}

	public void setFieldOfStudyId(int fieldOfStudyId) {
		this.mFieldOfStudyId = fieldOfStudyId;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public String getPostalCode() {
		return mPostalCode;
	}

	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}

	public String getHouseNumber() {
		return mHouseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.mHouseNumber = houseNumber;
	}

	public String getFlatNumber() {
		return mFlatNumber;
	}
	
	/**
	 * Returns the preformatted string as received. Setting the separate address parts does not
	 * change it.
	 */
	public String getAddressFormatted() {
		return mAddressFormated;
	}

	public void setFlatNumber(String flatNumber) {
		this.mFlatNumber = flatNumber;
	}

	public String getPostOfficeName() {
		return mPostOfficeName;
	}

	public void setPostOfficeName(String postOfficeName) {
		this.mPostOfficeName = postOfficeName;
	}

	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String street) {
		this.mStreet = street;
	}
	

}
