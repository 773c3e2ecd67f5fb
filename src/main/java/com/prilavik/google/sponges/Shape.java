/*
 * Models a falling piece as a list of Sponge cells laid out from a top-left origin in one of eight
 * fixed patterns. The constructors store the origin, pick a pattern at random and build fresh
 * sponges through setThisShape and refreshShape. Those builders read the origin and the shocked
 * flag, so both must be set first. rotate_left and rotate_right turn the cells a quarter turn
 * inside their bounding box, keeping its top-left corner fixed. setShocked and setColor push one
 * value to every cell.
 */
package com.prilavik.google.sponges;

import java.util.ArrayList;
import java.util.Random;

public class Shape {
	/**
	 * Pattern ids; setThisShape maps any value outside 0 to numShapes-1 to SQUARE.
	 */
	public static final int SQUARE = 0;
	public static final int RECTANGLE_1 = 1;
	public static final int RECTANGLE_2 = 2;
	public static final int TRIHEAD = 3;
	public static final int RECTANGLE_3 = 4;
	public static final int X_SHAPE = 5;
	public static final int L_SHAPE = 6;
	public static final int REVERSE_L_SHAPE = 7;

	private static final int numShapes = 8;
	
	/**
	 * Cells of the piece in absolute grid coordinates. The origin fields are read only when a
	 * pattern is built, so rotating or moving sponges does not update them.
	 */
	private ArrayList<Sponge> sponges;
	private boolean isMoving, isShocked;
	private int thisShape, y_coordinate, x_coordinate;
	
	public Shape(int x, int y) {
		// The origin must be set before the pattern is built, because each builder places its
		// sponges relative to it.
		setX_coordinate(x);
		setY_coordinate(y);
		makeRandomShape();
		setMoving(true);
	}
	
	public Shape(int x, int y, boolean shocked) {
		setX_coordinate(x);
		setY_coordinate(y);
		makeRandomShape(shocked);
		setMoving(true);
	}
	
	/**
	 * Half the time the piece is shocked. The flag is set before the pattern is built because
	 * every new Sponge copies it, and colors are then rolled again per sponge.
	 */
	private void makeRandomShape () {
		Random rand = new Random ();
		if (rand.nextInt(2) == 0) {
			isShocked = true;
		}
		setThisShape(rand.nextInt(getNumshapes()));
		randomizeSpongeColors();
	}
	
	/**
	 * Keeps the colors each Sponge picked on construction, as no randomizeSpongeColors call
	 * follows.
	 */
	private void makeRandomShape (boolean shocked) {
		Random rand = new Random ();
		isShocked = shocked;
		setThisShape(rand.nextInt(getNumshapes()));
	}
	
	public static int getNumshapes() {
		return numShapes;
	}

	/**
	 * Rebuilds the cell list from the current origin, so earlier rotations, moves of single
	 * sponges and colors are lost. Example: setThisShape(9) gives a SQUARE.
	 */
	public void setThisShape(int thisShape) {
		if (thisShape >= 0 && thisShape < numShapes) {
			this.thisShape = thisShape;
		}
		else {
			this.thisShape = SQUARE;
		}
		refreshShape();
	}
	
	private void refreshShape () {
		if (thisShape == SQUARE) {
			square();
		}
		else if (thisShape == RECTANGLE_1) {
			rectangle_1();
		}
		else if (thisShape == RECTANGLE_2) {
			rectangle_2();
		}
		else if (thisShape == TRIHEAD) {
			trihead();
		}
		else if (thisShape == RECTANGLE_3) {
			rectangle_3();
		}
		else if (thisShape == X_SHAPE) {
			x_shape();
		}
		else if (thisShape == L_SHAPE) {
			L_shape();
		}
		else if (thisShape == REVERSE_L_SHAPE) {
			reverse_L_shape();
		}
	}
	
