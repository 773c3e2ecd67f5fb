/*
 * Runs the rules of a falling-block matching game on a grid whose columns wrap around, so column
 * positions are compared modulo the x tile count. The front end calls stepWorld once per delay
 * tick and moveShape or the rotate methods on input. stepWorld lets the active Shape fall and
 * gives it one extra tick once it rests. It then merges the shape's sponges into the settled list,
 * and on later ticks drops unsupported settled sponges and clears same-colour groups until nothing
 * changes, and only then spawns the next shape. Zapper and oil cells chosen at spawn are rechecked
 * after every move or rotation.
 */
package com.prilavik.google.sponges;

import java.util.ArrayList;
import java.util.Random;

public class SpongeBackend {
 
   /**
    * scoreSpeeder counts the speed-ups already earned; the next one needs a score of at least 1000
    * times its value.
    */
   private int xTileCount, yTileCount, startingShapeXTile, startingShapeYTile, score,scoreSpeeder=1;
   /**
    * sponges holds every settled sponge as the same objects the landed shape holds;
    * lastSettledSponges holds those that landed or dropped since the last clear and seeds the
    * group search.
    */
   private ArrayList<Sponge> sponges, lastSettledSponges;
   private Shape currentShape;
   private long delay;
   private int currentState;
   /**
    * Set when the shape first rests on something; the next tick settles it unless a sideways move
    * resets it first.
    */
   private boolean shapeTouching;
   /**
    * Chain counter: raised after each clear in one settling sequence and reset to 1 when a new
    * shape spawns.
    */
   private int scoreMultiplier;
   /**
    * A value of -1 means no zapper or oil cell for the current shape.
    */
   private int shockX=-1,shockY=-1,oilX=-1,oilY=-1,oilColor=-1;
   private int gameType;
   
   public final static int DOWN=0;
   public final static int LEFT=1;
   public final static int RIGHT=2;
   public final static int UP=3;
   
   public final static int GAME_OVER=0;
   public final static int GAME_PAUSED=1;
   public final static int GAME_RUNNING=2;
   
   public final static int GAME_TYPE_A = 0; //Classic
   public final static int GAME_TYPE_B = 1; // Zappers, new shapes start unshocked
   public final static int GAME_TYPE_C = 2; // New shapes start unshocked
   public final static int GAME_TYPE_D = 3; // Zappers and oil, new shapes start unshocked
   public final static int GAME_TYPE_E = 4; // New shapes always start shocked
   public final static int GAME_TYPE_F = 5; // New shapes always start shocked
   public final static int GAME_TYPE_G = 6; // New shapes start shocked, with zappers and oil
   public final static int GAME_TYPE_H = 7; // Zappers and oil
   
   public final static int numGameTypes = 8;

   public SpongeBackend(int x, int y,int gameType)
   {
	   this.gameType = gameType;
	   setSponges(new ArrayList<Sponge>());
	   setxTileCount(x);
	   setyTileCount(y);
	   // Centres the spawn column, for example 10 columns gives tile 4.
	   setStartingShapeXTile((this.xTileCount/2)-1);
	   setStartingShapeYTile(0);
	   setScore(0);
	   setDelay(600);
	   scoreMultiplier=1;
	   setCurrentState(SpongeBackend.GAME_RUNNING);
	   // Must run last, because spawning reads the sponge list and tile counts set above.
	   startNewShape();
   }
   
   public SpongeBackend(int x, int y){
	   this(x,y,GAME_TYPE_A);
   }
   
