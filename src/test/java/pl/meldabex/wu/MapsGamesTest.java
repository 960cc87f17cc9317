/*
 * Drives the building, map and game screens end to end against the test server. Lists load
 * asynchronously, so each check waits on the main looper until its adapter has the expected count.
 * Map checks draw the whole window into a bitmap and look for known pixel colours. Game checks
 * feed the capture screen a QR picture through a system property and answer its dialogs. The last
 * test exercises the PIN screen on its own.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.StudentGame;
import pl.meldabex.wu.singletons.Preferences;

/**
 * Native graphics make the views really draw, so the pixel colours read from the pictures are
 * real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsGamesTest extends AppTest {

	Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Forces a fixed 480×800 measure and layout before drawing, so the pixel positions the tests
	 * use are the same on every run.
	 */
	static Bitmap picture(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void buildingsWithRoomSuggestionsAndSearch() {
		// Logs a student in first, so the screens below have a session and stored data.
		studentHome();
		BuildingsListActivity buildings = open(BuildingsListActivity.class);
		ListView list = buildings.findViewById(R.id.buildingsListView);
		// Two buildings are expected; the first row's building and campus texts are then checked.
		await(() -> list.getAdapter().getCount() == 2);
		View first = StudentScreensTest.row(list, 0);
		assertEquals("Budynek Główny", StudentScreensTest.text(first, R.id.buildingName));
		assertEquals("Kampus Centrum", StudentScreensTest.text(first, R.id.campusName));

		AutoCompleteTextView field = buildings.findViewById(R.id.searchText);
		field.setText("A1");
		// the dropdown filters what has come by the next key press
		android.widget.ArrayAdapter<?> suggestions = (android.widget.ArrayAdapter<?>) field.getAdapter();
		await(() -> {
			suggestions.getFilter().filter(field.getText());
			return suggestions.getCount() == 1;
		});
		// Typing "A1" must narrow the suggestions to the single room A101.
		assertEquals("A101", field.getAdapter().getItem(0));

		// A text matching nothing must end on the no-data view instead of a list.
		SearchRoomActivity none = search(buildings, "zzz");
		await(() -> none.findViewById(R.id.textViewNoData).getVisibility() == View.VISIBLE);

		SearchRoomActivity one = search(buildings, "A101");
		// A single match opens the map at once, passing the stored room's primary key.
		await(() -> shadowOf(one).peekNextStartedActivity() != null);
		int stored = shadowOf(one).getNextStartedActivity().getIntExtra("ROOM_PK_ID", 0);
		assertEquals(SQLUtils.getRoom(one, 101).getId(), stored);
		// Searching the same room again must give the same key as the first search.
		SearchRoomActivity again = search(buildings, "A101");
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(stored, shadowOf(again).getNextStartedActivity().getIntExtra("ROOM_PK_ID", 0));

		// "Aula" matches two rooms. The test taps the second row but doesn't pin the order, so
		// either room code in the map title passes.
		SearchRoomActivity two = search(buildings, "Aula");
		ListView found = two.findViewById(R.id.searchListView);
		await(() -> found.getAdapter().getCount() == 2);
		shadowOf(found).performItemClick(1);
		MapActivity map = follow(two);
		assertTrue(AppTest.text(map, R.id.pageTitle).contains("B301") || AppTest.text(map, R.id.pageTitle).contains("A101"));
	}

	/**
	 * Types the text, taps search, and opens the result screen that the tap started.
	 */
	SearchRoomActivity search(BuildingsListActivity buildings, String text) {
		((TextView) buildings.findViewById(R.id.searchText)).setText(text);
		buildings.findViewById(R.id.searchButton).performClick();
		return follow(buildings);
	}

	@Test
	public void voiceFillsTheBuildingsSearch() {
		// Without a recognizer, tapping the voice button would have nothing to start.
		speechRecognizerInstalled();
		BuildingsListActivity buildings = open(BuildingsListActivity.class);
		buildings.findViewById(R.id.voiceButton).performClick();
		Intent asked = shadowOf(buildings).getNextStartedActivityForResult().intent;
		ArrayList<String> said = new ArrayList<String>();
		said.add("Aula");
		// Hands the screen one recognized phrase as the recognizer's result; it must end up in the
		// search field.
		shadowOf(buildings).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		assertEquals("Aula", AppTest.text(buildings, R.id.searchText));
	}

	@Test
	public void mapDrawsTheFloorsAndTheRoomMarkerOpensItsDetails() {
		studentHome();
		BuildingsListActivity buildings = open(BuildingsListActivity.class);
		ListView list = buildings.findViewById(R.id.buildingsListView);
		await(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(0);
		MapActivity floors = follow(buildings);
		// The first building has two floors in the spinner, and one pixel of its drawn map must
		// have this exact colour.
		assertEquals(2, ((Spinner) floors.findViewById(R.id.spinnerFloor)).getAdapter().getCount());
		Bitmap floorMap = picture(floors);
		assertEquals(Color.rgb(200, 230, 201), floorMap.getPixel(240, 500));

		SearchRoomActivity room = search(buildings, "S201");
		await(() -> shadowOf(room).peekNextStartedActivity() != null);
		MapActivity map = follow(room);
		// Advances the paused main looper's clock by two seconds, so delayed work on the map runs
		// before the picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Bitmap drawn = picture(map);
		// Finds the marker by its colour anywhere in the picture.
		int[] marker = find(drawn, Color.rgb(0xC6, 0x28, 0x28));
		assertTrue("marker drawn", marker != null);
		assertEquals(Color.rgb(187, 222, 251), drawn.getPixel(5, 500));
		View mapView = map.findViewById(R.id.mapView);
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Window coordinates are turned into the map view's own coordinates. A down and an up 50
		// ms apart at the same point make a tap, which must open the room's details.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, marker[0] - at[0], marker[1] - at[1], 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, marker[0] - at[0], marker[1] - at[1], 0));
		RoomDetailsActivity details = follow(map);
		assertEquals("Sala seminaryjna", AppTest.text(details, R.id.textViewRoomName));
	}

	/**
	 * Scans the rows top to bottom and each row left to right. It returns the first pixel of the
	 * colour moved 3 px right and down, or null if the colour is absent.
	 */
	static int[] find(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == color)
					return new int[] { x + 3, y + 3 };
		return null;
	}

	/** What the camera stand-in sees: a QR code with the text. */
	static void inFrontOfTheCamera(String text) throws Exception {
		// Encodes the text as a 240×240 QR code and copies it into a black-and-white bitmap pixel
		// by pixel.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture is handed over by its file path in a system property. Clearing the property
		// leaves the camera with no picture.
		System.setProperty("wu.camera.picture", file.getPath());
	}

	static GameQRCodeCaptureActivity scanning(GameQRCodeCaptureActivity capture) {
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		// Calls surfaceCreated by hand with the preview's holder; the tests rely on this to start
		// the capture.
		capture.surfaceCreated(preview.getHolder());
		return capture;
	}

	@Test
	public void aGameRunsItsStagesWithQrCodes() throws Exception {
		// The capture screen needs the camera permission granted before it opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		studentHome();
		GameListActivity games = open(GameListActivity.class);
		ListView list = games.findViewById(R.id.gameListView);
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("Gra w kampusie", StudentScreensTest.text(StudentScreensTest.row(list, 0), R.id.gameTitle));
		shadowOf(list).performItemClick(0);
		GameStartActivity start = follow(games);
		assertTrue(AppTest.text(start, R.id.stageDesc).contains("Witaj"));
		start.findViewById(R.id.buttonNext).performClick();

		// A wrong code first: the capture screen must show the QR error dialog.
		inFrontOfTheCamera("INNY-KOD");
		GameQRCodeCaptureActivity capture = scanning(follow(start));
		await(() -> start.getString(R.string.GAME_QR_CODE_ERROR).equals(shownDialogText()));
		// The correct code is put in place before the dialog is dismissed, so the next scan reads
		// it.
		inFrontOfTheCamera("WU-GRA-1-ETAP-2");
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> start.getString(R.string.GAME_QR_CODE_OK).equals(shownDialogText()));
		press(AlertDialog.BUTTON_POSITIVE);
		// After the success dialog, the capture screen starts the end screen. Pressing next there
		// must leave no unfinished game saved.
		GameEndActivity end = follow(capture);
		assertEquals("Gra w kampusie", AppTest.text(end, R.id.pageTitle));
		end.findViewById(R.id.buttonNext).performClick();
		assertNull(StudentGame.getUnfinishedGame(end));
	}

	@Test
	public void aSavedGameResumesAndTakesTheStagePin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Clears any picture left by another test, so this test runs with the camera unable to
		// start.
		System.clearProperty("wu.camera.picture");
		MainActivity home = studentHome();
		GameListActivity games = open(GameListActivity.class);
		ListView list = games.findViewById(R.id.gameListView);
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		GameStartActivity start = follow(games);
		start.findViewById(R.id.buttonNext).performClick();

		// With game saving on, the home game button asks whether to resume the last game, and the
		// positive answer reopens the capture screen.
		Preferences.setSavingGameStatus(true);
		home.findViewById(R.id.buttonGame).performClick();
		assertEquals(home.getString(R.string.LAST_GAME_EXIST), shownDialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		GameQRCodeCaptureActivity capture = scanning(follow(home));
		// no picture: the camera can't start
		assertEquals(capture.getString(R.string.msg_camera_framework_bug), shownDialogText());

		// With the camera down, the PIN entry is shown instead. The test presses the PIN button,
		// types a PIN and presses it again for each attempt.
		assertEquals(View.VISIBLE, capture.findViewById(R.id.pinViewGroup).getVisibility());
		capture.findViewById(R.id.buttonPIN).performClick();
		((TextView) capture.findViewById(R.id.pinInput)).setText("1111");
		capture.findViewById(R.id.buttonPIN).performClick();
		// 1111 is refused with the PIN error. The dialog is dismissed before 4321 is tried and
		// accepted.
		assertEquals(capture.getString(R.string.GAME_PIN_CODE_ERROR), shownDialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		capture.findViewById(R.id.buttonPIN).performClick();
		((TextView) capture.findViewById(R.id.pinInput)).setText("4321");
		capture.findViewById(R.id.buttonPIN).performClick();
		assertEquals(capture.getString(R.string.GAME_PIN_CODE_OK), shownDialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		// An accepted PIN starts the end screen straight from the capture screen.
		assertEquals(GameEndActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinScreenReturnsOkOnlyForTheRightPin() {
		// The expected PIN arrives as an extra. A wrong entry puts the error on the input field,
		// and the right one finishes the screen with RESULT_OK.
		PINActivity pin = open(intent(PINActivity.class).putExtra("PIN", "2468"));
		((TextView) pin.findViewById(R.id.pinInput)).setText("1357");
		pin.findViewById(R.id.buttonOK).performClick();
		assertEquals(pin.getString(R.string.PIN_ERROR), ((TextView) pin.findViewById(R.id.pinInput)).getError().toString());
		((TextView) pin.findViewById(R.id.pinInput)).setText("2468");
		pin.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertTrue(pin.isFinishing());

		// Without a PIN extra, pressing OK on the empty field still gives the error.
		PINActivity withoutPin = open(PINActivity.class);
		withoutPin.findViewById(R.id.buttonOK).performClick();
		assertEquals(pin.getString(R.string.PIN_ERROR), ((TextView) withoutPin.findViewById(R.id.pinInput)).getError().toString());
	}
}
