/*
 * Wires the board view, the score box and the control buttons to a SpongeBackend, and drives the
 * game with one Runnable that reposts itself on the view. NewGame asks the SpongeView for a fresh
 * backend, then starts the looping tune and the timer. Each step advances the world, flips the
 * animation frame and refreshes the score, and reposts itself only while the backend reports
 * GAME_RUNNING. On game over it swaps the tune for the game-over tune and opens the ScoreBoard
 * dialog with the final score. onPause and onResume stop and restart both the state and the timer.
 */
package com.prilavik.google.sponges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher activity: the board, the score box and the buttons that play a SpongeBackend.
 */
public class SpongeActivity extends Activity implements View.OnClickListener {
	// The score web service: the stand-in on this machine, started as the README says.
	static final String SCORE_URL = "http://127.0.0.1:8642/";
	static final int BOARD_ID = 1;
	static final String BOARD_NAME = "Sponges";
	static final String AUTH_CODE = "sponges-board-1";
	static final String IV = "fedcba9876543210";
	static final String KEY = "0123456789abcdef";
	// Indexed by SpongeBackend.GAME_TYPE_A to GAME_TYPE_H.
	private static final String[] GAME_TYPES = {"A: Classic", "B: Zappers, new shapes start unshocked",
		"C: New shapes start unshocked", "D: Zappers and oil, new shapes start unshocked",
		"E: New shapes always start shocked", "F: New shapes always start shocked",
		"G: New shapes start shocked, with zappers and oil", "H: Zappers and oil"};
	
	/**
	 * One ScoreBoard serves both the game-over dialog and the high-score menu item.
	 */
	private ScoreBoard scoreBoard = new ScoreBoard(SCORE_URL, BOARD_ID, BOARD_NAME, AUTH_CODE);
	private SpongeView spongeView;
	private TextView scoreBox;
	private MediaPlayer tune, gameOverTune;
	/**
	 * Null until the first NewGame click, so the controls and the pause and resume handlers check
	 * it before use.
	 */
	SpongeBackend backend;
	/**
	 * Read only when NewGame builds a backend, so a type picked from the menu applies to the next
	 * game, not the running one.
	 */
	private int gameType = SpongeBackend.GAME_TYPE_A;
	
	/**
	 * Each run is one game step, posted with the backend's delay.
	 */
	private final Runnable step = new Runnable() {
		public void run() {
			backend.stepWorld();
			spongeView.nextFrame();
			showScore();
			if (backend.getCurrentState() == SpongeBackend.GAME_RUNNING) {
				// The delay is read again on every step, so a delay the backend changes takes
				// effect from the next step.
				spongeView.postDelayed(this, backend.getDelay());
			}
			else if (backend.getCurrentState() == SpongeBackend.GAME_OVER) {
				// No repost happens here, so the timer stops for good until NewGame posts it
				// again.
				tune.pause();
				gameOverTune.start();
				scoreBoard.show(SpongeActivity.this, backend.getScore(), IV, KEY);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sponge_view);
		spongeView = (SpongeView) findViewById(R.id.spongeView1);
		scoreBox = (TextView) findViewById(R.id.ScoreBox);
		int[] buttons = {R.id.NewGame, R.id.MoveLeft, R.id.MoveRight, R.id.MoveDown1, R.id.MoveDown2, R.id.RotateLeft, R.id.RotateRight};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		tune = MediaPlayer.create(this, R.raw.midi_tune_1);
		tune.setLooping(true);
		gameOverTune = MediaPlayer.create(this, R.raw.midi_game_over);
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.NewGame) {
			// Drops any step still pending from the previous game; without this both the old and
			// the new chain would run, stepping twice per delay.
			spongeView.removeCallbacks(step);
			backend = spongeView.newGame(gameType);
			showScore();
			tune.start();
			spongeView.postDelayed(step, backend.getDelay());
			return;
		}
		// Movement buttons do nothing before any game has been started.
		if (backend == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.MoveLeft:
			backend.moveShape(SpongeBackend.LEFT);
			break;
		case R.id.MoveRight:
			backend.moveShape(SpongeBackend.RIGHT);
			break;
		case R.id.MoveDown1:
		case R.id.MoveDown2:
			backend.moveShape(SpongeBackend.DOWN);
			break;
		case R.id.RotateLeft:
			backend.rotateShapeLeft();
			break;
		case R.id.RotateRight:
			backend.rotateShapeRight();
			break;
		}
		// Redraws the moved or turned shape at once instead of waiting for the next step.
		spongeView.invalidate();
	}
	
	private void showScore() {
		scoreBox.setText("Score: " + backend.getScore() + "  x" + backend.getScoreMultiplier());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		tune.pause();
		// Only a running game is paused; a finished game keeps GAME_OVER, and removing the step
		// stops the timer while the activity is hidden.
		if (backend != null && backend.getCurrentState() == SpongeBackend.GAME_RUNNING) {
			backend.setCurrentState(SpongeBackend.GAME_PAUSED);
			spongeView.removeCallbacks(step);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the looping tune silent after game over so it does not play over the game-over
		// tune; before any game it starts here at launch.
		if (backend == null || backend.getCurrentState() != SpongeBackend.GAME_OVER) {
			tune.start();
		}
		// Only a game this activity paused is resumed, with a full delay before its next step.
		if (backend != null && backend.getCurrentState() == SpongeBackend.GAME_PAUSED) {
			backend.setCurrentState(SpongeBackend.GAME_RUNNING);
			spongeView.postDelayed(step, backend.getDelay());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.GameType:
			// The checked item is the current gameType, and the chosen index is stored as the
			// type, so GAME_TYPES must keep the order of the GAME_TYPE constants.
			new AlertDialog.Builder(this).setTitle("Game Type").setSingleChoiceItems(GAME_TYPES, gameType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					gameType = which;
					dialog.dismiss();
				}
			}).show();
			return true;
		case R.id.Help:
			new AlertDialog.Builder(this).setTitle("Help").setView(getLayoutInflater().inflate(R.layout.help, null))
				.setPositiveButton("OK", null).show();
			return true;
		case R.id.About:
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage("A falling-block game: clear four or more touching sponges of one colour.")
				.setPositiveButton("OK", null).show();
			return true;
		case R.id.ViewHiScores:
			// -1 in place of a finished game's score opens the list for viewing only;
			// ScoreBoardTest expects the name field hidden then.
			scoreBoard.show(this, -1, IV, KEY);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