   public void startNewShape()
   {
	   setCurrentActiveShape(new Shape(startingShapeXTile,startingShapeYTile));
	   // An overlap between the fresh shape and any settled sponge ends the game, but the rest of
	   // the spawn setup still runs.
	   for(Sponge s :this.getCurrentActiveShape().getSponges())
		   for(Sponge all : this.getSponges())
			   if((s.getX_coordinate()%this.getxTileCount() == all.getX_coordinate()%this.getxTileCount()) && (s.getY_coordinate() == all.getY_coordinate()))
			   {
				   this.setCurrentState(SpongeBackend.GAME_OVER);
			   }
	   // Types A and H fall through both checks and keep the Shape's own default shocked state.
	   if(gameType == GAME_TYPE_B || gameType == GAME_TYPE_C || gameType == GAME_TYPE_D )
		   this.getCurrentActiveShape().setShocked(false);
	   if(gameType == GAME_TYPE_E || gameType == GAME_TYPE_F || gameType == GAME_TYPE_G )
		   this.getCurrentActiveShape().setShocked(true);
	   Random r=new Random();
	   shockX=-1;
	   shockY=-1;
	   // A zapper appears with a one-in-two chance, only while the board is under three quarters
	   // full; on 10 by 20 tiles that means fewer than 200 - 50 = 150 settled sponges.
	   if((gameType == GAME_TYPE_B || gameType == GAME_TYPE_D || gameType == GAME_TYPE_G || gameType == GAME_TYPE_H ) && this.getSponges().size() < this.getxTileCount()*this.getyTileCount()-(this.getxTileCount()*this.getyTileCount()/4) &&r.nextInt(2)<1)
	   {
		   int [] zone = randomZone();
		   shockX=zone[0];
		   shockY=zone[1];
	   }
	   
	   oilX=-1;
	   oilY=-1;
	   oilColor=-1;
	   if((gameType == GAME_TYPE_D || gameType == GAME_TYPE_G || gameType == GAME_TYPE_H ) && this.getSponges().size() < this.getxTileCount()*this.getyTileCount()-(this.getxTileCount()*this.getyTileCount()/4) &&r.nextInt(10)<1)
	   {
		   int [] zone = randomZone();
		   oilX=zone[0];
		   oilY=zone[1];
		   // Oil has a one-in-ten chance and picks a colour in 0 to Sponge.numColors - 1.
		   oilColor=r.nextInt(Sponge.numColors);
	   }
	   // Applies a zone immediately if the shape spawned on top of it.
	   this.checkZapAndOil();
   }
   /**
    * Draws random cells until none matches a settled sponge's exact coordinates. Callers only use
    * it below the three-quarters threshold, so a free cell exists and the loop ends.
    */
   private int [] randomZone(){
	   Random r=new Random();
	   int x = r.nextInt(this.getxTileCount());
	   int y = r.nextInt(this.getyTileCount());
	   boolean exit=false;
	   while(exit==false)
	   {
		   exit=true;
		   for(Sponge s : this.getSponges())
			   if(s.getY_coordinate()==y && s.getX_coordinate()==x)
				   exit=false;
		   if(exit==false)
		   {
			   x = r.nextInt(this.getxTileCount());
			   y = r.nextInt(this.getyTileCount());
		   }
	   }
	   return new int [] {x,y};
   }
 
   
   /**
    * Does nothing when the move collides or the shape has already settled; zones are rechecked
    * either way.
    */
   public void moveShape(int direction)
   {
	   if(!this.isCollision(direction) && this.getCurrentActiveShape().isMoving())
	   {
		   if(direction == SpongeBackend.LEFT)
		   {
			   boolean transpose = false;
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
			   {
				   s.setX_coordinate(s.getX_coordinate()-1);
				   if(s.getX_coordinate()<0)
					   transpose=true;
			   }
			   // Keeps x non-negative so modulo comparisons line up: with 10 columns, a sponge
			   // moved from 0 to -1 is shifted to 9 along with the rest of the shape.
			   if(transpose)
				   for(Sponge s : this.getCurrentActiveShape().getSponges())
					   s.setX_coordinate(s.getX_coordinate()+this.getxTileCount());
			   // A sideways move may slide the shape off its support, so the grace flag is cleared
			   // and the next tick tests the downward collision again.
			   shapeTouching=false;
		   }
		   // x may grow past the column count here; every comparison and toString reduce it modulo
		   // xTileCount.
		   if(direction == SpongeBackend.RIGHT)
		   {
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
				   s.setX_coordinate(s.getX_coordinate()+1);
			   shapeTouching=false;
		   }
		   if(direction == SpongeBackend.DOWN)
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
				   s.setY_coordinate(s.getY_coordinate()+1);
		   if(direction == SpongeBackend.UP)
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
				   s.setY_coordinate(s.getY_coordinate()-1);
	   }
	   this.checkZapAndOil();
   }
   
