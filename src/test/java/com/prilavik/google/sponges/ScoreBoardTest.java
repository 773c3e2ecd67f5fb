/*
 * Robolectric tests of the high-score dialog against the score service script, started as a
 * separate java process on the port of SCORE_URL, or with getScores overridden to return fixed
 * XML. A test seeds scores through submitScore, opens the dialog through game over, the menu or
 * show, and reads rows from the latest dialog. stopService ends the process after each test, so no
 * scores carry over between tests. The last test runs without the service and expects placeholder
 * rows.
 */
package com.prilavik.google.sponges;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScoreBoardTest {
	private final ScoreBoard board = new ScoreBoard(SpongeActivity.SCORE_URL, SpongeActivity.BOARD_ID,
		SpongeActivity.BOARD_NAME, SpongeActivity.AUTH_CODE);
	private SpongeActivity activity;
	private Process service;
	
	@Before
	public void launch() {
		// Gives every data source an hour-long duration, so the activity's MediaPlayer.create
		// calls have media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		activity = Robolectric.buildActivity(SpongeActivity.class).setup().get();
	}
	
	// Starts the score service stand-in as the README does, on the port of SCORE_URL.
	private void startService() throws Exception {
		// Runs the same JVM's java launcher on the single-file program, passing the port, then the
		// IV, key, board id and auth code the activity uses, so the scores it encrypts are
		// accepted.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		service = new ProcessBuilder(java, "stubs/ScoreService.java", "8642", SpongeActivity.IV, SpongeActivity.KEY,
			"" + SpongeActivity.BOARD_ID, SpongeActivity.AUTH_CODE).inheritIO().start();
		// Polls up to 300 times, 100 ms apart (about 30 s), and returns on the first successful
		// connection; if none succeeds the loop just ends.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8642)) {
				return;
			}
			catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}
	
	@After
	public void stopService() throws Exception {
		// Null in tests that never start the service.
		if (service != null) {
			service.destroy();
			// Waiting for the process to end lets the next test bind the same port.
			service.waitFor();
		}
	}
	
	private static String row(int id) {
		// Text of one numbered row of the latest dialog, in the form "rank Name: player\n\tScore:
		// score".
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
	}
	
	@Test
	public void aGameOverScoreAboveTheTenthIsSubmittedAndListedInItsRank() throws Exception {
		startService();
		// A score of 1,000,000 stays ahead of any played game, so the new score must land in rank
		// 2.
		board.submitScore(SpongeActivity.IV, SpongeActivity.KEY, "Top", 1000000);
		activity.findViewById(R.id.NewGame).performClick();
		SpongeBackend game = SpongeActivityTest.playToTheEnd(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.yourName);
		assertEquals(View.VISIBLE, name.getVisibility());
		// The ampersand and angle brackets must come back unchanged after being sent encrypted,
		// escaped in the service's XML and parsed again.
		name.setText("Ann & <Bo>");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the list is reopened.
		shadowOf(Looper.getMainLooper()).idle();
		
		shadowOf(activity).clickMenuItem(R.id.ViewHiScores);
		assertEquals("2Name: Ann & <Bo>\n\tScore: " + game.getScore(), row(R.id.score2));
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yourName).getVisibility());
	}
	
	@Test
	public void aScoreNotAboveTheTenthGetsNoNameField() throws Exception {
		startService();
		// Ten scores from 100 to 1000; a score of 100 only equals the tenth, so it gets no name
		// field and no submit button.
		for (int i = 1; i <= 10; i++) {
			board.submitScore(SpongeActivity.IV, SpongeActivity.KEY, "P" + i, 100 * i);
		}
		board.show(activity, 100, SpongeActivity.IV, SpongeActivity.KEY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.yourName).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals("1Name: P10\n\tScore: 1000", row(R.id.score1));
		assertEquals("10Name: P1\n\tScore: 100", row(R.id.score10));
	}
	
	@Test
	public void aBlankNameIsListedAsUnknown() throws Exception {
		startService();
		board.submitScore(SpongeActivity.IV, SpongeActivity.KEY, "", 50);
		shadowOf(activity).clickMenuItem(R.id.ViewHiScores);
		assertEquals("1Name: Unknown\n\tScore: 50", row(R.id.score1));
	}
	
	@Test
	public void anIndentedResponseOfElevenEntriesFillsTheTenRows() {
		// Eleven entries in descending order, with newlines and indentation between elements; only
		// P11 to P2 may fill the ten rows, and the whitespace must not shift them.
		StringBuilder xml = new StringBuilder("<results status=\"ok\">\n");
		for (int i = 11; i >= 1; i--) {
			xml.append("  <highscore>\n    <player>P" + i + "</player>\n    <score>" + 100 * i + "</score>\n  </highscore>\n");
		}
		String response = xml.append("</results>").toString();
		new ScoreBoard(SpongeActivity.SCORE_URL, SpongeActivity.BOARD_ID, SpongeActivity.BOARD_NAME, SpongeActivity.AUTH_CODE) {
			@Override
			public String getScores() {
				return response;
			}
		}.show(activity, -1, SpongeActivity.IV, SpongeActivity.KEY);
		assertEquals("1Name: P11\n\tScore: 1100", row(R.id.score1));
		assertEquals("10Name: P2\n\tScore: 200", row(R.id.score10));
	}
	
	@Test
	public void withoutTheServiceTheRowsReadUnknownAndUnscored() {
		// With nothing listening, every row falls back to Unknown and Unscored.
		shadowOf(activity).clickMenuItem(R.id.ViewHiScores);
		assertEquals("1Name: Unknown\n\tScore: Unscored", row(R.id.score1));
		assertEquals("10Name: Unknown\n\tScore: Unscored", row(R.id.score10));
	}
}
