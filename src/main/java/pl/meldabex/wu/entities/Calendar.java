/*
 * Holds one device calendar's id, name and owner, set once in the constructor; there are no
 * setters, so the values never change.
 */
package pl.meldabex.wu.entities;

/*
 * Kalendarz urzadzenia: id, nazwa i wlasciciel
 */
public class Calendar {
	private String mId;
	private String mName;
	private String mOwner;

	public Calendar(String id, String name, String owner) {
		mId = id;
		mName = name;
		mOwner = owner;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getOwner() {
		return mOwner;
	}
}