	/**
	 * Each builder replaces the list with new sponges at origin offsets (dx, dy). Cell counts:
	 * square 4, rectangle_1 2, rectangle_2 6, trihead 4, rectangle_3 3, x_shape 5, and both L
	 * shapes 4.
	 */
	private void square(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 1));
	}
	
	private void rectangle_1(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
	}
	
	private void rectangle_2(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 1));
	}
	
	/**
	 * Three cells across the top row with one below the middle.
	 */
	private void trihead(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 0));
	}
	
	private void rectangle_3(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 0));
	}
	
	/**
	 * The four corners and the centre of a 3 by 3 box.
	 */
	private void x_shape(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 2));
		sponges.add(new Sponge (isShocked, x_coordinate + 2, y_coordinate + 2));
	}
	
	/**
	 * A column of three at dx 0 with a foot at (1, 2); reverse_L_shape mirrors it, with the column
	 * at dx 1 and the foot at (0, 2).
	 */
	private void L_shape(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 2));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 2));
	}
	
	private void reverse_L_shape(){
		sponges = new ArrayList<Sponge>();
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 0));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 1));
		sponges.add(new Sponge (isShocked, x_coordinate + 0, y_coordinate + 2));
		sponges.add(new Sponge (isShocked, x_coordinate + 1, y_coordinate + 2));
	}

	/**
	 * Cells are copied into a width by height grid relative to the bounding box, turned into a
	 * height by width grid, then written back from the same minX and minY. Old box cell (x, y)
	 * ends at (y, width-1-x). Example: trihead (0,0),(1,0),(1,1),(2,0) has width 3 and becomes
	 * (0,2),(0,1),(1,1),(0,0), a column with the knob at (1,1). Nothing checks the new cells
	 * against a board. Each sponge must sit in its own cell, or the later one overwrites it in the
	 * grid and the earlier keeps its old place.
	 */
	public void rotate_left() {
		// Rotates sprites to be placed counter-clockwise (90)
		
		//determine array bounds
		int minX = getMinX();
		int minY = getMinY();
		int[] arrayBounds = {getMaxX() - minX + 1, getMaxY() - minY + 1};
		Sponge[][] positionArray = new Sponge[arrayBounds[0]][arrayBounds[1]];
		
		// determine array position in accordance to sprites
		for (Sponge sp: sponges) {
			positionArray[sp.getX_coordinate() - minX][sp.getY_coordinate() - minY] = sp;
		}
		
		// determine new "virtual" bounds
		int[] newBounds = {arrayBounds[1], arrayBounds[0]};
		
		// make an empty place for new positions to be in
		Sponge[][] newPosition = new Sponge[newBounds[0]][newBounds[1]];
		
		// set sprites to new "virtual" position
		int offset = 0;
		// i walks the old columns from right to left while offset counts up, so old column width-1
		// becomes new y 0.
		for (int i = arrayBounds[0] - 1; i >= 0; i--) {
			for (int j = 0; j < newBounds[0]; j++) {
				newPosition[j][offset] = positionArray[i][j];
			}
			offset++;
		}
		
		// Apply virtual position back onto sprites
		for (int i = 0; i < newBounds[0]; i++) {
			for (int j = 0; j < newBounds[1]; j++) {
				if (!(newPosition[i][j] == null)) {
					newPosition[i][j].setX_coordinate(i + minX);
					newPosition[i][j].setY_coordinate(j + minY);
				}
			}
		}
	}
	
	/**
	 * Starts at -1, so an empty list returns -1.
	 */
	public int getMaxX () {
		int theMax = -1;
		for (Sponge sp: sponges) {
			if (sp.getX_coordinate() > theMax) {
				theMax = sp.getX_coordinate();
			}
		}
		
		return theMax;
	}
	
	/**
	 * Seeds from the first sponge, so the list must not be empty; get(0) throws
	 * IndexOutOfBoundsException otherwise.
	 */
	public int getMinX () {
		int theMin = sponges.get(0).getX_coordinate();
		for (Sponge sp: sponges) {
			if (sp.getX_coordinate() < theMin) {
				theMin = sp.getX_coordinate();
			}
		}
		
		return theMin;
	}
	
	public int getMaxY () {
		int theMax = -1;
		for (Sponge sp: sponges) {
			if (sp.getY_coordinate() > theMax) {
				theMax = sp.getY_coordinate();
			}
		}
		
		return theMax;
	}

	public int getMinY () {
		int theMin = sponges.get(0).getY_coordinate();
		for (Sponge sp: sponges) {
			if (sp.getY_coordinate() < theMin) {
				theMin = sp.getY_coordinate();
			}
		}
		
		return theMin;
	}
	
	/**
	 * Built as a left turn followed by a half turn, which together give the opposite quarter turn:
	 * old box cell (x, y) ends at (height-1-y, x). Example: the trihead above becomes
	 * (1,0),(1,1),(0,1),(1,2), a column at x 1 with the knob on its left.
	 */
	public void rotate_right() {
		// Rotates sprites to be placed clockwise (90)
		
		//determine array bounds
		int minX = getMinX();
		int minY = getMinY();
		int[] arrayBounds = {getMaxX() - minX + 1, getMaxY() - minY + 1};
		Sponge[][] positionArray = new Sponge[arrayBounds[0]][arrayBounds[1]];
		
		// determine array position in accordance to sprites
		for (Sponge sp: sponges) {
			positionArray[sp.getX_coordinate() - minX][sp.getY_coordinate() - minY] = sp;
		}
		
		// determine new "virtual" bounds
		int[] newBounds = {arrayBounds[1], arrayBounds[0]};
		
		// rotate counter-clockwise into a middle step
		Sponge[][] midPosition = new Sponge[newBounds[0]][newBounds[1]];
		
		int offset = 0;
		for (int i = arrayBounds[0] - 1; i >= 0; i--) {
			for (int j = 0; j < newBounds[0]; j++) {
				midPosition[j][offset] = positionArray[i][j];
			}
			offset++;
		}
		
		// Do the old flippy! (turning the middle step by 180)
		Sponge[][] newPosition = new Sponge[newBounds[0]][newBounds[1]];
		for (int i = 0; i < newBounds[0]; i++) {
			for (int j = 0; j < newBounds[1]; j++) {
				// Mirrors both axes of the middle grid; its size is unchanged because a half turn
				// keeps width and height.
				newPosition[newBounds[0] - i - 1][newBounds[1] - j - 1] = midPosition[i][j];
			}
		}
		
		// Apply virtual position back onto sprites
		for (int i = 0; i < newBounds[0]; i++) {
			for (int j = 0; j < newBounds[1]; j++) {
				if (!(newPosition[i][j] == null)) {
					newPosition[i][j].setX_coordinate(i + minX);
					newPosition[i][j].setY_coordinate(j + minY);
				}
			}
		}
	}
	
	/**
	 * Each cell gets its own color from 0 to numColors-1, so one piece can mix colors.
	 */
	private void randomizeSpongeColors () {
		Random rand = new Random();
		for (Sponge sp: sponges) {
			sp.setColor(rand.nextInt(Sponge.numColors));
		}
	}

	public int getThisShape() {
		return thisShape;
	}

	/**
	 * Rotation, bounds and setShocked all work on whatever list is set here.
	 */
	public void setSponges(ArrayList<Sponge> sponges) {
		this.sponges = sponges;
	}

	public ArrayList<Sponge> getSponges() {
		return sponges;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}

	public boolean isMoving() {
		return isMoving;
	}

	/**
	 * Also pushes the flag to each current sponge, and any cells later rebuilt by setThisShape
	 * copy it too.
	 */
	public void setShocked(boolean isShocked) {
		this.isShocked = isShocked;
		for(Sponge s: sponges) {
			s.setShocked(isShocked);
		}
	}

	public boolean isShocked() {
		return isShocked;
	}

	public void setY_coordinate(int y_coordinate) {
		this.y_coordinate = y_coordinate;
	}

	public int getY_coordinate() {
		return y_coordinate;
	}

	public void setX_coordinate(int x_coordinate) {
		this.x_coordinate = x_coordinate;
	}

	public int getX_coordinate() {
		return x_coordinate;
	}

	/**
	 * Paints every cell the same color; Sponge.setColor turns an out-of-range value into BLUE.
	 */
	public void setColor(int color) {
		for (Sponge sp: sponges) {
			sp.setColor(color);
		}
	}
}