   /**
    * Compares wrapped columns and exact rows against each zone cell.
    */
   public void checkZapAndOil()
   {
	   if(shockX!=-1 && shockY!=-1)
		   for (Sponge s : this.getCurrentActiveShape().getSponges())
			   if(s.getX_coordinate()%xTileCount == shockX%xTileCount && s.getY_coordinate()==shockY)
				   this.getCurrentActiveShape().setShocked(true);
	   
	   // Runs after the zapper check, so a shape touching both ends up recoloured and unshocked.
	   if(oilX!=-1 && oilY!=-1)
		   for (Sponge s : this.getCurrentActiveShape().getSponges())
			   if(s.getX_coordinate()%xTileCount == oilX%xTileCount && s.getY_coordinate()==oilY)
			   {
				   this.getCurrentActiveShape().setColor(oilColor);
				   this.getCurrentActiveShape().setShocked(false);
			   }
	   
   }
   
   /**
    * Advances one tick, choosing a branch: settle a resting shape, run one round of drop or clear,
    * spawn the next shape, start the grace tick, or fall one row.
    */
   public void stepWorld()
   {
	   if(this.getCurrentState() == SpongeBackend.GAME_RUNNING)
		   if(shapeTouching)
		   {
			   	// Settling ticks run at half delay; the doubling when the next shape spawns
			   	// restores it.
			   	delay/=2;
			    // Both lists get the shape's own sponge objects, so later drops and removals on
			    // the board are also visible through the shape.
			    sponges.addAll(this.getCurrentActiveShape().getSponges());
			    lastSettledSponges = new ArrayList<Sponge>();
			    lastSettledSponges.addAll(this.getCurrentActiveShape().getSponges());
			    getCurrentActiveShape().setMoving(false);
			  	shapeTouching=false;
		   }
		   else if(!this.getCurrentActiveShape().isMoving())
		   {
			   boolean startNewShape=true;
			   // Any sponge dropping a row means another settle tick is needed before clears are
			   // tested.
			   if(this.settlePieces()){
				   startNewShape=false;
			   }
			   else if(this.clearSpaces()){
				   lastSettledSponges= new ArrayList<Sponge>();
				   scoreMultiplier++;
				   // Speed-up trims a tenth of the current (halved) delay, for example 300 becomes
				   // 270 and later doubles to 540.
				   if(this.getScore() >= (1000*scoreSpeeder)){
					   scoreSpeeder++;
					   delay -= delay/10;
				   }
				   startNewShape=false;
			   }
			   if(startNewShape==true){
				   // The chain has ended because nothing dropped or cleared.
				   scoreMultiplier=1;
				   // A settled shape sponge still above the top row means the stack overflowed.
				   for(Sponge s : this.getCurrentActiveShape().getSponges())
						if(s.getY_coordinate()<0)
							this.setCurrentState(SpongeBackend.GAME_OVER);
				   if(this.getCurrentState() != SpongeBackend.GAME_OVER)
				   {
					   this.startNewShape();
				   }
				   delay *=2;
				   return;
			   }
		   }
		   else if(this.isCollision(SpongeBackend.DOWN)){
			   // Marks the grace tick instead of settling now, leaving one tick for sideways
			   // moves.
			   shapeTouching=true;
		   }
		   else
			   moveShape(SpongeBackend.DOWN);
   }

