/*
 * Builds the home screen: each button gets a custom font and a click handler that opens one
 * section, and six of them show a short toast instead while the app is in demo mode. Demo mode is
 * checked when the screen is created, to dim those buttons, and again at every click, so the
 * dimming only changes how they look. The subjects layout stays hidden and its button disabled
 * until the subject list interactor reports back through onSubjectLoaded. On every resume, extras
 * on the launching intent can log the user out, close the screen, or redirect from a notification
 * to a details screen.
 */
package pl.meldabex.wu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.data.entities.Subject;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

/**
 * Implements the subject list callback so the interactor can hand loaded subjects back to this
 * screen.
 */
public class MainActivity extends BaseActivity implements SubjectsListInteractor.SubjectListLoadCallback {
	
    private LinearLayout mGamesLayout;
    private LinearLayout mSubjectsLayout;
    private LinearLayout mMapsLayout;
    private Button mButtonTimetable;
    private Button mButtonProfile;
    private Button mButtonSearch;
    private Button mButtonMap;
    private Button mButtonAssessment;
    private Button mButtonPayments;
    private Button mButtonNews;
    private Button mButtonSubjects;
    private Button mButtonGame;
    private Button mButtonInfo;
    /**
     * Kept so showToast can cancel the previous message.
     */
    private Toast mCurrentToast;
    /**
     * Created together with the activity object, but a load starts only at the end of onCreate,
     * and only when subject selection is enabled.
     */
    private SubjectsListInteractor subjectsListInteractor = new SubjectsListInteractor(this);
    /**
     * One list instance for the activity's whole life: onSubjectLoaded refills it in place, and
     * the subjects button sends whatever it holds when clicked.
     */
    private ArrayList<Subject> mSubjectsList = new ArrayList<Subject>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        // With maps and games turned off, both layouts become INVISIBLE, which hides them but
        // keeps the space they take in the layout.
        if (!Constants.EnableMapsAndGames) {
            mGamesLayout = (LinearLayout)findViewById(R.id.gameLayout);
            mGamesLayout.setVisibility(View.INVISIBLE);
          
            mMapsLayout = (LinearLayout)findViewById(R.id.mapLayout);
            mMapsLayout.setVisibility(View.INVISIBLE);
        }
        
        // Loaded once from the app's assets and shared by every button set up below.
        Typeface customFont = Typeface.createFromAsset(this.getAssets(), "fonts/pip.ttf");
        
