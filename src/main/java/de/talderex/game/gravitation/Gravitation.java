/*
 * Builds the game window on the Swing event thread, puts the game panel into it and turns keyboard
 * input into game actions. Each key code maps to one of seven action slots, and a press only acts
 * while its slot is clear; the slot is cleared again on key release or when the window loses
 * focus. Because of that latch, held keys that auto-repeat trigger their action once per physical
 * press. Background music starts only after the window has been packed, centred and shown.
 */
package de.talderex.game.gravitation;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Gravitation {
	/**
	 * One flag per action index returned by getKey, set on an accepted press and cleared on
	 * release or focus loss; both arrays are always written together.
	 */
	private boolean[] keys = new boolean[7];
	private boolean[] keys2 = new boolean[keys.length];
	private void resetKeys() {for (int i=0; i<keys.length; i++) {keys[i]=false;keys2[i]=false;}}
	/**
	 * Arrow keys and WASD share an index, so either key of a pair latches the same slot; any other
	 * key yields -1, which both listeners ignore.
	 */
	private int getKey(int kc) {
		switch (kc) {
			case KeyEvent.VK_ESCAPE: return 0; //End
			case KeyEvent.VK_P: return 1;      //Pause
			case KeyEvent.VK_SPACE: return 2;  //Change Moon Color
			case KeyEvent.VK_LEFT: case KeyEvent.VK_A: return 3;   //Move Moon Left
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_D: return 4;  //Move Moon Right
			case KeyEvent.VK_UP: case KeyEvent.VK_W: return 5;     //Move Moon Up
			case KeyEvent.VK_DOWN: case KeyEvent.VK_S: return 6;   //Move Moon Down
		}
		return -1;
	}
	
	public Gravitation() {
		resetKeys();
		// Creating and wiring the frame inside invokeLater keeps all Swing work on the event
		// thread, the same thread the panel's timer and these key listeners run on.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final JFrame window = new JFrame("Gravitation 1.1");
				final GravitationGUI gui = new GravitationGUI(window);
				// Clearing all slots on focus loss prevents a key released while another window
				// has focus from staying latched and blocking its next press.
				window.addWindowFocusListener(new WindowFocusListener() {
					@Override
					public void windowGainedFocus(WindowEvent e) {}
					@Override
					public void windowLostFocus(WindowEvent e) {resetKeys();}
				});
				window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				window.setResizable(false);
				window.setIconImage(gui.getIcon());
				Container content = window.getContentPane();
				content.setPreferredSize(new Dimension(400, 450));
				content.add(gui);
				window.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						int key = getKey(e.getKeyCode());
						// Auto-repeat sends repeated keyPressed events while a key is held; since
						// the slot stays true until keyReleased, only the first of them passes
						// this check.
						if ((key > -1) && (!keys[key]) && (!keys2[key])) {
							keys[key]=true;keys2[key]=true;
							switch (key) {
								case 0: //ESC
									System.exit(0);
									break;
								case 1: //P
									gui.pause();
									break;
								case 2: //SPACE
								{
									gui.spacePressed();
									SoundSystem.playSound(SoundSystem.SOUND_CLICK);
									break;
								}
								case 3: //A
									// The switch sound plays only when the direction actually
									// changes, so pressing A while already counter-clockwise is
									// silent.
									if (gui.moonDirectionClockwise) {
										SoundSystem.playSound(SoundSystem.SOUND_SWITCH);
										gui.moonDirectionClockwise=false;
									}
									break;
								case 4: //D
									if (!gui.moonDirectionClockwise) {
										SoundSystem.playSound(SoundSystem.SOUND_SWITCH);
										gui.moonDirectionClockwise=true;									
									}
									break;
								// W and S only set hold flags in the panel; the moon's distance
								// then changes on every timer tick until the matching release
								// below clears the flag.
								case 5: //W
									SoundSystem.playSound(SoundSystem.SOUND_SWITCH);
									gui.upKeyPressed();
									break;
								case 6: //S
									SoundSystem.playSound(SoundSystem.SOUND_SWITCH);
									gui.downKeyPressed();
									break;
							}
						}
					}
					public void keyReleased(KeyEvent e) {
						int key = getKey(e.getKeyCode());
						// Releasing a key reopens its slot, so the next press is accepted again.
						if (key > -1) {
							keys[key]=false;
							keys2[key]=false;						
							if (key==5) //W
								gui.upKeyReleased();
							else if (key==6) //S
								gui.downKeyReleased();
						}
					}
				});
				// pack sizes the frame around the 400x450 content, and centring must come after it
				// so the final frame size is used.
				window.pack();
				window.setLocationRelativeTo(null); // center
				window.setVisible(true);
				SoundSystem.playMusic();
			}
		});
	}
}