   /**
    * Checks all placed pieces to see if they need to be cleared.
    * 
    * @return True if something was cleared
    */
   private boolean clearSpaces() {
	   // Flood-fills from each recently moved sponge and gathers every group of four or more.
	   boolean toReturn=false;
	   ArrayList<Sponge> spacesToClear = new ArrayList<Sponge>();
	   ArrayList<Sponge> temp;
	   for(Sponge s : lastSettledSponges)
		   if(!spacesToClear.contains(s)){
			   temp = getConnected(s);
			   if(temp.size() >= 4)
				   spacesToClear.addAll(temp);
		   }
	   if(spacesToClear.size()>0)
	   {
		   toReturn = true;
		   // Example: four sponges cleared at multiplier 2 add 10 * 4 * 2 = 80.
		   score += 10 * spacesToClear.size()*scoreMultiplier;
		   sponges.removeAll(spacesToClear);
		   // Removing them from the shape too keeps the game-over row check in stepWorld from
		   // seeing cleared sponges.
		   getCurrentActiveShape().getSponges().removeAll(spacesToClear);
	   }
	   return toReturn;
   }
   /**
    * Rotates, then undoes it if any sponge falls below the bottom row or overlaps a settled
    * sponge; the top edge is not checked.
    */
   public void rotateShapeRight(){
	   if(currentState == SpongeBackend.GAME_RUNNING)
		   if(shapeTouching==false && getCurrentActiveShape().isMoving())
		   {
			    getCurrentActiveShape().rotate_right();
			    boolean keepRotation = true;
			    for(Sponge s : getCurrentActiveShape().getSponges()){
			    	if(s.getY_coordinate()>=yTileCount)
			    		keepRotation = false;
			    	for(Sponge all : sponges){
			    		if(s.getX_coordinate()%xTileCount == all.getX_coordinate()%xTileCount && s.getY_coordinate()==all.getY_coordinate()){
			    			keepRotation=false;
			    		}
			    	}
			    }
			    if(keepRotation==false)
			    	getCurrentActiveShape().rotate_left();
		   }
		   // Sits outside the state check, so it runs even when the game is paused or over.
		   this.checkZapAndOil();
   }
   /**
    * Mirror of rotateShapeRight with the rotation directions swapped.
    */
   public void rotateShapeLeft(){
	   if(currentState == SpongeBackend.GAME_RUNNING)
		   if(shapeTouching==false && getCurrentActiveShape().isMoving())
		   {
			   getCurrentActiveShape().rotate_left();
			    boolean keepRotation = true;
			    for(Sponge s : getCurrentActiveShape().getSponges()){
			    	if(s.getY_coordinate()>=yTileCount)
			    		keepRotation = false;
			    	for(Sponge all : sponges){
			    		if(s.getX_coordinate()%xTileCount == all.getX_coordinate()%xTileCount && s.getY_coordinate()==all.getY_coordinate()){
			    			keepRotation=false;
			    		}
			    	}
			    }
			    if(keepRotation==false)
			    	getCurrentActiveShape().rotate_right();
		   }
		   this.checkZapAndOil();
   }
   
   /**
    * 
    * @param toCheck Starting piece in which all forms of this color will be returned.
    * @return list of pieces connected to the given piece.
    */
   private ArrayList<Sponge> getConnected(Sponge toCheck){
	   // Grows the list with every settled sponge of the same colour touching a member; the start
	   // sponge is always included, so the result has at least one element.
	   ArrayList<Sponge> currentClear = new ArrayList<Sponge>();
	   currentClear.add(toCheck);
	   boolean reloop=true;
	   Sponge s;
	   // Repeats full scans until one adds nothing, so every reachable sponge is found.
	   while(reloop){
		   reloop=false;
		   for(int i=0;i<currentClear.size();i++)
		   {
			   s = currentClear.get(i);
			   for(Sponge all : sponges)
				   if(! currentClear.contains(all))
					   if(all.getColor()==s.getColor())
						   if(isTouching(s,all))
						   {
							   currentClear.add(all);
							   reloop=true;
						   }
		   }
	   }
	   return currentClear;
   }
   
