/*
 * Runs a camera preview that decodes barcodes through the ZXing capture handler, and checks each
 * decoded text, or a PIN typed by the player, against the next stage of the player's unfinished
 * game. onCreate loads that game and stage, wires the PIN toggle and soft-keyboard callbacks, and
 * registers for surface events. The camera opens only once a surface exists and camera permission
 * is held, reached from surfaceCreated, onResume or onCameraPermissionGranted. A match saves the
 * stage as completed with a timestamp, then replaces this screen with the activity for the
 * following stage's type; pause tears down the decode handler and closes the camera driver.
 */
package pl.meldabex.wu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.GameStage.StageType;
import pl.meldabex.wu.data.entities.SoftKeyboard;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.singletons.Globals;

/**
 * Scans QR codes (or accepts a PIN) for the current game stage and moves the game on when the code matches.
 */
public final class GameQRCodeCaptureActivity extends CameraPermissionActivity implements SurfaceHolder.Callback {
	
	/**
	 * Prefix of the private photo file names built by openOutputStreamForQRPhoto and
	 * openInputStreamForQRPhoto.
	 */
	public static final String PHOTO_PREFIX = "QRphoto_";
	
	private static final String TAG = "GameQRCodeCapture";
	
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = new HashSet<ResultMetadataType>(5);
	
