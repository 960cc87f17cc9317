/*
 * Shows the introduction stage of the player's unfinished game: the game title, the stage
 * description with tappable links, and an intro image matching the screen orientation. Pressing
 * the next button records this stage as completed with a yyyy-MM-dd HH:mm timestamp, saves the
 * game, and replaces this screen with the activity for the next stage's type: another intro, the
 * QR scanner, or the end screen.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.GameStage.StageType;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.singletons.Globals;

public class GameStartActivity extends Activity {
	
	StudentGame mStudentGame = null;
	Game mGame = null;
	GameStage mGameStage = null;
	
	private TextView mStageDesc;
	private ImageView mGameIntro;
	Button mButtonNext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_start);
		
		mStudentGame = StudentGame.getUnfinishedGame(this);
		
		Log.d("dbg", "id gry" + mStudentGame.getGameId());
		
		mGame = mStudentGame.getGame(this);
		mGameStage = mStudentGame.getNextGameStage(this);
		
		ViewGroup vgHeader = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) vgHeader.findViewById(R.id.pageTitle);
		title.setText(mGame.getName());
		
		mStageDesc = (TextView) findViewById(R.id.stageDesc);
		mGameIntro = (ImageView) findViewById(R.id.imageViewGameIntro);
		
		mButtonNext = (Button) findViewById(R.id.buttonNext);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStudentGame != null) {
					mStudentGame.setLastGameStageId(mGameStage.getStageId());
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					final Calendar cal = Calendar.getInstance();
					mStudentGame.setDateOfLastActivity(sdf.format(cal.getTime()));
					Globals.getSQLiteHandler(GameStartActivity.this, StudentGame.class).save(mStudentGame);
					
					GameStage gameStage = mStudentGame.getNextGameStage(GameStartActivity.this);
					
					// When no next stage is returned, the button has no visible effect and this
					// screen stays open.
					if (gameStage != null) {
						Intent intent;
						// check gameStage type
						if (gameStage.getStageType() == StageType.START) {
							intent = new Intent(GameStartActivity.this, GameStartActivity.class);
						}
						else if (gameStage.getStageType() == StageType.NORMAL) {
							intent = new Intent(GameStartActivity.this, GameQRCodeCaptureActivity.class);
						}
						else {
							intent = new Intent(GameStartActivity.this, GameEndActivity.class);
						}
						startActivity(intent);	
						// Passing 0, 0 suppresses the transition animation between stage screens.
						GameStartActivity.this.overridePendingTransition(0, 0);
						finish(); // DO NOT RETURN TO START GAME SCREEN
					}
				}
			}
		});
		
		// The description is set only when a stage was found; it is parsed as HTML and
		// LinkMovementMethod makes its links tappable.
		if (mGameStage != null) {
			mStageDesc.setText(Html.fromHtml(mGameStage.getDescription()));
			mStageDesc.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	protected void onResume() {
		// The image is picked here so it follows the orientation in effect each time the screen
		// comes to the foreground.
		super.onResume();
		// change image according to current orientation
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mGameIntro.setImageResource(R.drawable.game_intro);
		else
			mGameIntro.setImageResource(R.drawable.game_intro_vertival);
	}
	
}
