/*
 * Represents a game with a name, a description and a time window held as strings. Objects are
 * filled from JSON with Polish keys by reFill. getAllGames loads only the games whose window
 * contains the current moment, comparing the stored strings in SQL. copyFrom updates the
 * descriptive fields and leaves both ids untouched.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.singletons.Globals;

public class Game {
	@Data(name="_id", primaryKey=true, autoIncrement=true)
	private int mId;
	@Data(name="Description")
	private String mDescription;
	@Data(name="GameId")
	private int mGameId;
	@Data(name="Name")
	private String mName;
	/**
	 * Both bounds are TEXT columns compared as strings in getAllGames, so the comparison only
	 * orders correctly when they use the "yyyy-MM-dd HH:mm" layout.
	 */
	@Data(name="DateFrom")
	private String mDateFrom;
	@Data(name="DateTo")
	private String mDateTo;

	public Game() {

	}

	public Game(JSONObject jo) {
		reFill(jo);
	}

	/**
	 * Keys that are missing or null leave their fields unchanged.
	 */
	public void reFill(JSONObject jo) {
		try {
			if (!jo.isNull("GraID")) { mGameId = jo.getInt("GraID"); }
			if (!jo.isNull("Nazwa")) { mName = jo.getString("Nazwa"); }
			if (!jo.isNull("DataOd")) { mDateFrom = jo.getString("DataOd"); }
			if (!jo.isNull("DataDo")) { mDateTo = jo.getString("DataDo"); }
			if (!jo.isNull("Opis")) { mDescription = jo.getString("Opis"); }

		} catch (JSONException e) {
			Log.e("wu", "parsing Game error");
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getGameId() {
		return mGameId;
	}

	public void setGameId(int gameId) {
		mGameId = gameId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDateFrom() {
		return mDateFrom;
	}

	public void setDateFrom(String dateFrom) {
		mDateFrom = dateFrom;
	}

	public String getDateTo() {
		return mDateTo;
	}

	public void setDateTo(String dateTo) {
		mDateTo = dateTo;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Formats the current time twice from the same Calendar instant, so both placeholders receive
	 * the same string; a game is returned when DateFrom <= now <= DateTo, with both ends
	 * inclusive.
	 */
	@SuppressWarnings("rawtypes")
	public static List<Game> getAllGames(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();

		List<Game> result = new ArrayList<Game>();

		List tmpList = Globals.getSQLiteHandler(context, Game.class).load("DateFrom <= ?  AND DateTo >= ?", new String[] {sdf.format(c.getTime()), sdf.format(c.getTime())}, null, null, null);
		for (int i = 0; i < tmpList.size(); i++) {
			result.add((Game)tmpList.get(i));
		}

		return result;
	}

	/**
	 * Copies name, dates and description only; mId and mGameId keep the target's values.
	 */
	public void copyFrom(Game game) {
		mName = game.getName();
		mDateFrom = game.getDateFrom();
		mDateTo = game.getDateTo();
		mDescription = game.getDescription();
	}
}
