/*
 * Plain JUnit tests of SpongeBackend's rules, without the Android runtime. Each builds a small
 * board, forces the falling shape's layout, colour and shock, adds settled sponges by hand, then
 * moves or steps it. drop steps until a new shape object replaces the falling one or the game
 * stops, for at most 100 steps. The tests cover settling, clears of four across the wrap, scoring
 * and the delay, chained clears, zappers and oil, blocked rotations and both ways the game ends.
 */
package com.prilavik.google.sponges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SpongeBackendTest {
	// A game of type A whose falling shape is the given layout at the spawn point, unshocked.
	private static SpongeBackend game(int width, int height, int layout) {
		SpongeBackend game = new SpongeBackend(width, height);
		game.getCurrentActiveShape().setThisShape(layout);
		game.getCurrentActiveShape().setShocked(false);
		return game;
	}
	
	private static void settled(SpongeBackend game, int color, int x, int y) {
		// Adds an unshocked sponge straight to the backend's settled list.
		game.getSponges().add(new Sponge(color, false, x, y));
	}
	
	// Steps until the falling shape has locked, settled and cleared, and the next one has spawned.
	private static void drop(SpongeBackend game) {
		Shape shape = game.getCurrentActiveShape();
		// The loop ends once the shape object changes, meaning a new one has spawned, or once the
		// game leaves GAME_RUNNING.
		for (int i = 0; i < 100 && game.getCurrentActiveShape() == shape && game.getCurrentState() == SpongeBackend.GAME_RUNNING; i++) {
			game.stepWorld();
		}
	}
	
	private static List<String> cells(List<Sponge> sponges) {
		List<String> cells = new ArrayList<String>();
		for (Sponge s : sponges) {
			cells.add(s.getX_coordinate() + "," + s.getY_coordinate());
		}
		return cells;
	}
	
	@Test
	public void aLockedShapeSettlesButShockedSpongesStay() {
		for (boolean shocked : new boolean[] {false, true}) {
			SpongeBackend game = game(8, 6, Shape.X_SHAPE);
			int color = 0;
			for (Sponge s : game.getCurrentActiveShape().getSponges()) {
				// Colours cycle 0,1,2,3,0 over the five sponges, so only two share a colour and
				// nothing clears.
				s.setColor(color++ % Sponge.numColors);
			}
			game.getCurrentActiveShape().setShocked(shocked);
			for (int i = 0; i < 5; i++) {
				game.stepWorld();
			}
			// After five steps on a six-row board the shape has locked into the settled list,
			// still at the 300 ms delay.
			assertEquals(5, game.getSponges().size());
			assertEquals(300, game.getDelay());
			drop(game);
			assertEquals(600, game.getDelay());
			// On the six-row board the bottom row is 5. Unshocked sponges fall into the gaps under
			// them, while shocked ones stay where they locked, at 3,3 and 5,3.
			assertEquals(shocked ? List.of("3,3", "4,4", "5,3", "3,5", "5,5") : List.of("3,4", "4,5", "5,4", "3,5", "5,5"),
				cells(game.getSponges()));
		}
	}
	
	// Blue at columns 6 and 7 of the bottom row; a blue pair moved to columns 0 and 1 lands
	// beside them across the wrap.
	private static SpongeBackend wrapClear(int bluesAtRight, int score) {
		SpongeBackend game = game(8, 4, Shape.RECTANGLE_1);
		game.getCurrentActiveShape().setColor(Sponge.BLUE);
		// bluesAtRight 2 fills columns 6 and 7, which together with the pair at 0 and 1 makes four
		// blues; 1 fills only column 7, making three.
		for (int x = 8 - bluesAtRight; x < 8; x++) {
			settled(game, Sponge.BLUE, x, 3);
		}
		game.setScore(score);
		for (int i = 0; i < 3; i++) {
			game.moveShape(SpongeBackend.LEFT);
		}
		drop(game);
		return game;
	}
	
	@Test
	public void fourOfAColourClearAcrossTheWrapAndThreeDoNot() {
		SpongeBackend game = wrapClear(2, 0);
		// Four sponges cleared give 40 points, and the board is left empty.
		assertEquals(40, game.getScore());
		assertEquals(0, game.getSponges().size());
		assertEquals(600, game.getDelay());
		game = wrapClear(1, 0);
		assertEquals(0, game.getScore());
		assertEquals(3, game.getSponges().size());
	}
	
	@Test
	public void passingAThousandShortensTheDelay() {
		SpongeBackend game = wrapClear(2, 990);
		// 990 plus 40 is 1030; crossing 1000 brings the delay from 600 down to 540.
		assertEquals(1030, game.getScore());
		assertEquals(540, game.getDelay());
	}
	
	@Test
	public void aChainedClearScoresAtTheRaisedMultiplier() {
		SpongeBackend game = game(8, 5, Shape.RECTANGLE_1);
		game.getCurrentActiveShape().setColor(Sponge.BLUE);
		// Blues at columns 1 and 2 on the bottom row, with two reds stacked above each.
		for (int x = 1; x <= 2; x++) {
			settled(game, Sponge.BLUE, x, 4);
			settled(game, Sponge.RED, x, 3);
			settled(game, Sponge.RED, x, 2);
		}
		drop(game);
		// The blue pair completes four blues, worth 40; the reds then drop, make four and clear at
		// the raised multiplier, worth 80. The multiplier is back to 1 afterwards.
		assertEquals(40 + 80, game.getScore());
		assertEquals(0, game.getSponges().size());
		assertEquals(1, game.getScoreMultiplier());
	}
	
	@Test
	public void aZapperShocksAndOilRecoloursAndUnshocks() {
		SpongeBackend game = game(8, 8, Shape.SQUARE);
		// The zapper sits in the cell the first sponge enters on the next move down.
		game.setShockX(3);
		game.setShockY(2);
		game.moveShape(SpongeBackend.DOWN);
		assertTrue(game.getCurrentActiveShape().getSponges().get(0).isShocked());
		// Oil on the cell entered by the following move recolours every sponge of the shape to
		// green and removes their shock.
		game.setOilX(4);
		game.setOilY(3);
		game.setOilColor(Sponge.GREEN);
		game.moveShape(SpongeBackend.DOWN);
		for (Sponge s : game.getCurrentActiveShape().getSponges()) {
			assertFalse(s.isShocked());
			assertEquals(Sponge.GREEN, s.getColor());
		}
	}
	
	@Test
	public void aShapeMadeShockedHasOnlyShockedSponges() {
		for (boolean shocked : new boolean[] {false, true}) {
			// The three-argument constructor takes the shock state at creation.
			Shape shape = new Shape(2, 0, shocked);
			assertEquals(shocked, shape.isShocked());
			for (Sponge s : shape.getSponges()) {
				assertEquals(shocked, s.isShocked());
			}
		}
	}
	
	@Test
	public void aBlockedRotationIsUndone() {
		SpongeBackend game = game(8, 8, Shape.L_SHAPE);
		// A red sponge at 5,0 blocks the turned L in both directions, so each rotation must leave
		// the cells unchanged.
		settled(game, Sponge.RED, 5, 0);
		List<String> before = cells(game.getCurrentActiveShape().getSponges());
		game.rotateShapeRight();
		assertEquals(before, cells(game.getCurrentActiveShape().getSponges()));
		game.rotateShapeLeft();
		assertEquals(before, cells(game.getCurrentActiveShape().getSponges()));
		
		game = game(8, 4, Shape.RECTANGLE_3);
		// Three moves bring the rectangle down to the bottom of the four-row board, where a turn
		// would not fit.
		for (int i = 0; i < 3; i++) {
			game.moveShape(SpongeBackend.DOWN);
		}
		before = cells(game.getCurrentActiveShape().getSponges());
		game.rotateShapeRight();
		assertEquals(before, cells(game.getCurrentActiveShape().getSponges()));
		
		// A square of one colour clears as soon as it locks, and leaves nothing to turn.
		game = game(8, 2, Shape.SQUARE);
		game.getCurrentActiveShape().setColor(Sponge.RED);
		// On two rows the red square locks and clears within three steps, scoring 40; the
		// rotations then have no shape to turn and change nothing.
		for (int i = 0; i < 3; i++) {
			game.stepWorld();
		}
		game.rotateShapeRight();
		game.rotateShapeLeft();
		assertEquals(40, game.getScore());
	}
	
	@Test
	public void theGameEndsOnASpawnOverlapOrAShapeLockedAboveTheTop() {
		SpongeBackend game = game(8, 8, Shape.SQUARE);
		// The two cells at 3,0 and 4,0 are filled, so a new shape spawning there overlaps and ends
		// the game.
		settled(game, Sponge.RED, 3, 0);
		settled(game, Sponge.RED, 4, 0);
		game.startNewShape();
		assertEquals(SpongeBackend.GAME_OVER, game.getCurrentState());
		
		// One row, so that nothing under the shape can fall.
		game = game(8, 1, Shape.SQUARE);
		// Placed at y = -1, the pair's cells sit on the red and yellow sponges at row 0, so it
		// locks partly above the top.
		Shape high = new Shape(3, -1);
		high.setThisShape(Shape.RECTANGLE_1);
		high.setColor(Sponge.BLUE);
		high.setShocked(false);
		game.setCurrentActiveShape(high);
		settled(game, Sponge.RED, 3, 0);
		settled(game, Sponge.YELLOW, 4, 0);
		drop(game);
		assertEquals(SpongeBackend.GAME_OVER, game.getCurrentState());
	}
}