        mButtonTimetable = (Button)findViewById(R.id.buttonTimetable);
        mButtonTimetable.setTypeface(customFont);
        mButtonTimetable.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Demo mode is read again at click time, so a dimmed button still gets the click
				// and answers with a toast instead of opening its screen.
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, StudentTimetableActivity.class);
		            startActivity(activity);
					// Passing 0 for both animations turns off the screen transition, and every
					// navigation in this class does the same.
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        
        mButtonProfile = (Button)findViewById(R.id.buttonProfile);
        mButtonProfile.setTypeface(customFont);
        mButtonProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, ProfileActivity.class);
		            startActivity(activity);
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        mButtonInfo = (Button)findViewById(R.id.buttonInformations);
        mButtonInfo.setTypeface(customFont);
        mButtonInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
	            // Information opens in demo mode too, so there is no demo check here.
	            Intent activity = new Intent(MainActivity.this, InformationsListActivity.class);
	            startActivity(activity);
				overridePendingTransition(0, 0);

			}
		});
        
        mButtonSearch = (Button)findViewById(R.id.buttonSearch);
        mButtonSearch.setTypeface(customFont);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, SearchActivity.class);
		            startActivity(activity);
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        mButtonAssessment = (Button)findViewById(R.id.buttonAssessment);
        mButtonAssessment.setTypeface(customFont);
        mButtonAssessment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, AssessmentsActivity.class);
		            startActivity(activity);
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        mButtonPayments = (Button)findViewById(R.id.buttonPayments);
        mButtonPayments.setTypeface(customFont);
        mButtonPayments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, PaymentActivity.class);
		            startActivity(activity);
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        mButtonNews = (Button)findViewById(R.id.buttonNews);
        mButtonNews.setTypeface(customFont);
        mButtonNews.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!Preferences.isDemoMode()){
		            Intent activity = new Intent(MainActivity.this, NewsListActivity.class);
		            startActivity(activity);
					overridePendingTransition(0, 0);
				}
				else{
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
        
        
        mButtonMap = (Button)findViewById(R.id.buttonMap);
        mButtonMap.setTypeface(customFont);
        mButtonMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The building list also opens without a demo-mode check.
				Intent activity = new Intent(MainActivity.this, BuildingsListActivity.class);
	            startActivity(activity);
				overridePendingTransition(0, 0);
			}
		});
        
        mButtonGame = (Button)findViewById(R.id.buttonGame);
        mButtonGame.setTypeface(customFont);
        mButtonGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Looked up on every click rather than cached, so the dialog reflects the saved
				// state at that moment.
				final StudentGame studentGame = StudentGame.getUnfinishedGame(MainActivity.this);
				// The resume dialog appears only when game saving is on and an unfinished game
				// exists; otherwise the user goes straight to picking a new game.
				if (Preferences.getSavingGameStatus() && studentGame != null) {
					AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
				
					dialog.setMessage(getString(R.string.LAST_GAME_EXIST));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.RESUME_GAME), new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
		            	    
		            	    final Intent activity;

		    				// The next stage's type picks the screen: START reopens the start
		    				// screen, NORMAL goes to QR code capture, and any other type goes to
		    				// the end screen.
		    				GameStage nextGameStage = studentGame.getNextGameStage(MainActivity.this);
		    				
		    				if (nextGameStage.getStageType() == GameStage.StageType.START) {
		    					activity = new Intent(MainActivity.this, GameStartActivity.class);
		    					
		    				} else if (nextGameStage.getStageType() == GameStage.StageType.NORMAL) {
		    					activity = new Intent(MainActivity.this, GameQRCodeCaptureActivity.class);
		    				
		    				} else {
		    					activity = new Intent(MainActivity.this, GameEndActivity.class);
		    				}
		    				
		    				startActivity(activity);
		    				overridePendingTransition(0, 0);	
						}
					});
					// A new game goes through pickNewGame, the same path taken when no unfinished
					// game exists.
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NEW_GAME), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							pickNewGame();
						}
					});
					dialog.show();
				} else {
					pickNewGame();
				}
			}
		});   
        
        // dim profile, timetable, assessment, payment, search, news in demo mode
		if (Preferences.isDemoMode()) {
	        // setEnabled here is the local helper below, not View.setEnabled, so only the alpha
	        // changes.
	        setEnabled(mButtonTimetable, false);
	        setEnabled(mButtonAssessment, false);
	        setEnabled(mButtonPayments, false);
	        setEnabled(mButtonNews, false);
	        setEnabled(mButtonProfile, false);
	        setEnabled(mButtonSearch, false);

		} else {
	        setEnabled(mButtonTimetable, true);
	        setEnabled(mButtonAssessment, true);
	        setEnabled(mButtonPayments, true);
	        setEnabled(mButtonNews, true);
	        setEnabled(mButtonProfile, true);
	        setEnabled(mButtonSearch, true);
		}
		
        // Information keeps full opacity in both modes, matching its unguarded click handler.
        setEnabled(mButtonInfo, true);
		
        mGamesLayout.setVisibility(View.INVISIBLE);
        
        mSubjectsLayout = (LinearLayout)findViewById(R.id.subjectsLayout);
        
        mButtonSubjects = (Button)findViewById(R.id.buttonSubject);
        mButtonSubjects.setTypeface(customFont);
        mButtonSubjects.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent activity = new Intent(MainActivity.this, SubjectsListActivity.class);
				// The list is read at click time, so it carries whatever onSubjectLoaded last
				// copied in.
				activity.putExtra("SUBJECT_LIST", mSubjectsList);
	            startActivity(activity);
				overridePendingTransition(0, 0);
			}
		});
        
        // Only onSubjectLoaded enables it again, so the subjects screen cannot open before a list
        // has arrived.
        mButtonSubjects.setEnabled(false);
        
        mSubjectsLayout.setVisibility(View.INVISIBLE);
        
        // When subject selection is off, no load starts, so the button stays disabled and its
        // layout hidden.
        if (Constants.EnableSubjectsSelect) {
        	subjectsListInteractor.reloadSubjectsList(this);
        }

    }
    
    /**
     * Cancelling the previous toast first means repeated taps replace the message instead of
     * queueing several.
     */
    private void showToast(final String text) {
		if(mCurrentToast!=null) mCurrentToast.cancel();
		mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}   
    
    /**
     * Calls StudentGame.finishedAllGames before opening the game list. The new-game dialog button
     * and the no-saved-game path both come here.
     */
    private void pickNewGame() {
    	StudentGame.finishedAllGames(this);
    	
        Intent activity = new Intent(MainActivity.this, GameListActivity.class);
        startActivity(activity);
		overridePendingTransition(0, 0);			
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Extras come from the intent that launched this activity and are checked in order:
        // LOGOUT, then CLOSE, then NOTIFICATION_REDIRECT.
        final Bundle extras = getIntent().getExtras();

        if(extras != null) {
            try {
                // Logout sends the user to the login screen and returns at once, so no later extra
                // is looked at.
                if(extras.containsKey("LOGOUT")){
                	Log.i("dbg", "jest logout");
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }
            }
            catch(Exception e) {}
        }
        
        try {
        	// Unlike logout, this does not return, so a NOTIFICATION_REDIRECT in the same extras
        	// is still handled after finish is called.
        	if (extras != null && extras.containsKey("CLOSE")){
        		Log.i("dbg", "zamykanie aplikacji");
        		finish();
        	}
        }
        catch(Exception e) {}
             	
     	if (extras != null && extras.containsKey("NOTIFICATION_REDIRECT")) {
     		// getInt gives 0 when the key is absent, and 0 matches no category below, so nothing
     		// opens in that case.
     		int category = extras.getInt("NOTIFICATION_CATEGORY");
     		// A redirect needs stored credentials: without remember-me, or with an empty stored
     		// password, the user goes to login instead of the target screen.
     		if (!Preferences.getRememberMeStatus() || Preferences.getPassword().length() <= 0) {
     			try {
     				startActivity(new Intent(this, LoginActivity.class));
     				finish();
     				overridePendingTransition(0, 0);
     				return;
     			}
     			catch(Exception e) {}
     		}
     		
     		Class<?> activityClass = null;
     		// Category numbers map to screens: 1 to news details, 2 to the timetable, 3 to
     		// assessment details. Any other value leaves the class null, and no screen opens.
     		if (category == 1) activityClass = NewsDetailsActivity.class;
     		else if (category == 2) activityClass = StudentTimetableActivity.class;
     		else if (category == 3) activityClass = AssessmentDetailsActivity.class;

     		if (activityClass != null) {
     			Intent activity = new Intent(this, activityClass);
     			Log.d("main", "notyfication: " + category + ", " + extras.getInt("NOTIFICATION_ELEMENT_ID") + ", " + extras.getString("NOTIFICATION_START_DATE"));
     			// Each target gets its own extra: categories 1 and 3 pass the element id as an
     			// int, and category 2 passes the start date as a string.
     			if (category == 1) activity.putExtra("NEWS_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
     			else if (category == 2) activity.putExtra("START_DATE", extras.getString("NOTIFICATION_START_DATE"));
     			else if (category == 3) activity.putExtra("ASSESSMENT_PIP_ID", extras.getInt("NOTIFICATION_ELEMENT_ID"));
     			
     			// The redirect keys are removed from this activity's own intent so a later
     			// onResume, such as after returning from the opened screen, does not redirect
     			// again.
     			getIntent().removeExtra("NOTIFICATION_REDIRECT");
     			getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
     			getIntent().removeExtra("NOTIFICATION_START_DATE");
     			getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
     			
     			startActivity(activity);
     		}
     	}    	
    }
    

    /**
     * Alpha 76 out of 255 is about 30 percent opacity (76 / 255 ≈ 0.30). This version also fades
     * the button's image, while the Button version changes only the background.
     */
    private void setEnabled(ImageButton btn, boolean enabled){
    	Log.d("dbg", "button" + " "+enabled);
    	if(enabled){
    		btn.getBackground().setAlpha(255);
    		btn.getDrawable().setAlpha(255);
    	}
    	else{
    		btn.getBackground().setAlpha(76);
    		btn.getDrawable().setAlpha(76);
    	}
    }
    
    /**
     * Only changes how the button looks; View.setEnabled is not called, so clicks still reach the
     * listener.
     */
    private void setEnabled(Button btn, boolean enabled){
    	Log.d("dbg", "button" + " "+enabled);
    	if(enabled){
    		btn.getBackground().setAlpha(255);
    	}
    	else{
    		btn.getBackground().setAlpha(76);
    	}
    }
    
    @Override
	public void onBackPressed() {
		// Utils.exitOnBackPressed decides whether this press finishes the activity. When it
		// returns false, the press does nothing here.
		if(Utils.exitOnBackPressed(this)){
			finish();
		}
	}

	@Override
	public void onSubjectLoaded(List<Subject> subjectList) {
		// Refills the existing list instead of swapping the reference, so the subjects click
		// handler sees the new contents.
		mSubjectsList.clear();
		mSubjectsList.addAll(subjectList);
		// Enabled even for an empty list, though the layout holding the button then stays hidden.
		mButtonSubjects.setEnabled(true);
		
		mSubjectsLayout.setVisibility(subjectList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}
}
