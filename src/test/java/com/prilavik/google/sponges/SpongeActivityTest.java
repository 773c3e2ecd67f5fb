/*
 * Robolectric tests drive the real SpongeActivity through its ActivityController: they click its
 * buttons and menu items and advance the main looper's clock so that posted game steps run. A
 * create listener records each MediaPlayer in creation order, so players.get(0) is the looping
 * tune and players.get(1) the game-over tune, as onCreate creates them. Native graphics mode lets
 * the board be drawn into a real bitmap and compared with the drawable's pixels. playToTheEnd is
 * static and is also used by ScoreBoardTest.
 */
package com.prilavik.google.sponges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpongeActivityTest {
	/**
	 * Filled by the create listener in the order onCreate creates the players.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<SpongeActivity> controller;
	private SpongeActivity activity;
	
	@Before
	public void launch() {
		// Playing the tunes is the host's part: here each is known media an hour long (Robolectric's
		// looping of a short one slows each round).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// setup runs create, start and resume, so onResume has already started the tune.
		controller = Robolectric.buildActivity(SpongeActivity.class).setup();
		activity = controller.get();
	}
	
	private void click(int id) {
		activity.findViewById(id).performClick();
	}
	
	private void idle(long millis) {
		// Advances the main looper's clock and runs every posted step whose delay has elapsed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	private String cells() {
		SpongeBackend game = activity.backend;
		String cells = "";
		for (Sponge s : game.getCurrentActiveShape().getSponges()) {
			// x is made relative to the spawn column after wrapping modulo the width; y stays
			// absolute. A sponge in the spawn column at row 2 reads "0,2".
			cells += (s.getX_coordinate() % game.getxTileCount() - game.getStartingShapeXTile()) + "," + s.getY_coordinate() + " ";
		}
		return cells.trim();
	}
	
	static SpongeBackend playToTheEnd(SpongeActivity activity) {
		SpongeBackend game = activity.backend;
		// Advances one current delay per turn, for up to 5000 steps; the delay is read again each
		// turn because the game can change it.
		for (int i = 0; i < 5000 && game.getCurrentState() != SpongeBackend.GAME_OVER; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(game.getDelay()));
		}
		// A game that never ends within those steps fails here rather than hanging.
		assertEquals(SpongeBackend.GAME_OVER, game.getCurrentState());
		return game;
	}
	
	@Test
	public void theStartShowsTheBoardAndPlaysTheTune() {
		assertTrue(activity.findViewById(R.id.spongeView1) instanceof SpongeView);
		assertTrue(activity.findViewById(R.id.NewGame).isShown());
		assertTrue(activity.findViewById(R.id.ScoreBox).isShown());
		assertTrue(players.get(0).isPlaying());
	}
	
	@Test
	public void aNewGameFallsEachDelayAndIsDrawn() {
		click(R.id.NewGame);
		SpongeView view = (SpongeView) activity.findViewById(R.id.spongeView1);
		SpongeBackend game = activity.backend;
		// The expected tile size is 24 dp in pixels, rounded.
		int tile = Math.round(24 * activity.getResources().getDisplayMetrics().density);
		assertEquals(view.getWidth() / tile, game.getxTileCount());
		assertEquals(view.getHeight() / tile, game.getyTileCount());
		Sponge sponge = game.getCurrentActiveShape().getSponges().get(0);
		int row = sponge.getY_coordinate();
		// One delay runs one step: the shape falls one row and nextFrame moves the frame from 0 to
		// 1.
		idle(game.getDelay());
		assertEquals(row + 1, sponge.getY_coordinate());
		assertEquals("Score: 0  x1", ((TextView) activity.findViewById(R.id.ScoreBox)).getText().toString());
		
		Bitmap board = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(board));
		String[] colors = {"blue", "red", "yellow", "green"};
		// The second frame's art, because after that one step the frame is 1.
		String name = colors[sponge.getColor()] + (sponge.isShocked() ? "_sponge_shocked_2" : "_sponge_smiling_2");
		Bitmap art = BitmapFactory.decodeResource(activity.getResources(),
			activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
		// Centre of the sponge's tile, with x wrapped as SpongeView wraps it.
		int x = sponge.getX_coordinate() % game.getxTileCount() * tile + tile / 2;
		assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() / 2), board.getPixel(x, sponge.getY_coordinate() * tile + tile / 2));
	}
	
	@Test
	public void theControlsMoveAndTurnTheFallingShape() {
		click(R.id.NewGame);
		// Forces a known layout so the expected cells below are fixed.
		activity.backend.getCurrentActiveShape().setThisShape(Shape.L_SHAPE);
		click(R.id.MoveDown1);
		click(R.id.MoveDown2);
		// The two down buttons each move one row.
		assertEquals("0,2 0,3 0,4 1,4", cells());
		click(R.id.MoveLeft);
		assertEquals("-1,2 -1,3 -1,4 0,4", cells());
		click(R.id.MoveRight);
		click(R.id.RotateRight);
		assertEquals("2,2 1,2 0,2 0,3", cells());
		click(R.id.RotateLeft);
		click(R.id.RotateLeft);
		// One right turn and two left turns add up to a single left turn from the start, not the
		// starting pose.
		assertEquals("0,3 1,3 2,3 2,2", cells());
	}
	
	@Test
	public void gameOverStopsTheTimerPlaysTheEndAndShowsTheScoreBoard() {
		click(R.id.NewGame);
		SpongeBackend game = playToTheEnd(activity);
		// With the timer stopped, even a game set running again stays as it is.
		String cells = cells();
		int settled = game.getSponges().size();
		game.setCurrentState(SpongeBackend.GAME_RUNNING);
		idle(5000);
		assertEquals(cells, cells());
		assertEquals(settled, game.getSponges().size());
		assertFalse(players.get(0).isPlaying());
		assertTrue(players.get(1).isPlaying());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Your Score: " + game.getScore(), ((TextView) dialog.findViewById(R.id.yourScore)).getText().toString());
	}
	
	@Test
	public void leavingPausesTheGameAndItsTuneAndComingBackGoesOn() {
		click(R.id.NewGame);
		SpongeBackend game = activity.backend;
		Sponge sponge = game.getCurrentActiveShape().getSponges().get(0);
		int row = sponge.getY_coordinate();
		// onPause marks the game paused and removes the pending step, so 5 s of idling moves
		// nothing.
		controller.pause();
		idle(5000);
		assertEquals(SpongeBackend.GAME_PAUSED, game.getCurrentState());
		assertEquals(row, sponge.getY_coordinate());
		assertFalse(players.get(0).isPlaying());
		// onResume sets the state to running and posts the step again; one delay later the shape
		// has fallen one row.
		controller.resume();
		idle(game.getDelay());
		assertEquals(row + 1, sponge.getY_coordinate());
		assertTrue(players.get(0).isPlaying());
	}
	
	@Test
	public void theGameTypeChosenInTheMenuIsTheNextGames() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.GameType));
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// One dialog item per game type, in the order of the GAME_TYPE constants.
		assertEquals(SpongeBackend.numGameTypes, choice.getItems().length);
		assertEquals("G: New shapes start shocked, with zappers and oil", choice.getItems()[SpongeBackend.GAME_TYPE_G].toString());
		choice.clickOnItem(SpongeBackend.GAME_TYPE_G);
		click(R.id.NewGame);
		assertEquals(SpongeBackend.GAME_TYPE_G, activity.backend.getGameType());
		// Type G spawns shocked shapes, so the first shape shows the chosen type took effect.
		assertTrue(activity.backend.getCurrentActiveShape().isShocked());
	}
	
	@Test
	public void helpShowsTheRules() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.Help));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.TextView01)).getText().toString().contains("zapper"));
	}
	
	@Test
	public void aboutNamesTheApp() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.About));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Sponges", dialog.getTitle().toString());
		assertTrue(dialog.getMessage().toString().contains("sponges"));
	}
}
