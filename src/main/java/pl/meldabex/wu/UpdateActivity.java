/*
 * Lets the user pick which kinds of university data to refresh from the backend, then fetches them
 * one at a time and writes each into local SQLite tables or preferences. Each checkbox listener
 * appends steps to updateElements; checkUpdate takes the head step, shows that row's progress bar
 * and sends one request through Globals.getBackend(). The matching Backend.Callback stores the
 * answer and calls checkUpdate again (for the timetable, the parsing task it starts does this), so
 * a run keeps one request outstanding at a time until the queue is empty. Answers are matched
 * against the latest request id of their kind, and the mCancel flag makes the next callback reset
 * the run. A second constructor builds a screenless instance in service mode, where single steps
 * are started by UpdateElem and reported through local broadcasts instead of views.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.Building;
import pl.meldabex.wu.data.entities.BuildingFloor;
import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.Information;
import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.data.entities.Term;
import pl.meldabex.wu.singletons.CalendarUtils;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class UpdateActivity extends BaseActivity {
    /**
     * Each data kind has a group view that wraps its whole row, so the row can be hidden in demo
     * mode or when the screen is opened for one source screen.
     */
    private ViewGroup mProfileGroup;
    private ViewGroup mPaymentGroup;
    private ViewGroup mTimetableGroup;
    private ViewGroup mGamesGroup;
    private ViewGroup mAssessmentsGroup;
    private ViewGroup mNewsGroup;
    private ViewGroup mInformationsGroup;
    private ViewGroup mRoomsGroup;
    private ViewGroup mBuildingsGroup;


    /**
     * For each kind, the progress bar is shown while its request runs, the checkbox selects the
     * kind and is cleared once its data is stored, and the info text appears when the step
     * succeeded.
     */
    private ProgressBar mProfileProgressBar;
    private CheckBox    mProfileCheckbox;
    private TextView    mProfileInfo;

    private ProgressBar mPaymentProgressBar;
    private CheckBox    mPaymentCheckbox;
    private TextView    mPaymentInfo;

    private ProgressBar mTimetableProgressBar;
    private CheckBox    mTimetableCheckbox;
    private TextView    mTimetableInfo;

    private ProgressBar mGamesProgressBar;
    private CheckBox    mGamesCheckbox;
    private TextView    mGamesInfo;

    private ProgressBar mAssessmentsProgressBar;
    private CheckBox    mAssessmentsCheckbox;
    private TextView    mAssessmentsInfo;

    private ProgressBar mRoomsProgressBar;
    private CheckBox    mRoomsCheckbox;
    private TextView    mRoomsInfo;

    private ProgressBar mBuildingsProgressBar;
    private CheckBox    mBuildingsCheckbox;
    private TextView    mBuildingsInfo;

    private ProgressBar mNewsProgressBar;
    private CheckBox    mNewsCheckbox;
    private TextView    mNewsInfo;

    private ProgressBar mInformationsProgressBar;
    private CheckBox    mInformationsCheckbox;
    private TextView    mInformationsInfo;

    /**
     * While a run is active Update is disabled and Cancel enabled; setEnabled also dims whichever
     * one is disabled.
     */
    Button              mCancelButton;
    Button              mUpdateButton;

    /**
     * Simple class name of the screen that opened this one, or empty; when set, only that screen's
     * row is offered and ticked.
     */
    private String      mSourceActivity;

    /**
     * Id returned by the backend for the latest request of each kind. A callback acts only when
     * its requestId equals the stored one, so an answer to an older request of the same kind is
     * dropped without touching the screen or the queue.
     */
    private int mGameRequestId     = 0;
    private int mProfileRequestId  = 0;
    private int mPaymentRequestId  = 0;
    private int mAcademicRequestId = 0;
    private int mTimetableRequestId = 0;
    private int mTermsRequestId = 0;
    private int mAssessmentsRequestId = 0;
    private int mNewsRequestId = 0;
    private int mInformationsRequestId = 0;
    private int mRoomsRequestId = 0;
    private int mBuildingsRequestId = 0;

    /**
     * mStarted stops the checkbox listeners from adding steps once a run is under way. mCancel is
     * set by the Cancel button and read by the next callback, and by the timetable task between
     * rows, to end the run.
     */
    private boolean mStarted = false ;
    private boolean mCancel = false ;

    /**
     * Changes visibility only outside service mode, because the view fields are assigned only in
     * onCreate. The news callback, which also runs in service mode through UpdateElem, goes
     * through this method instead of calling setVisibility directly.
     */
    public void SetVisible(View obiect, int value) {
        if(!serviceMode) {

            obiect.setVisibility(value);
        }
    }

    /**
     * Steps of a run. The ordinal of a constant is what SendBroadcast puts in the UPDATE_ELEMENT
     * extra, so reordering the constants changes the numbers receivers get; as declared, NEWS is
     * 7. ACADEMIC_YEAR and TERMS have no checkbox of their own: the timetable and assessments
     * listeners enqueue them ahead of TIMETABLE and ASSESSMENTS.
     */
    public enum UpdateElements {
        PROFILE,
        GAME,
        PAYMENTS,
        ACADEMIC_YEAR,
        TIMETABLE,
        TERMS,
        ASSESSMENTS,
        NEWS,
        INFOS,
        ROOMS,
        BUILDINGS,
    }

    /**
     * Pending steps, head first, in the order their boxes were ticked. Consumed by checkUpdate and
     * cleared when the run ends or is cancelled; it stays null in service mode, where onCreate
     * does not create it.
     */
    private ArrayList<UpdateElements>       updateElements = null;
    /**
     * Terms received by the terms callback, taken one per assessments request from the head; the
     * ASSESSMENTS step keeps running while this still holds entries.
     */
    private ArrayList<Term>                 mTermsList = null;
    private UpdateElements                  mElementsToUpgradeinBackGround;
    /**
     * Term id of the assessments request in flight, read back by the assessments callback to find
     * the term the grades belong to.
     */
    private int                             mCurrentTermId = 0 ;


    /**
     * Action shared by every local broadcast this class sends in service mode.
     */
    public static final String UPDATE_IS_DONE = "pl.wu.SendUpdateDone";


    /**
     * Stores whichever personal-data object the answer carries, checking the student key before
     * the teacher key, so an answer with both stores only the student data. The JSON goes to
     * preferences under the same key and the in-memory profile is refreshed through reFill.
     */
    private Backend.Callback profileCallback = new Backend.Callback() {
        public void run(int requestId, JSONObject response) {

            // Acts only on the current profile request of a run that is not cancelled; any answer
            // that arrives while mCancel is set resets the run instead.
            if(!mCancel && mProfileRequestId == requestId) {
                mProfileProgressBar.setVisibility(View.GONE);
                try {
                    if (!response.isNull("dane_personalne_stud")) {
                        Preferences.setJSONDatabaseKey("dane_personalne_stud", response.getJSONObject("dane_personalne_stud"));
                        Globals.getStudentPersonalData().reFill(response.getJSONObject("dane_personalne_stud"));
                        mProfileInfo.setVisibility(View.VISIBLE);
                        mProfileCheckbox.setChecked(false);
                    } else if (!response.isNull("dane_personalne_prac")) {
                        Preferences.setJSONDatabaseKey("dane_personalne_prac", response.getJSONObject("dane_personalne_prac"));
                        Globals.getTeacherPersonalData().reFill(response.getJSONObject("dane_personalne_prac"));
                        mProfileInfo.setVisibility(View.VISIBLE);
                        mProfileCheckbox.setChecked(false);
                    } else if (!response.isNull("Status")) {
                        if (response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every outcome, including a JSON error; after a cancel the queue is
                // already empty, so checkUpdate only resets the buttons and flags again.
                checkUpdate();
            }
            else if(mCancel){
                // Cancel was pressed while this request ran; onCancelUpdate resets the run outside
                // service mode, which also clears mCancel for the next run.
                onCancelUpdate();
            }

        }
    };


    /**
     * Same flow as the profile callback, but the whole answer is first passed through HTML entity
     * decoding and parsed again before the financial data is stored.
     */
    private Backend.Callback paymentsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId,JSONObject response) {

            if(!mCancel && mPaymentRequestId == requestId) {
                mPaymentProgressBar.setVisibility(View.GONE);
                try {
                    // decode HTML entities in the response
                    JSONObject respnseJS;
                    // Before Html.fromHtml runs, "<br>" is replaced by the two characters
                    // backslash and n. The decoded text therefore carries a JSON newline escape
                    // instead of markup. Decoding covers the whole serialized response, and the
                    // result is parsed again as JSON. A quote entity is escaped first, so it decodes
                    // to an escaped double quote that keeps the JSON valid.
                    String     resposneSTRNG = Html.fromHtml(response.toString().replace("<br>", "\\n").replaceAll("&(quot|#34);", "\\\\&$1;")).toString();
                    respnseJS = new JSONObject(resposneSTRNG);

                    // If the decoded text was not valid JSON, the constructor above throws, the
                    // catch skips the store, and the queue still advances. The financial data is
                    // kept as one JSON value in preferences, not in SQLite.
                    if (!respnseJS.isNull("dane_finansowe")) {
                        Preferences.setJSONDatabaseKey("dane_finansowe", respnseJS.getJSONObject("dane_finansowe"));
                        mPaymentInfo.setVisibility(View.VISIBLE);
                        mPaymentCheckbox.setChecked(false);
                    } else if (!respnseJS.isNull("Status")) {
                        if (respnseJS.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }

        }
    };


    /**
     * Syncs the games table with the server list: each game is upserted by id, its stages are
     * upserted and pruned within that game, and games missing from the answer are deleted together
     * with their stage and student-game rows.
     */
    private Backend.Callback gameCallback = new Backend.Callback() {
        @Override
        public void run(int requestId,JSONObject response) {

            if(!mCancel && requestId == mGameRequestId) {
                mGamesProgressBar.setVisibility(View.GONE);
                try {
                    if (!response.isNull("gry")) {

                        JSONArray games = response.getJSONArray("gry");
                        // Quoted, comma-separated ids used by the NOT IN clauses below; game ids 4
                        // and 9 give '4', '9'.
                        String    gameIds = "";
                        for(int i = 0; i < games.length(); i++) {

                            JSONObject gameJson = games.getJSONObject(i);
                            Game       game = new Game(gameJson);

                            if(i == 0) {

                                gameIds += "'"+String.valueOf(game.getGameId())+"'";
                            }
                            else
                            {
                                gameIds += ", '"+String.valueOf(game.getGameId())+"'";
                            }
                            // When a row with this id exists, it takes the new values through
                            // copyFrom and that loaded object is saved instead of the freshly
                            // built one.
                            Game       oldGame = SQLUtils.getGame(UpdateActivity.this,game.getGameId());
                            if(oldGame != null) {

                                oldGame.copyFrom(game);
                                game = oldGame;
                            }

                            // Stages are handled only when save returns true for the game row.
                            if(Globals.getSQLiteHandler(UpdateActivity.this,Game.class).save(game)) {

                                // A game whose entry has no Etapy array keeps its stored stages
                                // untouched.
                                if(!gameJson.isNull("Etapy")) {

                                    JSONArray gameStages = gameJson.getJSONArray("Etapy");
                                    String    stagesIds = "";
                                    for(int j =0; j < gameStages.length();j++) {

                                        JSONObject stageJS = gameStages.getJSONObject(j);
                                        GameStage  gameStage = new GameStage(stageJS,game.getGameId());
                                        if(j == 0) {

                                            stagesIds += "'"+String.valueOf(gameStage.getStageId())+"'";
                                        }
                                        else
                                        {
                                            stagesIds += ", '"+String.valueOf(gameStage.getStageId())+"'";
                                        }
                                        GameStage oldGameStage = SQLUtils.getGameStage(UpdateActivity.this,gameStage.getStageId());
                                        if(oldGameStage != null) {

                                            oldGameStage.copyFrom(gameStage);
                                            gameStage = oldGameStage;
                                        }
                                        Globals.getSQLiteHandler(UpdateActivity.this,GameStage.class).save(gameStage);

                                    }
                                    // An empty Etapy array leaves stagesIds empty, so no delete
                                    // runs and the stored stages of that game stay.
                                    if(!stagesIds.equals("")) {

                                        // drop stages of this game that the server no longer returns
                                        Globals.getSQLiteHandler(UpdateActivity.this,GameStage.class).delete(
                                                "StageId NOT IN ( " + stagesIds + " ) AND GameId = ? "
                                                ,
                                                new String[]{String.valueOf(game.getGameId())}
                                        );
                                    }
                                }
                            }
                        }
                        // An empty gry array leaves gameIds empty and skips this block, so no game
                        // is removed when the server sends none.
                        if(!gameIds.equals("")){

                            String where = "GameId NOT IN ( " + gameIds + " )  ";

                            // The games about to be removed are loaded first so their stage and
                            // student-game rows can be deleted before the games themselves.
                            List<Object> gameList = Globals.getSQLiteHandler(UpdateActivity.this,Game.class).load(where, null, null, null, null);
                            for(int i= 0; i < gameList.size(); i++) {

                               Game  gameToDelete  =  (Game)gameList.get(i);
                                Globals.getSQLiteHandler(UpdateActivity.this, GameStage.class).delete("GameId = ? ", new String[]{String.valueOf(gameToDelete.getGameId())});
                                Globals.getSQLiteHandler(UpdateActivity.this, StudentGame.class).delete("GameId = ? ", new String[]{String.valueOf(gameToDelete.getGameId())});

                            }

                            // Uses the same clause as the load above, so the games whose child
                            // rows were just removed are the ones deleted.
                            Globals.getSQLiteHandler(UpdateActivity.this,Game.class).delete("GameId NOT IN ( "+gameIds+" )  ",null);
                        }
                        // Unchecking the box also fires its listener, which tries to remove GAME
                        // from the queue; checkUpdate already took it, so that removal finds
                        // nothing.
                        mGamesInfo.setVisibility(View.VISIBLE);
                        mGamesCheckbox.setChecked(false);
                    }
                    else if(!response.isNull("Status")) {

                        if(response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }

        }
    };

    /**
     * Stores the academic year object in preferences; the TIMETABLE step queued right after it
     * builds its date range from the stored academic year.
     */
    private Backend.Callback academicYearCallback = new Backend.Callback() {
        @Override
        public void run(int requestId,  JSONObject response) {


            if(!mCancel && mAcademicRequestId == requestId) {
                try {

                    if (!response.isNull("rok_akademicki")) {

                        Preferences.setJSONDatabaseKey("rok_akademicki", response.getJSONObject("rok_akademicki"));
                        // On success checkUpdate is posted to the UI thread instead of being
                        // called directly; the isNull check below is then false, so this path
                        // advances the queue once.
                        UpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkUpdate();
                            }
                        });
                    } else if (!response.isNull("Status")) {
                        if (response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    checkUpdate();
                }
                // Without the academic year the queue moves on too.
                if (response.isNull("rok_akademicki"))
                    checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };


    /**
     * Hands the plan_zajec array to ParseTimatableTask, which writes it on a background thread and
     * advances the queue from onPostExecute; this callback advances the queue itself only when
     * there is nothing to parse.
     */
    private Backend.Callback timetableCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mTimetableRequestId == requestId) {
                try {

                    if (!response.isNull("plan_zajec")) {

                        JSONArray  timetablesJS = response.getJSONArray("plan_zajec");
                        // The progress bar stays visible and checkUpdate is not called here; both
                        // happen when the task finishes.
                        new ParseTimatableTask().execute(timetablesJS);
                    }
                    else if(!response.isNull("Status")) {

                        // After onCancelUpdate clears the queue, the missing-array branch below
                        // still calls checkUpdate, which finds the queue empty and only resets the
                        // buttons and flags.
                        if (response.getString("Status").equals("httperror")) {
                            mTimetableProgressBar.setVisibility(View.GONE);
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }
                } catch (JSONException e) {
                    mTimetableProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    checkUpdate();
                }
                // Without the timetable the queue moves on too.
                if (response.isNull("plan_zajec")) {
                    mTimetableProgressBar.setVisibility(View.GONE);
                    checkUpdate();
                }
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };

    /**
     * Replaces mTermsList with the server's terms, upserting each one into the terms table, then
     * deletes stored terms absent from the answer together with their assessments. The filled list
     * drives the ASSESSMENTS step, one request per term.
     */
    private Backend.Callback termsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mTermsRequestId == requestId) {
                try {

                    if (!response.isNull("semestry")) {

                        JSONArray  termsJS = response.getJSONArray("semestry");
                        // Cleared before filling, so terms from an earlier answer are not
                        // requested again.
                        mTermsList.clear();
                        // Every term built from this answer receives the field of study id read
                        // once here.
                        int fieldOfStudy = Preferences.getFieldOfStudyId();
                        String termIds = "";
                        for(int i = 0 ; i < termsJS.length(); i++) {

                            JSONObject termJS = termsJS.getJSONObject(i);
                            Term       term = new Term(termJS,fieldOfStudy);
                            if(i == 0) {

                                termIds += "'" + String.valueOf(term.getTermId()) + "'";
                            }
                            else
                            {
                                termIds += ", '" + String.valueOf(term.getTermId()) + "'";
                            }
                            Term       termOld  = SQLUtils.getTerm(UpdateActivity.this, term.getTermId());
                            if(termOld != null) {

                                termOld.copyFrom(term);
                                term = termOld;
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this,Term.class).save(term);
                            mTermsList.add(term);
                        }
                        // With an empty semestry array nothing is deleted and mTermsList stays
                        // empty, so the ASSESSMENTS step ends without sending a request.
                        if(!termIds.equals("")){

                            String where = "TermId NOT IN ( "+termIds+" )  ";

                            List<Object> termsList = Globals.getSQLiteHandler(UpdateActivity.this,Term.class).load(where, null, null, null, null);
                            for(int i= 0; i < termsList.size(); i++) {

                                Term termToDelete  =  (Term)termsList.get(i);
                                Globals.getSQLiteHandler(UpdateActivity.this, Assessment.class).delete("TermId = ? ", new String[]{String.valueOf(termToDelete.getTermId())});
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this,Term.class).delete("TermId NOT IN ( "+termIds+" )  ",null);
                        }
                        // Reached only when the semestry array was processed without a JSON error
                        // up to this point.
                        Preferences.setUpdateAssessmentStatus(true);
                    }
                    else if(!response.isNull("Status")) {

                        if (response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            // In service mode there is no screen to report on, so the error goes
                            // out as a broadcast; outside service mode SendBroadcast does nothing.
                            if (!serviceMode) Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                            SendBroadcast(null, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SendBroadcast(null, getString(R.string.SERVER_NOT_RESPONDING));
                }
                // The TERMS broadcast follows every outcome, so in service mode a receiver can get
                // an ERROR broadcast and then the TERMS one for the same request.
                checkUpdate();
                UpdateActivity.this.SendBroadcast(UpdateElements.TERMS, "");
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };

    /**
     * Passes the grades object to the term whose id was recorded in mCurrentTermId, through
     * registerAssessments. The row's widgets are finished only with the last term's answer, when
     * checkUpdate has already emptied mTermsList.
     */
    private Backend.Callback assessmentsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {
            if(!mCancel && mAssessmentsRequestId == requestId) {
                try {

                    if (!response.isNull("oceny")) {

                        Term term =  SQLUtils.getTerm(UpdateActivity.this,mCurrentTermId);
                        JSONObject assessmentsJS = response.getJSONObject("oceny");

                        term.registerAssessments(UpdateActivity.this, assessmentsJS);
                        // Earlier terms leave the progress bar running; with three terms, the
                        // first two answers find one or two terms left and skip this, and the
                        // third hides the bar and shows the info text.
                        if (mTermsList.size() == 0) {
                            if(!serviceMode) {
                                mAssessmentsProgressBar.setVisibility(View.GONE);
                                mAssessmentsInfo.setVisibility(View.VISIBLE);
                                mAssessmentsCheckbox.setChecked(false);
                            }
                        }

                    } else if (!response.isNull("Status")) {

                        if (response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            if (!serviceMode) Utils.report(UpdateActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                            SendBroadcast(null, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    SendBroadcast(null, getString(R.string.SERVER_NOT_RESPONDING));
                }

                checkUpdate();
                // Sent after every term's answer, so a service-mode receiver gets one ASSESSMENTS
                // broadcast per request.
                SendBroadcast(UpdateElements.ASSESSMENTS, "");
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };


    /**
     * Upserts each announcement by id and deletes nothing, so announcements the server stops
     * returning stay stored. It also runs in service mode, where view changes are skipped and a
     * NEWS broadcast reports completion.
     */
    private Backend.Callback newsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mNewsRequestId == requestId) {
                // Goes through SetVisible rather than setVisibility, because the view fields are
                // not assigned in service mode.
                SetVisible(mNewsProgressBar,View.GONE);
                try {

                    if (!response.isNull("ogloszenia")) {

                        JSONArray  newsJS = response.getJSONArray("ogloszenia");
                        for(int i = 0; i < newsJS.length(); i++) {

                            JSONObject newsJson = newsJS.getJSONObject(i);
                            News       news     = new News(newsJson);
                            News       oldNews  = SQLUtils.getNews(UpdateActivity.this,news.getNewsId());
                            if(oldNews != null) {

                                oldNews.copyFrom(news);
                                news = oldNews;
                            }

                            Globals.getSQLiteHandler(UpdateActivity.this,News.class).save(news);
                        }
                        // Raised only when the whole ogloszenia array was processed without a JSON
                        // error.
                        Preferences.setUpdateNewsStatus(true);
                        SetVisible(mNewsInfo,View.VISIBLE);

                        if(!serviceMode) {
                            mNewsCheckbox.setChecked(false);
                        }

                    }
                    else if(!response.isNull("Status")) {

                        if(response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            if (!serviceMode) Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                            SendBroadcast(null, getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
                SendBroadcast(UpdateElements.NEWS, "");
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };


    /**
     * Replaces the whole information table: every stored row is deleted first, then each entry of
     * the answer is inserted as a new row.
     */
    private Backend.Callback informationsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mInformationsRequestId == requestId) {
                mInformationsProgressBar.setVisibility(View.GONE);
                try {

                    if (!response.isNull("informacje")) {

                        // The delete runs before any entry is parsed, so a JSON error part-way
                        // through leaves only the rows saved before it.
                        Globals.getSQLiteHandler(UpdateActivity.this,Information.class).delete(null,null);

                        JSONArray  informationJS = response.getJSONArray("informacje");
                        for(int i = 0; i < informationJS.length(); i++) {

                            JSONObject informationJSOBJ = informationJS.getJSONObject(i);
                            Information informationOBJ  = new Information(informationJSOBJ);
                            Globals.getSQLiteHandler(UpdateActivity.this,Information.class).save(informationOBJ);
                        }
                        mInformationsInfo.setVisibility(View.VISIBLE);
                        mInformationsCheckbox.setChecked(false);
                    }
                    else if(!response.isNull("Status")) {

                        if(response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };

    /**
     * Upserts each room by id and deletes stored rooms missing from the answer; no child rows are
     * cleaned up for rooms.
     */
    private Backend.Callback roomsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mRoomsRequestId == requestId) {
                mRoomsProgressBar.setVisibility(View.GONE);
                try {

                    if (!response.isNull("sale")) {

                        JSONArray  roomsJS = response.getJSONArray("sale");
                        String roomIds = "";
                        for(int i = 0; i < roomsJS.length(); i++) {

                            JSONObject roomJS = roomsJS.getJSONObject(i);
                            Room       room   = new Room(roomJS);
                            if(i == 0) {

                                roomIds += "'" + String.valueOf(room.getRoomId()) + "'";
                            }
                            else
                            {
                                roomIds += ", '" + String.valueOf(room.getRoomId()) + "'";
                            }

                            Room roomOld = SQLUtils.getRoom(UpdateActivity.this,room.getRoomId());
                            if(roomOld != null) {

                                roomOld.copyFrom(room);
                                room = roomOld;
                            }
                            Globals.getSQLiteHandler(UpdateActivity.this,Room.class).save(room);
                        }
                        // An empty sale array leaves roomIds empty, so no room is deleted.
                        if(!roomIds.equals("")){


                            Globals.getSQLiteHandler(UpdateActivity.this,Room.class).delete("RoomId NOT IN ( "+roomIds+" )  ",null);
                        }
                        mRoomsInfo.setVisibility(View.VISIBLE);
                        mRoomsCheckbox.setChecked(false);
                    }
                    else if(!response.isNull("Status")) {

                        if(response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };


    /**
     * Same sync as the games callback one level down: buildings are upserted, each saved
     * building's pietra floors are upserted and pruned within that building, and buildings absent
     * from the answer lose their floors before being deleted.
     */
    private Backend.Callback buildingsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {


            if(!mCancel && mBuildingsRequestId == requestId) {
                mBuildingsProgressBar.setVisibility(View.GONE);
                try {

                    if (!response.isNull("budynki")) {

                        JSONArray  buildingsJS = response.getJSONArray("budynki");
                        String buildingIds = "";
                        for(int i = 0; i < buildingsJS.length(); i++) {

                            JSONObject buildingJSOBJ = buildingsJS.getJSONObject(i);
                            Building   building      = new Building(buildingJSOBJ);
                            if(i == 0) {

                                buildingIds += "'" + String.valueOf(building.getBuildingId()) + "'";
                            }
                            else
                            {
                                buildingIds += ", '" + String.valueOf(building.getBuildingId()) + "'";
                            }

                            Building oldBuilding = SQLUtils.getBuilding(UpdateActivity.this,building.getBuildingId());
                            if(oldBuilding != null) {

                                oldBuilding.copyFrom(building);
                                building = oldBuilding;
                            }
                            if(Globals.getSQLiteHandler(UpdateActivity.this,Building.class).save(building)) {

                                if(!buildingJSOBJ.isNull("pietra")) {

                                    JSONArray buildingFloorsJS = buildingJSOBJ.getJSONArray("pietra");
                                    String floorsIds = "";
                                    for (int j = 0; j < buildingFloorsJS.length(); j++) {

                                        JSONObject floorJS = buildingFloorsJS.getJSONObject(j);
                                        BuildingFloor floor = new BuildingFloor(floorJS);
                                        if (j == 0) {

                                            floorsIds += "'" + String.valueOf(floor.getFloorId()) + "'";
                                        } else {
                                            floorsIds += ", '" + String.valueOf(floor.getFloorId()) + "'";
                                        }

                                        BuildingFloor oldFloor = SQLUtils.getBuildingFloor(UpdateActivity.this, floor.getFloorId());
                                        if (oldFloor != null) {

                                            oldFloor.copyFrom(floor);
                                            floor = oldFloor;
                                        }
                                        Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).save(floor);
                                    }

                                    if (!floorsIds.equals("")) {

                                        // The BuildingId condition limits pruning to this
                                        // building's floors, so floors of other buildings are not
                                        // touched.
                                        Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).delete("FloorId NOT IN ( " + floorsIds + " )  AND BuildingId = ? ", new String[]{String.valueOf(building.getBuildingId())});
                                    }
                                }
                            }
                        }
                        if(!buildingIds.equals("")){

                                String where = "BuildingId NOT IN ( "+buildingIds+" )  ";

                                List<Object> buildingsList = Globals.getSQLiteHandler(UpdateActivity.this,Building.class).load(where, null, null, null, null);
                                for(int i= 0; i < buildingsList.size(); i++) {

                                    Building  buildingToDelete  =  (Building)buildingsList.get(i);
                                     Globals.getSQLiteHandler(UpdateActivity.this, BuildingFloor.class).delete("BuildingId = ? ", new String[]{String.valueOf(buildingToDelete.getBuildingId())});

                                }
                                Globals.getSQLiteHandler(UpdateActivity.this,Building.class).delete("BuildingId NOT IN ( "+buildingIds+" )  ",null);
                        }
                        // Set only after the whole budynki array was handled without a JSON error.
                        Preferences.setUpdateBuildingtStatus(true);
                        mBuildingsInfo.setVisibility(View.VISIBLE);
                        mBuildingsCheckbox.setChecked(false);
                    }
                    else if(!response.isNull("Status")) {

                        if(response.getString("Status").equals("httperror")) {
                            onCancelUpdate();
                            Utils.report(UpdateActivity.this,getString(R.string.SERVER_NOT_RESPONDING));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkUpdate();
            }
            else if (mCancel){
                onCancelUpdate();
            }
        }
    };




    /**
     * Builds the screen, reads the optional SOURCE_ACTIVITY extra, wires one listener per checkbox
     * and the two buttons, then narrows the visible rows for demo mode or for a source screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update);

        TextView pageTitle = (TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle);
        pageTitle.setText(getString(R.string.UPDATE_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSourceActivity = "";
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("SOURCE_ACTIVITY")) {

                // An empty SOURCE_ACTIVITY value counts as absent, keeping mSourceActivity empty
                // and every row offered.
                if(!extras.getString("SOURCE_ACTIVITY").equals("")) {

                    mSourceActivity = extras.getString("SOURCE_ACTIVITY");
                }
            }
        }

        // Both lists are created here for the screen; the service-mode constructor creates only
        // mTermsList.
        updateElements = new ArrayList<>();
        mTermsList     = new ArrayList<>();


        mProfileGroup                       = (ViewGroup)findViewById(R.id.profileGroup);
        mProfileProgressBar                 = (ProgressBar)findViewById(R.id.profileProgressBar) ;
        mProfileCheckbox                    = (CheckBox)findViewById(R.id.profileCheckbox);
        mProfileInfo                        = (TextView)findViewById(R.id.profileInfo);
        // Each listener enqueues its kind when ticked before a run starts and removes it when
        // unticked at any time, so ticking during a run adds nothing while unticking removes a
        // still-pending step. setChecked calls made by the code fire the listener too whenever the
        // state changes.
        mProfileCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.PROFILE);
                }
                else if (isChecked ==false){

                    // ArrayList.remove with an enum argument removes the first equal entry and
                    // does nothing when none is left, so unticking after checkUpdate already took
                    // the step is harmless.
                    updateElements.remove(UpdateElements.PROFILE);
                }

            }
        });


        mRoomsGroup                        = (ViewGroup)findViewById(R.id.roomsGroup);
        mRoomsProgressBar                  = (ProgressBar)findViewById(R.id.roomsProgressBar) ;
        mRoomsCheckbox                     = (CheckBox)findViewById(R.id.roomsCheckbox);
        mRoomsInfo                         = (TextView)findViewById(R.id.roomsInfo);
        mRoomsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.ROOMS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.ROOMS);
                }

            }
        });


        mBuildingsGroup                     = (ViewGroup)findViewById(R.id.buildingsGroup);
        mBuildingsProgressBar               = (ProgressBar)findViewById(R.id.buildingsProgressBar) ;
        mBuildingsCheckbox                  = (CheckBox)findViewById(R.id.buildingsCheckbox);
        mBuildingsInfo                      = (TextView)findViewById(R.id.buildingsInfo);
        mBuildingsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.BUILDINGS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.BUILDINGS);
                }

            }
        });


        mPaymentGroup                       = (ViewGroup)findViewById(R.id.paymentGroup);
        mPaymentProgressBar                 = (ProgressBar)findViewById(R.id.paymentProgressBar) ;
        mPaymentCheckbox                    = (CheckBox)findViewById(R.id.paymentCheckbox);
        mPaymentInfo                       = (TextView) findViewById(R.id.paymentInfo);
        mPaymentCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.PAYMENTS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.PAYMENTS);
                }

            }
        });


        mTimetableGroup                     = (ViewGroup)findViewById(R.id.timetableGroup);
        mTimetableProgressBar               = (ProgressBar)findViewById(R.id.timetableProgressBar);
        mTimetableCheckbox                  = (CheckBox)findViewById(R.id.timetableCheckbox);
        mTimetableInfo                      = (TextView)findViewById(R.id.timetableInfo);
        mTimetableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    // Two steps in this order: the academic year is fetched first, and the
                    // TIMETABLE step then builds its date range from it.
                    updateElements.add(UpdateElements.ACADEMIC_YEAR);
                    updateElements.add(UpdateElements.TIMETABLE);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.TIMETABLE);
                    updateElements.remove(UpdateElements.ACADEMIC_YEAR);
                }

            }
        });


        mGamesGroup                         = (ViewGroup)findViewById(R.id.gamesGroup);
        mGamesProgressBar                   = (ProgressBar)findViewById(R.id.gamesProgressBar) ;
        mGamesCheckbox                      = (CheckBox)findViewById(R.id.gamesCheckbox);
        mGamesInfo                          = (TextView)findViewById(R.id.gamesInfo);
        mGamesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.GAME);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.GAME);
                }

            }
        });


        mAssessmentsGroup                   = (ViewGroup)findViewById(R.id.assessmentsGroup);
        mAssessmentsProgressBar             = (ProgressBar)findViewById(R.id.assessmentsProgressBar);
        mAssessmentsCheckbox                = (CheckBox)findViewById(R.id.assessmentsCheckbox);
        mAssessmentsInfo                    = (TextView)findViewById(R.id.assessmentsInfo);
        mAssessmentsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    // TERMS goes first, so mTermsList is filled before the ASSESSMENTS step starts
                    // taking terms from it.
                    updateElements.add(UpdateElements.TERMS);
                    updateElements.add(UpdateElements.ASSESSMENTS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.ASSESSMENTS);
                    updateElements.remove(UpdateElements.TERMS);
                }

            }
        });


        mNewsGroup                          = (ViewGroup)findViewById(R.id.newsGroup);
        mNewsProgressBar                    = (ProgressBar)findViewById(R.id.newsProgressBar);
        mNewsCheckbox                       = (CheckBox)findViewById(R.id.newsCheckbox);
        mNewsInfo                           = (TextView)findViewById(R.id.newsInfo);
        mNewsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.NEWS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.NEWS);
                }

            }
        });


        mInformationsGroup                  = (ViewGroup)findViewById(R.id.informationsGroup);
        mInformationsProgressBar            = (ProgressBar)findViewById(R.id.informationsProgressBar) ;
        mInformationsCheckbox               = (CheckBox)findViewById(R.id.informationsCheckbox);
        mInformationsInfo                   = (TextView)findViewById(R.id.informationsInfo);
        mInformationsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if(isChecked == true && mStarted == false){

                    updateElements.add(UpdateElements.INFOS);
                }
                else if (isChecked ==false){

                    updateElements.remove(UpdateElements.INFOS);
                }

            }
        });






        mCancelButton                        = (Button)findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel does not abort the request in flight; it sets mCancel so the next
                // callback, or the timetable task at its next row, resets the run through
                // onCancelUpdate.
                mCancel = true;
                mStarted = false;
                setEnabled(mUpdateButton,true);
                setEnabled(mCancelButton,false);
                hideInfoAndCheckbox();
                // Unticking every box runs each listener, which removes that kind's pending steps
                // from the queue.
                mGamesCheckbox.setChecked(false);
                mAssessmentsCheckbox.setChecked(false);
                mInformationsCheckbox.setChecked(false);
                mNewsCheckbox.setChecked(false);
                mPaymentCheckbox.setChecked(false);
                mProfileCheckbox.setChecked(false);
                mTimetableCheckbox.setChecked(false);
                mRoomsCheckbox.setChecked(false);
                mBuildingsCheckbox.setChecked(false);

            }
        });

        mUpdateButton                        = (Button)findViewById(R.id.updateButton);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                android.util.Log.d("dbg", "update button click");
                // The Wi-Fi restriction is tested before general connectivity, so while it is on
                // and Utils.isWiFiEnabled is false the Wi-Fi message is shown and no run starts.
                if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(UpdateActivity.this)) {
                    Utils.reportNoInternetConnection(UpdateActivity.this, getString(R.string.UPDATE_WIFI_PTERMISSIONS), getString(R.string.UPDATE_WIFI_HELP));
                } else {
                    if (Utils.isOnline(UpdateActivity.this)) {
                        hideInfoAndCheckbox();
                        mCancel = false;
                        mStarted = true;
                        setEnabled(mUpdateButton, false);
                        setEnabled(mCancelButton, true);
                        // Starts the first queued step; with no box ticked the queue is empty and
                        // checkUpdate re-enables Update at once.
                        checkUpdate();
                    } else {
                        Utils.reportNoInternetConnection(UpdateActivity.this, getString(R.string.NO_INTERNET_CONNECTION), getString(R.string.NO_INTERNET_CONNECTION_HELP));
                    }
                }

            }
        });

        // Demo mode only hides these five rows and leaves their checkboxes alone; games,
        // information, rooms and buildings stay available. showSourceActivityOption runs
        // afterwards and can show one of the hidden rows again.
        if(Preferences.isDemoMode()) {

            mProfileGroup.setVisibility(View.GONE);
            mPaymentGroup.setVisibility(View.GONE);
            mTimetableGroup.setVisibility(View.GONE);
            mAssessmentsGroup.setVisibility(View.GONE);
            mNewsGroup.setVisibility(View.GONE);
        }

        if(!mSourceActivity.equals("")){

            showSourceActivityOption();
        }
    }

    /**
     * Hides every row, then shows and ticks only the row for the screen named in mSourceActivity;
     * ticking enqueues that kind because no run has started yet. A room-details source or an
     * unknown name leaves every row hidden and the queue empty.
     */
    private void showSourceActivityOption() {

        mProfileGroup.setVisibility(View.GONE);
        mPaymentGroup.setVisibility(View.GONE);
        mTimetableGroup.setVisibility(View.GONE);
        mGamesGroup.setVisibility(View.GONE);
        mAssessmentsGroup.setVisibility(View.GONE);
        mNewsGroup.setVisibility(View.GONE);
        mInformationsGroup.setVisibility(View.GONE);
        mBuildingsGroup.setVisibility(View.GONE);
        mRoomsGroup.setVisibility(View.GONE);

        // Both profile screens map to the one profile row.
        if(mSourceActivity.equals(ProfileActivity.class.getSimpleName()) || mSourceActivity.equals(TeacherProfileActivity.class.getSimpleName())) {

            mProfileGroup.setVisibility(View.VISIBLE);
            mProfileCheckbox.setChecked(true);
        } else if (mSourceActivity.equals(PaymentActivity.class.getSimpleName())) {

            mPaymentGroup.setVisibility(View.VISIBLE);
            mPaymentCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(StudentTimetableActivity.class.getSimpleName())) {

            mTimetableGroup.setVisibility(View.VISIBLE);
            mTimetableCheckbox.setChecked(true);

        }
        else if (mSourceActivity.equals(GameListActivity.class.getSimpleName())) {
            mGamesGroup.setVisibility(View.VISIBLE);
            mGamesCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(AssessmentsActivity.class.getSimpleName())) {
            mAssessmentsGroup.setVisibility(View.VISIBLE);
            mAssessmentsCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(NewsListActivity.class.getSimpleName())) {
            mNewsGroup.setVisibility(View.VISIBLE);
            mNewsCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(InformationsListActivity.class.getSimpleName())) {
            mInformationsGroup.setVisibility(View.VISIBLE);
            mInformationsCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(BuildingsListActivity.class.getSimpleName())) {
            mBuildingsGroup.setVisibility(View.VISIBLE);
            mBuildingsCheckbox.setChecked(true);
        }
        else if (mSourceActivity.equals(RoomDetailsActivity.class.getSimpleName())) {

        }
    }

    /**
     * Hides every row's progress bar and info text; checkbox states are left to the caller.
     */
    private void hideInfoAndCheckbox() {

        mProfileProgressBar.setVisibility(View.GONE);
        mProfileInfo.setVisibility(View.GONE);
        mPaymentProgressBar.setVisibility(View.GONE);
        mPaymentInfo.setVisibility(View.GONE);
        mTimetableProgressBar.setVisibility(View.GONE);
        mTimetableInfo.setVisibility(View.GONE);
        mGamesProgressBar.setVisibility(View.GONE);
        mGamesInfo.setVisibility(View.GONE);
        mAssessmentsProgressBar.setVisibility(View.GONE);
        mAssessmentsInfo.setVisibility(View.GONE);
        mNewsProgressBar.setVisibility(View.GONE);
        mNewsInfo.setVisibility(View.GONE);
        mInformationsProgressBar.setVisibility(View.GONE);
        mInformationsInfo.setVisibility(View.GONE);
        mRoomsProgressBar.setVisibility(View.GONE);
        mRoomsInfo.setVisibility(View.GONE);
        mBuildingsProgressBar.setVisibility(View.GONE);
        mBuildingsInfo.setVisibility(View.GONE);
    }

    /**
     * Advances a run by one step: it looks at the head of updateElements, removes it (except
     * ASSESSMENTS, which stays while terms remain), shows that row's progress bar and sends the
     * request. Steps that end up sending nothing call checkUpdate again themselves. In service
     * mode it does nothing, since single steps are started by UpdateElem there.
     */
    private void checkUpdate() {
        if(!serviceMode) {
            // An empty queue marks the end of the run: flags are cleared and the buttons swap
            // back.
            if (updateElements.size() > 0) {

                if (updateElements.get(0) == UpdateElements.PROFILE) {
                    updateElements.remove(0);
                    mProfileProgressBar.setVisibility(View.VISIBLE);
                    updateProfile();
                } else if (updateElements.get(0) == UpdateElements.PAYMENTS) {
                    updateElements.remove(0);
                    mPaymentProgressBar.setVisibility(View.VISIBLE);
                    updatePayments();
                } else if (updateElements.get(0) == UpdateElements.ROOMS) {
                    updateElements.remove(0);
                    mRoomsProgressBar.setVisibility(View.VISIBLE);
                    updateRooms();
                } else if (updateElements.get(0) == UpdateElements.BUILDINGS) {
                    updateElements.remove(0);
                    mBuildingsProgressBar.setVisibility(View.VISIBLE);
                    updateBuildings();
                } else if (updateElements.get(0) == UpdateElements.ACADEMIC_YEAR) {
                    updateElements.remove(0);
                    // The timetable row's bar is shown here and stays on through the TIMETABLE
                    // step until parsing ends or no request is sent.
                    mTimetableProgressBar.setVisibility(View.VISIBLE);
                    updateAcademicYear();
                } else if (updateElements.get(0) == UpdateElements.TIMETABLE) {
                    updateElements.remove(0);
                    // The semester dates come from the stored academic year. Without it, or
                    // without either date, no timetable request is sent and the queue moves on.
                    JSONObject academicYear = Globals.getAcademicYear();
                    boolean requested = false;
                    if (academicYear != null) {
                        try {
                            String timetableStartDate = "";
                            String timetableEndDate = "";
                            if (!academicYear.isNull("poczatek_semestru")) {
                                timetableStartDate = academicYear.getString("poczatek_semestru");
                            }

                            if (!academicYear.isNull("koniec_semestru")) {
                                timetableEndDate = academicYear.getString("koniec_semestru");
                            }
                            // Both dates must be non-empty; the substring calls below then need at
                            // least eight characters in each.
                            if (!timetableStartDate.equals("") && !timetableEndDate.equals("")) {


                                // dates come as yyyyMMdd, the request wants yyyy-MM-dd
                                String timetableStartDateString = timetableStartDate.substring(0, 4) + "-" + timetableStartDate.substring(4, 6) + "-" + timetableStartDate.substring(6, 8);
                                String timetableEndDateString = timetableEndDate.substring(0, 4) + "-" + timetableEndDate.substring(4, 6) + "-" + timetableEndDate.substring(6, 8);
                                // The range starts one second into the first day and ends at
                                // 23:59:01 on the last day.
                                updateTimetable(timetableStartDateString + " 00:00:01", timetableEndDateString + " 23:59:01");
                                requested = true;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!requested) {
                        mTimetableProgressBar.setVisibility(View.GONE);
                        checkUpdate();
                    }
                } else if (updateElements.get(0) == UpdateElements.GAME) {
                    updateElements.remove(0);
                    mGamesProgressBar.setVisibility(View.VISIBLE);
                    updateGame();
                } else if (updateElements.get(0) == UpdateElements.TERMS) {
                    updateElements.remove(0);
                    mAssessmentsProgressBar.setVisibility(View.VISIBLE);
                    updateTerms();
                } else if (updateElements.get(0) == UpdateElements.ASSESSMENTS) {

                    // Takes the next term; when it is the last one, the ASSESSMENTS step itself is
                    // dropped so the following checkUpdate moves past it. With three terms, the
                    // first two dispatches leave ASSESSMENTS at the head and the third removes it.
                    if (mTermsList.size() > 0) {
                        Term aTerm = mTermsList.get(0);
                        mTermsList.remove(0);
                        if (mTermsList.size() == 0) {
                            updateElements.remove(0);

                        }
                        updateAssessments(aTerm);
                    } else {
                        // No term to ask for, so the step ends and the queue moves on.
                        updateElements.remove(0);
                        mAssessmentsProgressBar.setVisibility(View.GONE);
                        checkUpdate();
                    }

                } else if (updateElements.get(0) == UpdateElements.NEWS) {
                    updateElements.remove(0);
                    mNewsProgressBar.setVisibility(View.VISIBLE);
                    updateNews();

                } else if (updateElements.get(0) == UpdateElements.INFOS) {
                    updateElements.remove(0);
                    mInformationsProgressBar.setVisibility(View.VISIBLE);
                    updateInfos();
                }
            } else {
                updateElements.clear();
                mStarted = false;
                mCancel = false;
                setEnabled(mUpdateButton, true);
                setEnabled(mCancelButton, false);
            }
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

    }


    /**
     * Ends a run after a cancel or a server error: clears the queue and both flags, swaps the
     * buttons back, hides all progress and info and unticks every box. Nothing here runs in
     * service mode, where the queue and views do not exist.
     */
    private void onCancelUpdate() {
        if(!serviceMode) {
            updateElements.clear();
            mStarted = false;
            mCancel = false;
            setEnabled(mUpdateButton, true);
            setEnabled(mCancelButton, false);
            hideInfoAndCheckbox();
            mGamesCheckbox.setChecked(false);
            mAssessmentsCheckbox.setChecked(false);
            mInformationsCheckbox.setChecked(false);
            mNewsCheckbox.setChecked(false);
            mPaymentCheckbox.setChecked(false);
            mProfileCheckbox.setChecked(false);
            mTimetableCheckbox.setChecked(false);
            mRoomsCheckbox.setChecked(false);
            mBuildingsCheckbox.setChecked(false);
        }
    }

    /**
     * Dims a disabled button by setting its background alpha to 76 of 255, about 30 percent
     * opacity, and restores the full 255 when enabling.
     */
    private void setEnabled(Button button,boolean enable) {

        android.util.Log.d("dbg", "button "+ enable);
        if(enable) {

            button.getBackground().setAlpha(255);
            button.setEnabled(true);
        }
        else
        {
            button.getBackground().setAlpha(76);
            button.setEnabled(false);
        }
    }



    /**
     * Each update method builds one JSON request whose key names the backend call and stores the
     * returned id, which the matching callback compares against.
     */
    private void updateProfile() {

        JSONObject request    = new JSONObject();
        try {
            // a teacher's profile is asked for as the student's is
            request.put("prac".equals(Preferences.getUserType()) ? "get_dane_personalne_prac" : "get_dane_personalne_stud", true);

        } catch (JSONException e) {

                e.printStackTrace();
        }
        mProfileRequestId = Globals.getBackend().invokerRequest(request, profileCallback);

    }

    /**
     * The id is stored only when building the request did not throw; otherwise no request is sent.
     */
    private void updatePayments()  {

        try {
            JSONObject request = new JSONObject();
            request.put("get_dane_finansowe", true);
            mPaymentRequestId = Globals.getBackend().invokerRequest(request, paymentsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    private void updateGame() {

        try {
            JSONObject request = new JSONObject();
            request.put("get_gry", true);
            mGameRequestId =  Globals.getBackend().invokerRequest(request, gameCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Sends today's date as yyyy-MM-dd, taken from the device clock in the default time zone.
     */
    private void updateAcademicYear() {


        try {
            Calendar calendar = Calendar.getInstance();
            JSONObject request = new JSONObject();
            request.put("get_rok_akademicki", (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()));
            mAcademicRequestId = Globals.getBackend().invokerRequest(request, academicYearCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Puts the from and to timestamps and the app language into the get_plan_zajec object.
     */
    private void updateTimetable(String timetableStartDateString, String timetableEndDateString) {

            try {
                JSONObject request = new JSONObject();
                JSONObject fromToJSObj = new JSONObject();
                fromToJSObj.put("od", timetableStartDateString);
                fromToJSObj.put("do", timetableEndDateString);
                fromToJSObj.put("lang", Preferences.getLanguage());

                request.put("get_plan_zajec", fromToJSObj);
                mTimetableRequestId = Globals.getBackend().invokerRequest(request, timetableCallback);
            } catch (JSONException e) {

                e.printStackTrace();
            }

    }

    private void updateTerms() {

        try {
            JSONObject request = new JSONObject();
            request.put("get_semestry", true);
            mTermsRequestId = Globals.getBackend().invokerRequest(request, termsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * mCurrentTermId is set before sending because the callback finds the term by it rather than
     * by anything in the answer. A null aTerm throws at getTermId, which the JSONException catch
     * does not handle.
     */
    private void updateAssessments(Term aTerm) {

        try {
            mCurrentTermId = aTerm.getTermId();

            JSONObject reqTermJS = new JSONObject();
            reqTermJS.put("semester", aTerm.getTermId());
            reqTermJS.put("lang", Preferences.getLanguage());

            JSONObject request = new JSONObject();
            request.put("get_oceny", reqTermJS);
            mAssessmentsRequestId = Globals.getBackend().invokerRequest(request, assessmentsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    private void updateNews() {

        try {
            JSONObject request = new JSONObject();
            request.put("get_ogloszenia", true);
            mNewsRequestId = Globals.getBackend().invokerRequest(request, newsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Sends the app language and a b64img flag set to false inside the get_informacje object.
     */
    private void updateInfos() {

        try {
            JSONObject request = new JSONObject();
            JSONObject infoJs = new JSONObject();
            infoJs.put("lang", Preferences.getLanguage());
            infoJs.put("b64img", false);
            request.put("get_informacje", infoJs);
            mInformationsRequestId = Globals.getBackend().invokerRequest(request, informationsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }


    /**
     * The get_sale parameter object carries an id given as the string "0".
     */
    private void updateRooms() {

        try {
            JSONObject request = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("id", "0");
            request.put("get_sale", param);
            mRoomsRequestId = Globals.getBackend().invokerRequest(request, roomsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    private void updateBuildings() {

        try {
            JSONObject request = new JSONObject();
            request.put("get_budynki", true);
            mBuildingsRequestId = Globals.getBackend().invokerRequest(request, buildingsCallback);
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }


    /**
     * Set only by the service-mode constructor; SendBroadcast uses it to reach the local broadcast
     * manager.
     */
    private Context context;
    /**
     * True only for instances built with the Context constructor. It turns checkUpdate,
     * onCancelUpdate and SetVisible into no-ops and lets SendBroadcast send.
     */
    private boolean serviceMode;

    /** The screen, as Android opens it. */
    public UpdateActivity() {
    }

    /**
     * Builds a screenless instance around the given context; attachBaseContext lets getString and
     * other Context calls work without the activity being launched. Only mTermsList is created,
     * while the queue and the views stay null, so work here is driven through UpdateElem.
     */
    public UpdateActivity(Context context) {
        attachBaseContext(context);
        this.context = context;
        mTermsList = new ArrayList<Term>();
        serviceMode = true;
    }

    /**
     * Reports one step to local receivers in service mode and does nothing otherwise. With an
     * element the intent carries its ordinal under UPDATE_ELEMENT; with null it carries the Error
     * text under ERROR, so one action serves both outcomes.
     */
    public void SendBroadcast(UpdateElements elType, String Error){

        if(serviceMode) {
            if (elType != null) {
                Intent intentStatus = new Intent();
                intentStatus.setAction(UPDATE_IS_DONE);
                intentStatus.putExtra("UPDATE_ELEMENT", elType.ordinal());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentStatus);
            } else {
                Intent intentStatus = new Intent();
                intentStatus.setAction(UPDATE_IS_DONE);
                intentStatus.putExtra("ERROR", Error);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentStatus);
            }
        }
    }

    /**
     * Starts a single request, as used in service mode. Only NEWS, TERMS and ASSESSMENTS are
     * handled and other kinds are ignored; for ASSESSMENTS param must be a Term, otherwise the
     * cast throws.
     */
    public void UpdateElem(UpdateElements elType, Object param) {

        if (elType == UpdateElements.NEWS) {
            updateNews();
        } else if (elType == UpdateElements.TERMS) {
            updateTerms();
        } else if (elType == UpdateElements.ASSESSMENTS) {
            updateAssessments((Term) param);
        }
    }


    /**
     * Writes the timetable rows on a background thread, then finishes the row and continues the
     * queue on the UI thread in onPostExecute.
     */
    private class ParseTimatableTask extends AsyncTask<JSONArray,Void,Void> {

        @Override
        protected Void doInBackground(JSONArray ... params) {

            android.util.Log.d("dbg", "doInBackground");
            JSONArray timetablesJS = params[0];
            try {
                int     fieldOfStudyId = Preferences.getFieldOfStudyId();
                String  login          = Preferences.getLogin();
                String  timetablesIds  = "";

                for (int i = 0; i < timetablesJS.length(); i++) {
                    // Checked before each row, so Cancel stops the loop between rows; rows already
                    // saved stay, and the pruning below is skipped.
                    if(mCancel) {
                        return null;
                    }
                    JSONObject timetableJS = timetablesJS.getJSONObject(i);
                    StudentTimetable timetable = new StudentTimetable(timetableJS, fieldOfStudyId, login);

                    // Rows are matched by server timetable id: a new one is saved as built, a
                    // known one is refilled from the same JSON and saved in place.
                    StudentTimetable oldTimetable = SQLUtils.getStudentTimetableByServerId(UpdateActivity.this, timetable.getTimetableId());
                    if (oldTimetable == null) {

                        Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).save(timetable);
                    } else {
                        oldTimetable.reFill(timetablesJS.getJSONObject(i), fieldOfStudyId, login);
                        Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).save(oldTimetable);


                    }

                    if (i == 0) {
                        timetablesIds += "'" + String.valueOf(timetable.getTimetableId()) + "'";
                    } else {
                        timetablesIds += ", '" + String.valueOf(timetable.getTimetableId()) + "'";
                    }


                }

                // Pruning is limited to the current field of study, so rows stored for another
                // field stay; an empty plan_zajec array skips pruning entirely.
                if (!timetablesIds.equals("")) {
                    // remove calendar entries of timetable rows that are about to be deleted
                    CalendarUtils.init(UpdateActivity.this);
                    List<Object> timeTableList = (Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).load("TimetableId NOT IN ( " + timetablesIds + " ) AND  FieldOfStudyId = ? ", new String[]{String.valueOf(Preferences.getFieldOfStudyId())}, null, null, null));
                    for (int i = 0; i < timeTableList.size(); i++) {
                        StudentTimetable timeTable = (StudentTimetable) timeTableList.get(i);
                        // Only rows with a positive calendar event id have a calendar entry to
                        // remove.
                        if (timeTable.getCalendarEventId() > 0) {
                            CalendarUtils.getInstance().deleteCalendarEntry(timeTable.getCalendarEventId());
                        }
                    }
                    Globals.getSQLiteHandler(UpdateActivity.this, StudentTimetable.class).delete("TimetableId NOT IN ( " + timetablesIds + " ) AND FieldOfStudyId= ?", new String[]{String.valueOf(Preferences.getFieldOfStudyId())});
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            android.util.Log.d("dbg", "onPostExecute");
            // A cancel seen during parsing ends the run here instead of advancing the queue.
            if(mCancel) {

                onCancelUpdate();
                return;
            }

            // Reached also when a JSON error stopped the loop early; the status flag and the
            // finished row are set either way.
            Preferences.setUpdateTimetableStatus(true);
            mTimetableCheckbox.setChecked(false);
            mTimetableProgressBar.setVisibility(View.GONE);
            mTimetableInfo.setVisibility(View.VISIBLE);
            android.util.Log.d("dbg", "onPostExecute done");
            checkUpdate();
        }
    }







}
