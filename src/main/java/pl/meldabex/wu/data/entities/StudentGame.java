/*
 * Maps one student's play-through of a game to a database row through @Data column annotations,
 * with the table named after the class's simple name. The instance methods follow the stored ids:
 * getGame loads the game by GameId, and getNextGameStage finds the stage that follows
 * LastGameStageId in that game's StageOrder. The static helpers act on the whole table.
 * finishedAllGames marks every row finished, after which getUnfinishedGame returns null until a
 * row with Finished "0" is stored again.
 */
package pl.meldabex.wu.data.entities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import pl.meldabex.wu.data.Data;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.singletons.Globals;

public class StudentGame {

	@Data(name = "GameId")
	private int mGameId;

	@Data(name = "LastGameStageId")
	private int mLastGameStageId = 0;

	@Data(name = "StartDate")
	private String mStartDate;

	@Data(name = "DateOfLastActivity")
	private String mDateOfLastActivity;

	/**
	 * setFinished stores this as the text "1" or "0", and getFinished treats any value other than
	 * "0" as finished.
	 */
	@Data(name = "Finished")
	private String mFinished;

	@Data(primaryKey = true, autoIncrement = true, name = "_id")
	private int mId;

	public int getId() {
		return mId;
	}

	public void setId(int aId) {
		this.mId = aId;
	}

	public int getGameId() {
		return mGameId;
	}

	public void setGameId(int aGameId) {
		this.mGameId = aGameId;
	}

	public int getLastGameStageId() {
		return mLastGameStageId;
	}

	public void setLastGameStageId(int aLastGameStageId) {
		this.mLastGameStageId = aLastGameStageId;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public void setStartDate(String aStartDate) {
		this.mStartDate = aStartDate;
	}

	public String getDateOfLastActivity() {
		return mDateOfLastActivity;
	}

	public void setDateOfLastActivity(String aDateOfLastActivity) {
		this.mDateOfLastActivity = aDateOfLastActivity;
	}

	public boolean getFinished() {
		return mFinished.equals("0") ? false: true;
	}

	public void setFinished(boolean aFinished) {
		this.mFinished = aFinished ? "1" : "0";
	}

	public Game getGame(Context context) {
		List<Object> games = Globals.getSQLiteHandler(context, Game.class)
				.load("GameId = ?  ", new String[] { String.valueOf(mGameId) }, null, null, null);
		// Returns the first matching row, or null when no game has this GameId.
		return (Game) (games.size() > 0 ? games.get(0) : null);
	}

	public GameStage getNextGameStage(Context cnt) {
		SQLiteDatabase sqldb = Globals.getSQLDatabase(cnt);

		GameStage gsStage = SQLUtils.getGameStage(null, mLastGameStageId);
		String wc = "SELECT _id FROM " + GameStage.class.getSimpleName()
				+ " WHERE GameId = ? AND StageOrder > ? ORDER BY StageOrder ASC ";
		Integer id = 0;
		Cursor cr = sqldb.rawQuery(wc, new String[] { String.valueOf(mGameId),
				String.valueOf(gsStage != null ? gsStage.getStageOrder() : 0) });
		if (cr.moveToNext()) {
			id = cr.getInt(0);
		}
		cr.close();
		if (id > 0) {
			return Globals.getSQLiteHandler(cnt, GameStage.class).load(id);
		}
		return null;
	}

	public static void finishedAllGames(Context cnt) {
		SQLiteDatabase sqldb = Globals.getSQLDatabase(cnt);
		String wc = "UPDATE  " + StudentGame.class.getSimpleName()
				+ " SET Finished = 1 ";
		sqldb.execSQL(wc);
	}

	public static StudentGame getUnfinishedGame(Context cnt) {
		SQLiteDatabase sqldb = Globals.getSQLDatabase(cnt);
		String wc = "SELECT _id FROM " + StudentGame.class.getSimpleName()
				+ " WHERE Finished = ? ";
		// An id of 0 stands for no row. The query has no ORDER BY, so when several rows are
		// unfinished, which one comes first is not fixed.
		Integer id = 0;
		Cursor cr = sqldb.rawQuery(wc, new String[] { "0" });
		if (cr.moveToNext()) {
			id = cr.getInt(0);
		}
		cr.close();
		if (id > 0) {
			return Globals.getSQLiteHandler(cnt, StudentGame.class).load(id);
		}
		return null;
	}
}