   /**
    * Determines if a sponge is "touching" as part of a clear.
    * 
    * @param s1 Sponge to check
    * @param s2 Sponge to check
    * @return True if the two sponges would be in a clear together
    */
   private boolean isTouching(Sponge s1, Sponge s2){
	   // Tests the four orthogonal neighbours, with columns wrapping but rows not.
	   if((s1.getX_coordinate()%xTileCount == s2.getX_coordinate()%xTileCount) && (s1.getY_coordinate()+1 == s2.getY_coordinate()))
		   return true;
	   if((s1.getX_coordinate()%xTileCount == s2.getX_coordinate()%xTileCount) && (s1.getY_coordinate()-1 == s2.getY_coordinate()))
		   return true;
	   if(((s1.getX_coordinate()+1)%xTileCount == s2.getX_coordinate()%xTileCount) && (s1.getY_coordinate() == s2.getY_coordinate()))
		   return true;
	   // Adding xTileCount avoids a negative remainder: with 10 columns, column 0 sees its left
	   // neighbour as (10 + 0 - 1) % 10 = 9.
	   if(((xTileCount+s1.getX_coordinate()-1)%xTileCount == s2.getX_coordinate()%xTileCount) && (s1.getY_coordinate() == s2.getY_coordinate()))
		   return true;   
	   return false;
   }
   
   /**
    * Lets each settled sponge fall at most one row per call and records movers for the next clear
    * test.
    */
   private boolean settlePieces(){
	   boolean toReturn=false;
	   for (Sponge s : sponges)
	   {
		   if(dropSponge(s)==true)
		   {
			   toReturn = true;
			   if(! lastSettledSponges.contains(s))
				   lastSettledSponges.add(s);
		   }
	   }
	   return toReturn;
   }
   
   /**
    * Fails for shocked sponges, sponges on the bottom row, or sponges with another settled sponge
    * directly below in the same wrapped column.
    */
   private boolean dropSponge(Sponge toDrop){
	   if(toDrop.isShocked() || toDrop.getY_coordinate()+1 >= yTileCount )
		   return false;
	   // List order matters: a sponge above one that moves earlier in this pass can fall the same
	   // tick, otherwise it waits for the next tick.
	   for(Sponge s : sponges)
		   if(! s.equals(toDrop))
			   if(toDrop.getY_coordinate()+1 == s.getY_coordinate())
				   if(toDrop.getX_coordinate()%xTileCount == s.getX_coordinate()%xTileCount)
					   return false;
	   toDrop.setY_coordinate(toDrop.getY_coordinate()+1);
	   return true;
   }
   
   /**
    * Reports whether the shape would hit a settled sponge, or the floor or top row for DOWN and
    * UP, by moving one tile that way; with no current shape it returns false.
    */
   public boolean isCollision(int direction){
	   if(this.getCurrentActiveShape()!=null){
		   if(direction == SpongeBackend.DOWN)
			   for(Sponge s : this.getCurrentActiveShape().getSponges()){
				   if(s.getY_coordinate()+1<this.getyTileCount()){
					   for(Sponge all : this.getSponges())
						   if(s.getY_coordinate()+1 == all.getY_coordinate())
							   if(s.getX_coordinate()%this.getxTileCount() == all.getX_coordinate()%this.getxTileCount())
								   return true;
				   }else
					   return true;
			   }
		   if(direction == SpongeBackend.UP)
			   for(Sponge s : this.getCurrentActiveShape().getSponges()){
				   if(s.getY_coordinate()-1>=0){
					   for(Sponge all : this.getSponges())
						   if(s.getY_coordinate()-1 == all.getY_coordinate())
							   if(s.getX_coordinate()%this.getxTileCount() == all.getX_coordinate()%this.getxTileCount())
								   return true;
				   }else
					   return true;
			   }
		   // Sideways checks test only settled sponges, since columns wrap and there is no wall.
		   if(direction == SpongeBackend.RIGHT)
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
				   for(Sponge all:this.getSponges())
					   if(s.getY_coordinate()==all.getY_coordinate())
						   if((s.getX_coordinate()+1)%this.getxTileCount()== all.getX_coordinate()%this.getxTileCount())
							   return true;
		   if(direction == SpongeBackend.LEFT)
			   for(Sponge s : this.getCurrentActiveShape().getSponges())
				   for(Sponge all:this.getSponges())
					   if(s.getY_coordinate()==all.getY_coordinate())
						   if((this.getxTileCount()+s.getX_coordinate()-1)%this.getxTileCount()== all.getX_coordinate()%this.getxTileCount())
							   return true;
	   }
			return false;
   }
   
   