	static {		
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ISSUE_NUMBER);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.SUGGESTED_PRICE);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.POSSIBLE_COUNTRY);
	}
	
	/**
	 * Created in initCamera once the driver opens and set back to null in pause; while it is null,
	 * restartPreview has no handler to send the restart message to.
	 */
	private CaptureActivityHandler handler;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onCameraResume opens the camera directly
	 * only while this is set, otherwise it waits for surfaceCreated.
	 */
	private boolean hasSurface;
	/**
	 * Chosen in onCameraResume from the launch intent and passed to the CaptureActivityHandler;
	 * null unless the activity was started with the scan action.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	/**
	 * Decides whether restartPreview may restart decoding: only NONE allows it.
	 */
	private Source source;
	/**
	 * Set by handleDecode and cleared by resetStatusView; restartPreview acts only while it is
	 * non-null.
	 */
	private Result lastResult;
	
	private TextView mStageDesc;
	
	/**
	 * Loaded in onCreate from the player's unfinished game; when there is none, mGame also stays
	 * null and handleDecodeInternally ignores every decoded code.
	 */
	StudentGame mStudentGame = null;
	Game mGame = null;
	GameStage mGameStage = null;
	
	// variables for PIN info
	private boolean mCheckPINButtonState = false;
	private ViewGroup mPinViewGroup;
	private Button mButtonPIN;
	private TextView mPinInfo;
	private EditText mPinInput;
	
	private TextView mAutoFocusWarning;
	
	/**
	 * Returns the current decode handler, which is null before initCamera has run and again after
	 * pause.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	private static enum Source {
		NATIVE_APP_INTENT, // Scanning was initiated by Barcode Scanner with a result going back to the initiator app.
		NONE // This activity was opened directly by the user.
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Keeps the screen on so the preview stays visible while the player aims at a code.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		
		ViewGroup vgHeader = (ViewGroup) findViewById(R.id.header);
		TextView title = (TextView) vgHeader.findViewById(R.id.pageTitle);
		title.setText(getString(R.string.GAME_TITLE));
		
		// CameraManager is initialised here because onCameraResume, pause and initCamera all go
		// through CameraManager.get().
		CameraManager.init(getApplication());
		
		handler = null;
		lastResult = null;
		hasSurface = false;
		
		inactivityTimer = new InactivityTimer(this);
		
		// edit views
		mStageDesc = (TextView) findViewById(R.id.stageDesc);
		mPinViewGroup = (ViewGroup) findViewById(R.id.pinViewGroup);
		mButtonPIN = (Button) findViewById(R.id.buttonPIN);
		mPinInfo = (TextView) findViewById(R.id.pinInfo);
		mPinInput = (EditText) findViewById(R.id.pinInput);
		
		mAutoFocusWarning = (TextView) findViewById(R.id.autoFocusWarning);
		mAutoFocusWarning.setText(getString(R.string.GAME_FOCUS_WARNING));
		
		// Returns null when the player has no unfinished game; the stage text, PIN area and game
		// title are then left at their defaults.
		mStudentGame = StudentGame.getUnfinishedGame(this);
		
		if (mStudentGame != null) {
			mGame = mStudentGame.getGame(this);
			mGameStage = mStudentGame.getNextGameStage(this);
			mStageDesc.setText(Html.fromHtml(mGameStage.getDescription()));
			mStageDesc.setMovementMethod(LinkMovementMethod.getInstance());
			// The PIN area stays hidden unless the stage has a non-empty PIN, so with an empty PIN
			// scanning is the only way forward.
			if (!mGameStage.getPIN().equals(""))
				mPinViewGroup.setVisibility(View.VISIBLE);
			
			ViewGroup vg = (ViewGroup) findViewById(R.id.header);
			title = (TextView) vg.findViewById(R.id.pageTitle);
			title.setText(mGame.getName());
		}
		
		// handler for click on PIN button
		mButtonPIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles: the first press reveals the PIN field and relabels itself,
				// the second hides the field and checks what was typed; the state flips after
				// every press.
				if (mCheckPINButtonState == false) {
					mButtonPIN.setText(getString(R.string.GAME_CHECK_PIN));
					mPinInfo.setVisibility(View.VISIBLE);
					mPinInput.setVisibility(View.VISIBLE);
				}
				else {
					mButtonPIN.setText(getString(R.string.GAME_PIN));
					mPinInfo.setVisibility(View.GONE);
					mPinInput.setVisibility(View.GONE);
					
					// check PIN
					checkPIN();
				}
				mCheckPINButtonState = !mCheckPINButtonState;
			}
		});
		
		// handler for pressing enter on qwerty keyboard
		mPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action checks the PIN without toggling, so
				// mCheckPINButtonState and the field's visibility are left unchanged.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// check PIN
					checkPIN();
					return true;
				}
				return false;
			}
		});
		
		RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.rlView);
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// While the soft keyboard is shown, the stage text, focus warning and camera overlay are
		// hidden to leave room for the PIN field, and they are restored when it hides.
		SoftKeyboard softKeyboard = new SoftKeyboard(layoutContainer, inputManager);
		softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
			@Override
			public void onSoftKeyboardHide() {
				// The view changes are posted to the main looper so they run on the UI thread
				// whichever thread delivers the callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout rel = (RelativeLayout) findViewById(R.id.rlCameraView);
						rel.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_overal));
						
						((TextView) findViewById(R.id.stageDesc)).setVisibility(View.VISIBLE);
						
						((TextView) findViewById(R.id.autoFocusWarning)).setVisibility(View.VISIBLE);
					}
				});
			}
			
			@Override
			public void onSoftKeyboardShow() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout rel = (RelativeLayout) findViewById(R.id.rlCameraView);
						rel.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_none));
						((TextView) findViewById(R.id.stageDesc)).setVisibility(View.GONE);
						
						((TextView) findViewById(R.id.autoFocusWarning)).setVisibility(View.GONE);
					}
				});
			}
		});
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer type is set for the camera preview surface; surfaceCreated then opens the
		// camera if permission is already held.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Without permission the request is made here, and the camera is started later from
		// onCameraPermissionGranted.
		if (!checkPermission()) requestCameraPermission();
	}
	
	/**
	 * Does nothing on an empty entry. An exact, case-sensitive match with the stage PIN shows a
	 * confirmation whose OK button records the stage, stamps the activity time in yyyy-MM-dd HH:mm
	 * form, saves the game and opens the next stage's screen; any other text shows an error dialog
	 * with only a dismiss button.
	 */
	private void checkPIN() {
		if (mPinInput.getText().toString().length() > 0) {
			if (mGameStage.getPIN().equals(mPinInput.getText().toString())) {
				// code ok
				AlertDialog alertDialog = new AlertDialog.Builder(GameQRCodeCaptureActivity.this).create();
				alertDialog.setMessage(getString(R.string.GAME_PIN_CODE_OK));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// restart preview
						restartPreview();
						
						mStudentGame.setLastGameStageId(mGameStage.getStageId());
						final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						final Calendar cal = Calendar.getInstance();
						mStudentGame.setDateOfLastActivity(sdf.format(cal.getTime()));
						Globals.getSQLiteHandler(GameQRCodeCaptureActivity.this, StudentGame.class).save(mStudentGame);
						
						// When no further stage is returned, no new screen is started and this
						// activity stays open.
						GameStage gameStage = mStudentGame.getNextGameStage(GameQRCodeCaptureActivity.this);
						if (gameStage != null) {
							// check gameStage type
							Intent intent;
							// START opens the intro screen, NORMAL another instance of this
							// scanner, and any other type the end screen; finish removes this
							// screen so Back does not return to a completed stage.
							if (gameStage.getStageType() == StageType.START) intent = new Intent(GameQRCodeCaptureActivity.this, GameStartActivity.class);
							else if (gameStage.getStageType() == StageType.NORMAL) intent = new Intent(GameQRCodeCaptureActivity.this, GameQRCodeCaptureActivity.class);
							else intent = new Intent(GameQRCodeCaptureActivity.this, GameEndActivity.class);
							
							startActivity(intent);
							// Passing 0, 0 suppresses the transition animation between stage
							// screens.
							GameQRCodeCaptureActivity.this.overridePendingTransition(0, 0);
							finish();
						}
					}
				});
				alertDialog.show();
			}
			else {
				// error
				AlertDialog alertDialog = new AlertDialog.Builder(GameQRCodeCaptureActivity.this).create();
				alertDialog.setMessage(getString(R.string.GAME_PIN_CODE_ERROR));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Opens the camera if the surface already exists, otherwise registers for surface callbacks so
	 * surfaceCreated does it. Then reads the launch intent: with the SCAN action it takes the
	 * requested formats and, if SCAN_WIDTH and SCAN_HEIGHT are both positive, a fixed framing
	 * rectangle, e.g. 600 and 400 give a 600x400 frame. Any other action leaves formats null; with
	 * no intent or action the character set is cleared too.
	 */
	private void onCameraResume() {
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) initCamera(surfaceHolder);
		else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		Intent intent = getIntent();
		String action = intent == null ? null : intent.getAction();
		if (intent != null && action != null) {
			if (action.equals("com.google.zxing.client.android.SCAN")) {
				source = Source.NATIVE_APP_INTENT;
				decodeFormats = DecodeFormatManager.parseDecodeFormats(intent);
				if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
					int width = intent.getIntExtra("SCAN_WIDTH", 0);
					int height = intent.getIntExtra("SCAN_HEIGHT", 0);
					if (width > 0 && height > 0) CameraManager.get().setManualFramingRect(width, height);
				}
			}
			else {
				source = Source.NONE;
				decodeFormats = null;
			}
			characterSet = intent.getStringExtra("CHARACTER_SET");
		}
		else {
			source = Source.NONE;
			decodeFormats = null;
			characterSet = null;
		}
	}
	
	/**
	 * Starts the camera through the same path onResume uses when permission is already held.
	 */
	@Override
	public void onCameraPermissionGranted() {
		onCameraResume();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetStatusView();
		
		// Without permission the camera is not touched, but the inactivity timer still resumes.
		if (checkPermission()) {
			onCameraResume();
		}
		inactivityTimer.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause();
	}
	
	/**
	 * Stops the decode handler before closing the driver, and nulls it so initCamera creates a
	 * fresh one next time.
	 */
	private void pause() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		CameraManager.get().closeDriver();
	}
	
	@Override
	protected void onDestroy() {
		// The timer is shut down here because pause only suspends it.
		inactivityTimer.shutdown();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back releases the camera immediately before finishing instead of waiting for
			// onPause.
			case KeyEvent.KEYCODE_BACK:
				pause();
				finish();
				return true;
			// Focus and camera hardware keys are consumed so they have no effect on this screen.
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true and asks the handler to restart decoding only when the activity was opened
	 * directly and a result is pending; because resetStatusView clears lastResult, a second call
	 * returns false until another code is decoded.
	 */
	private boolean restartPreview() {
		if (source == Source.NONE && lastResult != null) {
			resetStatusView();
			if (handler != null) {
				handler.sendEmptyMessage(R.id.restart_preview);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "SURFACE CREATED ----");
		// The flag keeps a repeated callback from opening the camera twice; initCamera also
		// returns early when a camera already exists.
		if (!hasSurface) {
			hasSurface = true;
			if (checkPermission()) {
				initCamera(holder);
			}
		}
		Log.d(TAG, "SURFACE CREATED ---- end");
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	
	/**
	 * Records the result in lastResult, which restartPreview needs, before the code is checked;
	 * the bitmap only decides whether drawResultPoints runs first.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		Log.d(TAG, "Found barcode - handleDecode");
		inactivityTimer.onActivity();
		lastResult = rawResult;
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		
		if (barcode == null) {
			handleDecodeInternally(rawResult, resultHandler, null);
		}
		else {
			drawResultPoints(barcode, rawResult);
			handleDecodeInternally(rawResult, resultHandler, barcode);
		}
	}
	
	private void drawResultPoints(Bitmap barcode, Result rawResult) {
	}
	
	// Put up our own UI for how to handle the decoded contents.
	private void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
		String code = rawResult.getText();
		
		if (mGame != null) {
			if (mGameStage != null) {
				if (mGameStage.getQRCode().equals(code)) {
					// VALID QR CODE
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.GAME_QR_CODE_OK));
					AlertDialog alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Dalej", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// restart preview
							restartPreview();
							
							mStudentGame.setLastGameStageId(mGameStage.getStageId());
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							final Calendar cal = Calendar.getInstance();
							mStudentGame.setDateOfLastActivity(sdf.format(cal.getTime()));
							Globals.getSQLiteHandler(GameQRCodeCaptureActivity.this, StudentGame.class).save(mStudentGame);
							
							GameStage gameStage = mStudentGame.getNextGameStage(GameQRCodeCaptureActivity.this);
							if (gameStage != null) {
								// check gameStage type
								Intent intent;
								if (gameStage.getStageType() == StageType.START) intent = new Intent(GameQRCodeCaptureActivity.this, GameStartActivity.class);
								else if (gameStage.getStageType() == StageType.NORMAL) intent = new Intent(GameQRCodeCaptureActivity.this, GameQRCodeCaptureActivity.class);
								else intent = new Intent(GameQRCodeCaptureActivity.this, GameEndActivity.class);
								
								startActivity(intent);
								GameQRCodeCaptureActivity.this.overridePendingTransition(0, 0);
								finish();
							}
						}
					});
					alertDialog.show();
					
				}
				else {
					// INVALID QR CODE
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.GAME_QR_CODE_ERROR));
					AlertDialog alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Wyjdź z gry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CameraManager.get().closeDriver();
							GameQRCodeCaptureActivity.this.finish();
						}
					});
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ponów", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// restart preview
							restartPreview();
						}
					});
					alertDialog.show();
				}
			}
		}
	}
	
	/**
	 * Opens a private output stream for a photo file named after the given date.
	 * 
	 * @param date
	 *          Date from where unique date should be extracted.
	 * @param context
	 *          Application context.
	 * @return
	 *          Stream of the unique file.
	 * @throws java.io.IOException
	 */
	public static FileOutputStream openOutputStreamForQRPhoto(final Date date, final Context context) throws IOException {
		// The name uses the date in epoch milliseconds, e.g. a date of 1000 ms gives
		// QRphoto_1000.png, so the same date passed to openInputStreamForQRPhoto opens the same
		// file; MODE_PRIVATE replaces any existing file of that name.
		return context.openFileOutput(PHOTO_PREFIX + date.getTime() + ".png", Context.MODE_PRIVATE);
	}
	
	/**
	 * Opens file for given date.
	 * 
	 * @param date
	 *          Date from where unique date should be extracted.
	 * @param context
	 *          Application context.
	 * @return
	 *          Stream of the unique file.
	 * @throws java.io.IOException
	 */
	public static FileInputStream openInputStreamForQRPhoto(final Date date, final Context context) throws IOException {
		return context.openFileInput(PHOTO_PREFIX + date.getTime() + ".png");
	}
	
	/**
	 * Does nothing when CameraManager already holds a camera. Otherwise opens the driver on the
	 * surface and creates the decode handler if none exists; an IOException or RuntimeException
	 * leads to the error dialog from displayFrameworkBugMessageAndExit.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (CameraManager.get().getCamera() != null) {
			Log.d(TAG, "CAMERA ALRAEDY INITIALZIED");
			return;
		}
		
		Log.d(TAG, "INIT CAMERA ----");
		
		try {
			CameraManager.get().openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
			}
		}
		catch (IOException ioe) {
			Log.d(TAG, ioe.toString());
			ioe.printStackTrace();
			displayFrameworkBugMessageAndExit();
		}
		catch (RuntimeException e) {
			Log.d(TAG, "Unexpected error initializating camera" , e);
			displayFrameworkBugMessageAndExit();
		}
		
		Log.d(TAG, "INIT CAMERA ---- end");
	}
	
	/**
	 * Both the OK button and cancelling the dialog are handled by a FinishListener for this
	 * activity.
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameQRCodeCaptureActivity.this);
		builder.setTitle(GameQRCodeCaptureActivity.this.getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton("OK", new FinishListener(GameQRCodeCaptureActivity.this));
		builder.setOnCancelListener(new FinishListener(GameQRCodeCaptureActivity.this));
		builder.show();
	}
	
	/**
	 * Clearing lastResult is the only reset done; onResume and restartPreview both call it.
	 */
	private void resetStatusView() {
		lastResult = null;
	}
	
}
