/*
 * Builds a SpongeBackend sized to the whole tiles that fit in this view, and draws its zapper,
 * oil, settled sponges and falling shape on every onDraw. The tile size comes from the tileSize
 * layout attribute. nextFrame toggles between two animation frames and is called once per game
 * step by the activity.
 */
package com.prilavik.google.sponges;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The board: a SpongeBackend sized from this view and its tile size, drawn tile by tile.
 */
public class SpongeView extends View {
	// By colour (Sponge.BLUE, RED, YELLOW, GREEN): smiling frames 1 and 2, then shocked 1 and 2.
	private static final int[][] SPONGES = {
		{R.drawable.blue_sponge_smiling_1, R.drawable.blue_sponge_smiling_2, R.drawable.blue_sponge_shocked_1, R.drawable.blue_sponge_shocked_2},
		{R.drawable.red_sponge_smiling_1, R.drawable.red_sponge_smiling_2, R.drawable.red_sponge_shocked_1, R.drawable.red_sponge_shocked_2},
		{R.drawable.yellow_sponge_smiling_1, R.drawable.yellow_sponge_smiling_2, R.drawable.yellow_sponge_shocked_1, R.drawable.yellow_sponge_shocked_2},
		{R.drawable.green_sponge_smiling_1, R.drawable.green_sponge_smiling_2, R.drawable.green_sponge_shocked_1, R.drawable.green_sponge_shocked_2}};
	/**
	 * Oil drawables by colour, in the same colour order as SPONGES.
	 */
	private static final int[] PAINTS = {R.drawable.blue_paint, R.drawable.red_paint, R.drawable.yellow_paint, R.drawable.green_paint};
	
	private int tileSize;
	private int frame;
	private SpongeBackend backend;
	
	public SpongeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TileView);
		// 12 px when the layout gives no tileSize.
		tileSize = a.getDimensionPixelSize(R.styleable.TileView_tileSize, 12);
		a.recycle();
	}
	
	public SpongeBackend newGame(int gameType) {
		// Integer division drops a partial tile: a 500 px wide view with 24 px tiles gets 20
		// columns, leaving 20 px blank. Before layout the width and height are 0, giving a board
		// with no tiles.
		backend = new SpongeBackend(getWidth() / tileSize, getHeight() / tileSize, gameType);
		invalidate();
		return backend;
	}
	
	// Sponges alternate between their two frames from step to step.
	public void nextFrame() {
		// Toggles 0 and 1; it is the offset into a colour's row of SPONGES.
		frame = 1 - frame;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (backend == null) {
			return;
		}
		// -1 means there is no zapper on the board; the oil check below follows the same rule.
		if (backend.getShockX() != -1) {
			drawTile(canvas, R.drawable.lightning, backend.getShockX(), backend.getShockY());
		}
		if (backend.getOilX() != -1) {
			drawTile(canvas, PAINTS[backend.getOilColor()], backend.getOilX(), backend.getOilY());
		}
		// Settled sponges go first so the falling shape is painted over them.
		for (Sponge s : backend.getSponges()) {
			drawSponge(canvas, s);
		}
		for (Sponge s : backend.getCurrentActiveShape().getSponges()) {
			drawSponge(canvas, s);
		}
	}
	
	private void drawSponge(Canvas canvas, Sponge s) {
		// Shocked adds 2 and the frame adds 0 or 1: a shocked red sponge in frame 1 uses
		// SPONGES[1][3], red_sponge_shocked_2.
		drawTile(canvas, SPONGES[s.getColor()][(s.isShocked() ? 2 : 0) + frame], s.getX_coordinate(), s.getY_coordinate());
	}
	
	private void drawTile(Canvas canvas, int drawable, int x, int y) {
		Drawable d = getResources().getDrawable(drawable);
		// x is reduced modulo the column count, so a coordinate past the right edge wraps: with 8
		// columns x = 9 draws in column 1.
		int left = (x % backend.getxTileCount()) * tileSize;
		d.setBounds(left, y * tileSize, left + tileSize, (y + 1) * tileSize);
		d.draw(canvas);
	}
}