   public void setSponges(ArrayList<Sponge> sponges) {
	this.sponges = sponges;
}

public ArrayList<Sponge> getSponges() {
	return sponges;
}

public void setxTileCount(int xTileCount) {
	this.xTileCount = xTileCount;
}

public int getxTileCount() {
	return xTileCount;
}

public void setyTileCount(int yTileCount) {
	this.yTileCount = yTileCount;
}

public int getyTileCount() {
	return yTileCount;
}

public void setStartingShapeXTile(int startingShapeXTile) {
	this.startingShapeXTile = startingShapeXTile;
}

public int getStartingShapeXTile() {
	return startingShapeXTile;
}

public void setStartingShapeYTile(int startingShapeYTile) {
	this.startingShapeYTile = startingShapeYTile;
}

public int getStartingShapeYTile() {
	return startingShapeYTile;
}

public void setCurrentActiveShape(Shape currentActiveShape) {
	this.currentShape = currentActiveShape;
}

public Shape getCurrentActiveShape() {
	return currentShape;
}

public void setScore(int score) {
	this.score = score;
}

public int getScore() {
	return score;
}

public void setDelay(long delay) {
	this.delay = delay;
}

public long getDelay() {
	return delay;
}

/**
 * Renders the settled board for debugging: "X" marks empty cells, otherwise the colour number.
 */
@Override
public String toString() {
	String toReturn = "X: "+xTileCount+" Y: "+yTileCount+"\n";
	String [][] tempArray = new String [xTileCount][yTileCount];
	// Prints column by column with no row breaks, after the size header line.
	for(int x=0;x<xTileCount;x++)
		for(int y=0;y<yTileCount;y++)
			tempArray[x][y]="X";
	for(Sponge s : this.getSponges())
		tempArray[s.getX_coordinate()%xTileCount][s.getY_coordinate()] = ""+s.getColor();
	for(int x=0;x<xTileCount;x++)
		for(int y=0;y<yTileCount;y++)
			toReturn += " "+tempArray[x][y]+" ";
	return toReturn;
}

public void setCurrentState(int currentState) {
	this.currentState = currentState;
}

public int getCurrentState() {
	return currentState;
}

public int getScoreMultiplier() {
	return scoreMultiplier;
}

public int getGameType() {
	return gameType;
}

public void setShockX(int shockX) {
	this.shockX = shockX;
}

public int getShockX() {
	return shockX;
}

public void setShockY(int shockY) {
	this.shockY = shockY;
}

public int getShockY() {
	return shockY;
}

public void setOilX(int oilX) {
	this.oilX = oilX;
}

public int getOilX() {
	return oilX;
}

public void setOilY(int oilY) {
	this.oilY = oilY;
}

public int getOilY() {
	return oilY;
}

public void setOilColor(int oilColor) {
	this.oilColor = oilColor;
}

public int getOilColor() {
	return oilColor;
}

}
