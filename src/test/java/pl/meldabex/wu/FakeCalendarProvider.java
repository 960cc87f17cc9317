/*
 * Plays the device's calendar content provider for tests. Queries on a path starting with
 * /calendars return one fixed calendar row. Inserted events are kept in memory under ids generated
 * here, and updates and deletes find them by the id at the end of the URI.
 */
package pl.meldabex.wu;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/** The device's calendar provider, which is the host's: one calendar and the events written to it. */
public class FakeCalendarProvider extends ContentProvider {
	/**
	 * Events by id. Ids only grow, so the TreeMap's order is also the order of insertion.
	 */
	final Map<Long, ContentValues> events = new TreeMap<Long, ContentValues>();
	private long nextId = 100;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "ownerAccount" });
		// Any other path, such as the events one, gets an empty cursor with the same three
		// columns.
		if (uri.getPath().startsWith("/calendars"))
			cursor.addRow(new Object[] { 7, "Studia", "anna@wu.example" });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The id is incremented before use, so the first event gets 101.
		events.put(++nextId, values);
		return ContentUris.withAppendedId(uri, nextId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		long id = ContentUris.parseId(uri);
		if (!events.containsKey(id))
			return 0;
		// Merges the new values into the stored ones rather than replacing them. An unknown id
		// changes nothing and reports zero rows.
		events.get(id).putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
