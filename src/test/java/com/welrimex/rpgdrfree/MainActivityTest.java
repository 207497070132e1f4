/*
 * Robolectric tests that drive MainActivity through a grid of buttons found by the name "button"
 * plus row plus column: column 0 shows a row's dice type, columns 1 to 5 its faces and column 6
 * its total. Each test gets a freshly set-up activity, clicks buttons, opens the type dialog
 * through column 0, and reads texts, background colors and typefaces back. Rolls post their steps
 * to the main looper from another thread, so roll results are read only after waitForRoll has
 * pumped the looper until the total turns bold. The restart test builds a second activity in the
 * same test and expects the earlier choices back.
 */
package com.welrimex.rpgdrfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Expected backgrounds of face columns 1 to 5 for numeric dice, indexed by column minus one.
	 */
	private static final int[] POSITION_COLORS = {R.color.holo_blue_dark, R.color.holo_green_dark,
			R.color.holo_orange_dark, R.color.holo_red_dark, R.color.holo_purple};

	private MainActivity activity;

	@Before
	public void setUp() {
		// Robolectric decodes no audio: the host is told how long the roll sound is.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// setup() carries the activity through create, start and resume, so the grid is populated
		// before any test reads it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchShowsDefaultRowsSoundOnMenuAndNoBanner() {
		// Rows 0 to 6 default to D2 through D8, with every face at 1 and a total of 5.
		for (int row = 0; row < 7; row++) {
			assertEquals("D" + (row + 2), text(row, 0));
			for (int col = 1; col < 6; col++) {
				assertEquals("1", text(row, col));
			}
			assertEquals("5", text(row, 6));
		}
		assertSoundButton(R.drawable.sound_on);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.getActionBar() != null && activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		// A banner height of 0 means the ad view takes no room.
		assertEquals(0, activity.findViewById(R.id.adView).getLayoutParams().height);
	}

	@Test
	public void clickOnTheTotalRollsAllFiveDiceWithSound() throws Exception {
		// Row 6 is D8, so each of the five faces must land between 1 and 8.
		button(6, 6).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, soundState());
		// The roll's pauses (1375 ms in all) must not hold the UI thread.
		assertTrue(waitForRoll(6) < 700);
		int total = 0;
		for (int col = 1; col < 6; col++) {
			int value = Integer.parseInt(text(6, col));
			assertTrue(value >= 1 && value <= 8);
			assertEquals(color(POSITION_COLORS[col - 1]), color(6, col));
			assertTrue(isBold(button(6, col).getTypeface()));
			total += value;
		}
		assertEquals(String.valueOf(total), text(6, 6));
	}

	@Test
	public void rollRulesForPartialColumnFudgeWodAndRemovedRow() throws Exception {
		// Clicking face column 3 of the D6 row rolls only columns 1 to 3; columns 4 and 5 are
		// blanked and grayed, and the total sums just three faces.
		roll(4, 3);
		int total = 0;
		for (int col = 1; col < 4; col++) {
			int value = Integer.parseInt(text(4, col));
			assertTrue(value >= 1 && value <= 6);
			total += value;
		}
		for (int col = 4; col < 6; col++) {
			assertEquals("", text(4, col));
			assertEquals(color(R.color.base_gray_dark), color(4, col));
		}
		assertEquals(String.valueOf(total), text(4, 6));

		// Position 15 is FUDGE: "-" counts as -1, "+" as +1 and a blank as 0, so faces "+", "",
		// "-", "+", "" give a total of 1.
		pick(0, 15);
		roll(0, 6);
		total = 0;
		for (int col = 1; col < 6; col++) {
			String face = text(0, col);
			int value = "-".equals(face) ? -1 : "+".equals(face) ? 1 : 0;
			assertTrue(value != 0 || "".equals(face));
			assertEquals(color(value < 0 ? R.color.holo_red_dark : value > 0 ? R.color.holo_green_dark : R.color.holo_orange_dark), color(0, col));
			total += value;
		}
		assertEquals(String.valueOf(total), text(0, 6));

		// Position 17 is WoD8, whose total counts faces of 8 or more, so faces 3, 8, 10, 7, 9 give
		// 3.
		pick(1, 17);
		roll(1, 6);
		int successes = 0;
		for (int col = 1; col < 6; col++) {
			int value = Integer.parseInt(text(1, col));
			assertTrue(value >= 1 && value <= 10);
			assertEquals(color(value >= 8 ? R.color.holo_green_dark : R.color.holo_red_dark), color(1, col));
			successes += value >= 8 ? 1 : 0;
		}
		assertEquals(String.valueOf(successes), text(1, 6));

		// The neutral button removes the row type, and a later roll of that row leaves every face
		// blank and gray.
		press(dialog(2), DialogInterface.BUTTON_NEUTRAL);
		roll(2, 6);
		for (int col = 1; col < 6; col++) {
			assertEquals("", text(2, col));
			assertEquals(color(R.color.base_gray_dark), color(2, col));
		}
	}

	@Test
	public void clicksOnARollingRowAreIgnored() throws Exception {
		button(3, 6).performClick();
		button(3, 1).performClick();
		button(3, 0).performClick();
		// No dialog has opened in this test, so a null result shows the type click was ignored
		// while the row rolled.
		assertNull(ShadowDialog.getLatestDialog());
		waitForRoll(3);
		for (int col = 1; col < 6; col++) {
			assertFalse(text(3, col).isEmpty());
		}
		// A single-column roll of column 1 blanks the other faces, so column 5 ends up empty.
		roll(3, 1);
		assertEquals("", text(3, 5));
	}

	@Test
	public void dialogPicksRemovesOrCancelsTheRowType() {
		AlertDialog dialog = dialog(0);
		ListView list = dialog.findViewById(R.id.dialogDicesListViewList);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			names.append(list.getItemAtPosition(i)).append(' ');
		}
		assertEquals("D2 D3 D4 D5 D6 D7 D8 D10 D12 D13 D14 D16 D20 D30 D100 FUDGE WoD7 WoD8 WoD9", names.toString().trim());
		list.performItemClick(null, 15, 15);
		assertFalse(dialog.isShowing());
		assertEquals("FUDGE", text(0, 0));
		for (int col = 1; col < 6; col++) {
			assertEquals("", text(0, col));
			assertEquals(color(R.color.holo_orange_dark), color(0, col));
		}
		assertEquals("0", text(0, 6));

		// Position 12 is D20; switching back to a numeric type resets faces to 1 and the total to
		// 5.
		pick(0, 12);
		assertEquals("D20", text(0, 0));
		for (int col = 1; col < 6; col++) {
			assertEquals("1", text(0, col));
			assertEquals(color(POSITION_COLORS[col - 1]), color(0, col));
		}
		assertEquals("5", text(0, 6));

		// WoD9 with all faces at 1 counts no successes, so every face is red and the total is 0.
		pick(1, 18);
		assertEquals("WoD9", text(1, 0));
		for (int col = 1; col < 6; col++) {
			assertEquals("1", text(1, col));
			assertEquals(color(R.color.holo_red_dark), color(1, col));
		}
		assertEquals("0", text(1, 6));

		dialog = dialog(2);
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		for (int col = 0; col < 7; col++) {
			assertEquals("", text(2, col));
		}
		assertEquals(color(R.color.base_gray_dark), color(2, 1));

		dialog = dialog(3);
		// Cancelling leaves the row's type and total as they were.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals("D5", text(3, 0));
		assertEquals("5", text(3, 6));
	}

	@Test
	public void soundButtonTurnsTheRollSoundOffAndOn() throws Exception {
		activity.findViewById(R.id.imageButtonSound).performClick();
		assertSoundButton(R.drawable.sound_off);
		roll(0, 6);
		// With sound off, a roll leaves the player prepared but never started.
		assertEquals(ShadowMediaPlayer.State.PREPARED, soundState());
		activity.findViewById(R.id.imageButtonSound).performClick();
		assertSoundButton(R.drawable.sound_on);
	}

	@Test
	public void rowTypesAndSoundComeBackAfterARestart() {
		pick(0, 16);
		press(dialog(1), DialogInterface.BUTTON_NEUTRAL);
		activity.findViewById(R.id.imageButtonSound).performClick();

		// A second activity in the same test must read the type and sound choices back.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("WoD7", text(0, 0));
		assertEquals("0", text(0, 6));
		assertEquals("", text(1, 0));
		assertEquals("", text(1, 6));
		assertEquals("D4", text(2, 0));
		assertSoundButton(R.drawable.sound_off);
	}

	private Button button(int row, int col) {
		// The ID is looked up by name, so row 6, column 6 resolves "button66".
		return activity.findViewById(activity.getResources().getIdentifier("button" + row + col, "id", activity.getPackageName()));
	}

	private String text(int row, int col) {
		return button(row, col).getText().toString();
	}

	private int color(int row, int col) {
		// The cast holds only while the activity gives each button a plain color background.
		return ((ColorDrawable) button(row, col).getBackground()).getColor();
	}

	private int color(int colorId) {
		return activity.getColor(colorId);
	}

	private void assertSoundButton(int drawableId) {
		// Compares the resource ID that the sound button's background was created from.
		assertEquals(drawableId, shadowOf(activity.findViewById(R.id.imageButtonSound).getBackground()).getCreatedFromResId());
	}

	private AlertDialog dialog(int row) {
		button(row, 0).performClick();
		// The most recently shown dialog is taken to be the one that the column-0 click opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's buttons post their click to the main looper. */
	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void pick(int row, int position) {
		ListView list = dialog(row).findViewById(R.id.dialogDicesListViewList);
		// The list position is also passed as the item ID.
		list.performItemClick(null, position, position);
	}

	private void roll(int row, int col) throws InterruptedException {
		button(row, col).performClick();
		waitForRoll(row);
	}

	/**
	 * The roll thread posts each step to the main looper: run them until the total turns bold.
	 * Returns the milliseconds that the main looper was busy.
	 */
	private long waitForRoll(int row) throws InterruptedException {
		long busy = 0;
		// Stops after 400 rounds, about four seconds of sleeping, and the assert below then fails;
		// the sleep lets the roll thread post its next step.
		for (int i = 0; i < 400 && !isBold(button(row, 6).getTypeface()); i++) {
			Thread.sleep(10);
			long start = System.nanoTime();
			ShadowLooper.idleMainLooper();
			// Only the time spent running posted work counts as busy, so the sleeps are left out.
			busy += System.nanoTime() - start;
		}
		assertTrue(isBold(button(row, 6).getTypeface()));
		// Nanoseconds become whole milliseconds, so 2,500,000 ns becomes 2.
		return busy / 1000000;
	}

	private static boolean isBold(Typeface typeface) {
		// Needs exactly BOLD, so a null or bold-italic typeface does not count.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private ShadowMediaPlayer.State soundState() throws Exception {
		// The player sits in a private field, read by reflection so that its shadow's state can be
		// checked.
		Field mp = MainActivity.class.getDeclaredField("mp");
		mp.setAccessible(true);
		return shadowOf((MediaPlayer) mp.get(activity)).getState();
	}
}
