/*
 * Shows the closing screen of the student's unfinished game and records that game as finished when
 * the next button is pressed. onCreate loads the unfinished StudentGame, its Game (whose name
 * fills the header title) and its next stage. The click handler writes that stage id and the
 * current time onto the StudentGame, flags it finished, saves it through the SQLite handler and
 * closes the screen with no animation.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.singletons.Globals;

public class GameEndActivity extends Activity
{

  Button mButtonNext;

  StudentGame mStudentGame = null;

  Game mGame = null;
  GameStage mGameStage = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_end);

    mStudentGame = StudentGame.getUnfinishedGame(this);

    mGame = mStudentGame.getGame(this);
    mGameStage = mStudentGame.getNextGameStage(this);

    TextView pageTitle = (TextView) ((ViewGroup) this.findViewById(R.id.header)).findViewById(R.id.pageTitle);
    pageTitle.setText(mGame.getName());

    mButtonNext = (Button) findViewById(R.id.buttonNext);
    mButtonNext.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        // The stage id stored is the one looked up once in onCreate, not looked up again at click
        // time.
        mStudentGame.setLastGameStageId(mGameStage.getStageId());
        // Minute precision with the year first, the same pattern the game list uses when it
        // creates the record.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();

        mStudentGame.setDateOfLastActivity(dateFormat.format(cal.getTime()));
        mStudentGame.setFinished(true);
        Globals.getSQLiteHandler(GameEndActivity.this, StudentGame.class).save(mStudentGame);

        finish();
        // Called after finish so the closing activity leaves without a transition animation.
        overridePendingTransition(0,0);
      }

    });
  }
}
