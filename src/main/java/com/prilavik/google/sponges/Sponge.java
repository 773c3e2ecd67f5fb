/*
 * Holds one cell of a piece: its grid position, a color from 0 to numColors-1 and a shocked flag.
 * Constructors without a color pick one at random, and those without coordinates start at (0, 0).
 */
package com.prilavik.google.sponges;

import java.util.Random;

public class Sponge {
	/**
	 * Color ids; numColors must match their count, since both the random pick and setColor's range
	 * use it.
	 */
	public static final int BLUE = 0;
	public static final int RED = 1;
	public static final int YELLOW = 2;
	public static final int GREEN = 3;
	
	private boolean isShocked;
	private int x_coordinate;
	private int y_coordinate;
	private int color;
	public static final int numColors = 4;
	
	public Sponge(){
		randomColor();
		setShocked(false);
		setX_coordinate(0);
		setY_coordinate(0);
	}
	
	public Sponge(boolean shocked){
		randomColor();
		setShocked(shocked);
		setX_coordinate(0);
		setY_coordinate(0);
	}
	
	public Sponge(boolean shocked, int x, int y) {
		randomColor();
		setShocked(shocked);
		setX_coordinate(x);
		setY_coordinate(y);
	}
	
	public Sponge(int color, boolean shocked) {
		setColor(color);
		setShocked(shocked);
		setX_coordinate(0);
		setY_coordinate(0);
	}
	
	public Sponge(int color, boolean shocked, int x, int y) {
		setColor(color);
		setShocked(shocked);
		setX_coordinate(x);
		setY_coordinate(y);
	}
	
	private void randomColor() {
		Random ran = new Random();
		setColor(ran.nextInt(numColors));
	}
	
	/**
	 * Out-of-range values fall back to BLUE, so 7 or -1 both give 0 and color always stays within
	 * 0 to 3.
	 */
	public void setColor (int newColor){
		if (newColor >= 0 && newColor < numColors) {
			color = newColor;
		}
		else {
			color = BLUE;
		}
	}
	
	public int getColor (){
		return color;
	}
	
	public void setShocked (boolean newShock) {
		isShocked = newShock;
	}
	
	public boolean isShocked (){
		return isShocked;
	}
	
	public void setX_coordinate(int x) {
		x_coordinate = x;
	}
	
	public int getX_coordinate () {
		return x_coordinate;
	}
	
	public void setY_coordinate(int y) {
		y_coordinate = y;
	}
	
	public int getY_coordinate () {
		return y_coordinate;
	}
}
