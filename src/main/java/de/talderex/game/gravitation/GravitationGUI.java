/*
 * Game panel holding the whole game state and loop: a moon orbits a planet centred at (200,200)
 * while coins fly straight inward from random angles. A Swing Timer fires every 10 ms, repaints,
 * and while gameState is 1 checks the moon–coin catch, moves the moon and coin, and switches to
 * game over once lives reach zero. The window's key listener drives it through spacePressed,
 * pause, the up/down hold methods and the public moonDirectionClockwise field. Positions are
 * polar, an angle in degrees plus a pixel distance from the centre, converted to screen points by
 * the coordinate helpers.
 */
package de.talderex.game.gravitation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class GravitationGUI extends JPanel {

	private static final long serialVersionUID = 1L;
	private double moonAngle=0; //in Degree
	private double moonDistance=125; //in Pixels
	public boolean moonDirectionClockwise=true;
	private double coinAngle=0;
	private double coinDistance=9999;
	public int score=0;
	public int moonColor=0;
	public int lives=3;
	public int gameState=1; // 1=running, 2=gameover, 3=pause
	public int loopsDone=0;
	/**
	 * Ticks left until the next random ambient sound; starting at -1 makes the first running tick
	 * play one at once.
	 */
	private int nextRandom=-1;
	
	/**
	 * Screen shake magnitude in pixels, set on impact and decayed by the timer.
	 */
	private double shake;
	
	private BufferedImage sky;
	private BufferedImage planet;
	private BufferedImage coin;
	private BufferedImage[] live;
	private BufferedImage[] moon;
	private BufferedImage gameOver;
	
	private Font fontM;
	private Font fontL;
	private Font fontS;

	/**
	 * The first moon image doubles as the window icon.
	 */
	public BufferedImage getIcon() {
		return moon[0];
	}
	
	//=============Initialisierung=============
	public GravitationGUI(final JFrame window) {

		//Bilder+Fonts
		this.sky=loadImage("/img/sky.png");
		this.planet=loadImage("/img/planet.png");
		this.coin=loadImage("/img/coin.png");
		this.live=new BufferedImage[]{ loadImage("/img/live01.png"), loadImage("/img/live02.png") };
		this.moon=new BufferedImage[]{ loadImage("/img/moon00.png"), loadImage("/img/moon01.png"), loadImage("/img/moon02.png") };
		this.gameOver=loadImage("/img/gameover.png");
		this.fontM=loadFont("/ttf/01.ttf", 20);
		this.fontL=loadFont("/ttf/01.ttf", 32);
		this.fontS=loadFont("/ttf/01.ttf", 15);

		SoundSystem.init();

		//Fensterinformationen
		this.setFocusable(false); //Da es ansonsten den KeyListener vom MainFrame fressen wuerde
		this.window=window;
		
		initGame();
		// A 10 ms delay gives roughly 100 ticks per second, which sets the meaning of every
		// per-tick speed and counter below.
		Timer t=new Timer(10, new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				repaint();
				if (gameState==1) {
					//Zaehler fuer Spielstart 
					if (loopsDone <= 1000)
						loopsDone++;
					
					//Eventsound
					nextRandom--;
					if (nextRandom<=0) {
						// Math.random()*400 lies in [0,400), so the next ambient sound comes 400
						// to 799 ticks later, about 4 to 8 seconds.
						nextRandom = (int)(400+Math.random()*100.0*4);
						SoundSystem.playRandom();
					}
					
					//Collisionspruefung
					checkCoinDistance();
					// The catch check runs before the coin moves, so a coin caught this tick never
					// reaches the planet-impact check in coinDoTick.
					moonDoTick();
					coinDoTick();
					// Once the state is 2 the timer stops advancing the game, because this whole
					// block requires state 1.
					if (lives==0) {
						if (gameState!=2)
							SoundSystem.playSound(SoundSystem.SOUND_DESTROY);
						gameState=2;
					}
					// Shake decays by 10% per tick and snaps to zero below one pixel; from 10 that
					// takes 22 ticks (10·0.9^22 ≈ 0.98).
					if (shake>0) {
						shake*=0.9;
						if (shake<1)
							shake=0;
					}
				}
			}
		});
		t.start();
	}
	/**
	 * In the running state Space cycles the moon colour; while paused or after game over it starts
	 * a new game.
	 */
	public void spacePressed() {
		if (gameState==1)
			changeMoonColor();
		else
			initGame();
	}
	/**
	 * Toggles between running (1) and paused (3); in game over the click still plays but the state
	 * stays unchanged.
	 */
	public void pause() {
		SoundSystem.playSound(SoundSystem.SOUND_CLICK);
		if (gameState==1)
			gameState=3;
		else if (gameState==3)
			gameState=1;
		}
	/**
	 * Resets the round to its starting state, including clearing the up/down hold flags so a key
	 * held across a restart does not keep moving the moon.
	 */
	private void initGame() {
		coinRandomizePosition();
		moonAngle=0;
		moonDistance=100;
		moonDirectionClockwise=true;
		coinAngle=0;
		coinRandomizePosition();
		score=0;
		moonColor=0;
		lives=4;
		upKeyPressed=false;
		downKeyPressed=false;
		gameState=1;
	}
	//=============Smart Methods=============
	public int calculateXCoordinates(double angle, double distance, int x, int xOffset) {
		return (int) (x - xOffset + Math.cos(angle * (Math.PI / 180D)) * distance);
	}
	public int calculateYCoordinates(double angle, double distance, int y, int yOffset) {
		return (int) (y - yOffset + Math.sin(angle * (Math.PI / 180D)) * distance);
	} 	
	/**
	 * Adds the offset back, giving the centre point itself; the same example yields 300.
	 */
	public int calculateXCoordinatesMid(double angle, double distance, int x, int xOffset) {
		return (int) (x - xOffset + Math.cos(angle * (Math.PI / 180D)) * distance) + xOffset;
	}
	public int calculateYCoordinatesMid(double angle, double distance, int y, int yOffset) {
		return (int) (y - yOffset + Math.sin(angle * (Math.PI / 180D)) * distance) + yOffset;
	}
    /**
     * A missing or unreadable resource is caught, its path printed, and null is returned.
     */
    public BufferedImage loadImage(String src) {
    	BufferedImage img = null;
		try {
			img = ImageIO.read(GravitationGUI.class.getResourceAsStream(src));
        } catch (Exception ex) { System.err.println("Pfad: "+src);}
		return img;
    }
	public Font loadFont(String src, int size) {
		Font fontBase = null;
		Font realFont = null;
		try {
			fontBase = Font.createFont(Font.TRUETYPE_FONT, GravitationGUI.class.getResourceAsStream(src));
			realFont = fontBase.deriveFont(Font.PLAIN, size);
		} catch (Exception ex){ System.err.println("Pfad: "+src);}
		return realFont;
	}
	
	//=============Mond=============
	public void changeMoonColor() {
		// Cycles through the moon images in order, for example 0, 1, 2, then back to 0.
		moonColor++;
		if (moonColor>=moon.length)
			moonColor=0;
	}
	public void moonDoTick() {
		if (upKeyPressed)
			moonDistance+=0.75;
		if (downKeyPressed)
			moonDistance-=0.75;
		// Clamps the orbit radius to the range 75..175 pixels after the hold flags have moved it
		// 0.75 px.
		if (moonDistance<75)
			moonDistance=75;
		else if (175<moonDistance)
			moonDistance=175;
		
		//Geschwindigkeit in Grad pro Tick
		double angle=(360/((2*(moonDistance)*Math.PI)/1.5));
		//Bewegung
		if (moonDirectionClockwise)
			moonAngle+=angle;
		else
			moonAngle-=angle;
		//Grenzen
		while (!((0<=moonAngle)&&(moonAngle<=360))) {
			if (moonAngle>=360)
				moonAngle-=360;
			else if (moonAngle<=0)
				moonAngle+=360;
		}
	}
	
	//=============Muenze=============
	public void coinDoTick() {
		// The coin moves 0.75 px inward per tick, so from 300 to the planet edge at 60 it needs
		// 320 ticks, about 3.2 s.
		coinDistance-=0.75;
		if (coinDistance<=60) {
			SoundSystem.playSound(SoundSystem.SOUND_IMPACT);
			shake=10;
			coinRandomizePosition();
			lives--;
		}
	}
	/**
	 * Places a coin at distance 300 on a whole-degree angle from 0 to 359.
	 */
	public void coinRandomizePosition() {
		coinDistance=300;
		coinAngle=(int)(Math.random()*360);
	}
	
	//=============Input=============
	private boolean upKeyPressed=false;
	public void upKeyPressed() {upKeyPressed=true;}
	public void upKeyReleased() {upKeyPressed=false;}
	private boolean downKeyPressed=false;
	public void downKeyPressed() {downKeyPressed=true;}
	public void downKeyReleased() {downKeyPressed=false;}
	
	//=============Kollision Muenze<->Mond=============
	private boolean checkCoinDistance() {
		// Compares the centres of the coin (20 px image, offset 10) and the moon (50 px image,
		// offset 25); a truncated distance under 35 px counts as a catch.
		int coinMoonDistanceX=calculateXCoordinatesMid(coinAngle, coinDistance, 200, 10)-calculateXCoordinatesMid(moonAngle, moonDistance, 200, 25);
		int coinMoonDistanceY=calculateYCoordinatesMid(coinAngle, coinDistance, 200, 10)-calculateYCoordinatesMid(moonAngle, moonDistance, 200, 25);
		int coinMoonDistance=(int) Math.sqrt((coinMoonDistanceX*coinMoonDistanceX)+(coinMoonDistanceY*coinMoonDistanceY));
		if (coinMoonDistance<35) {
			SoundSystem.playSound(SoundSystem.SOUND_MOON);
			coinRandomizePosition();
			score++;
		}
		return true;
	}

	//=============GUI=============
	public void paintComponent(Graphics graphics){
		super.paintComponent(graphics);
		Graphics2D g=(Graphics2D)graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// The saved transform is restored after each element, so the shake offset applies only to
		// the planet and the rotations do not stack.
		AffineTransform t=g.getTransform();
		if (gameState==1) {
			g.drawImage(sky, 0, 0, null);
			if (shake>0) {
				// A fresh random direction on every frame makes the planet jitter rather than
				// drift.
				double rot=Math.random()*2*Math.PI;
				g.translate(Math.cos(rot)*shake,Math.sin(rot)*shake);
			}
			g.drawImage(planet, 150, 150, null);
			g.setTransform(t);
			// Rotates the coin about its own centre so that its image turns with its angle of
			// approach.
			g.rotate((coinAngle-90)/180*Math.PI, calculateXCoordinatesMid(coinAngle, coinDistance, 200, 10), calculateYCoordinatesMid(coinAngle, coinDistance, 200, 10));
			g.drawImage(coin, calculateXCoordinates(coinAngle, coinDistance, 200, 10), calculateYCoordinates(coinAngle, coinDistance, 200, 10), null);
			g.setTransform(t);
			// The moon is drawn at angle 0, to the right of the centre at its distance (y 175 =
			// 200-25), and the rotation about (200,200) carries it to moonAngle.
			g.rotate(moonAngle/180*Math.PI, 200, 200);
			g.drawImage(moon[moonColor], (int)(200+moonDistance-25), 175, null);
			g.setTransform(t);
			// The help text shows for the first 500 running ticks, about 5 seconds.
			if (loopsDone<=500) {
				g.setFont(fontS);
				g.setColor(Color.WHITE);
				g.drawString("Use WASD to move the moon.", 10, 20);
				g.drawString("Use [ESC] to leave and [P] to pause.", 10, 40);	
			}
		} else if (gameState==3) {
			g.drawImage(sky, 0, 0, null);
			g.setFont(fontM);
			g.setColor(Color.WHITE);
			g.drawString("Paused. Press [P] to continue.", 10, 30);	
		} else {
			g.drawImage(gameOver, 0, 0, null);
		}
		// The black strip below the 400 px play area holds the score and lives in every state.
		g.setColor(Color.BLACK);
		g.fillRect(0, 400, 400, 50);
		g.setFont(fontM);
		g.setColor(Color.WHITE);
		g.drawString("Score:", 10, 441);
		g.setFont(fontL);
		g.setColor(Color.WHITE);
		g.drawString(Integer.toString(score), 100, 441);
		// Slot i shows a full life icon while lives ≥ i; with 4 lives all four slots are full.
		for (int i=3; i>=0; i--) {
			if (lives>=i)
				g.drawImage(live[0], 400-i*37, 409, null);
			else
				g.drawImage(live[1], 400-i*37, 409, null);
		}
	}
	
	JFrame window;
}
