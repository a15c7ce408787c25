/*
 * Drives the real game from JUnit, not a copy of it. Each test first builds the game, waits for
 * the event dispatch thread to create the window, and takes the window's first content component
 * as the GUI whose fields it reads and writes. Input is sent as synthetic key events, and private
 * state is changed by reflection, always inside onEdt. Results are checked by polling with waitFor
 * across the ticks counted in loopsDone, and by listeners that count how often SoundSystem's
 * sounds play. The @After step ends the game and tears down SoundSystem before the next test
 * starts.
 */
package de.talderex.game.gravitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plays the game as GravitationApp starts it: keys go to the window's KeyListeners, the timer runs the ticks. */
public class GravitationTest {
	/**
	 * A body for onEdt that may throw checked exceptions, such as the reflection ones, which a
	 * Runnable cannot.
	 */
	interface Step { void run() throws Exception; }
	/**
	 * A condition polled by waitFor; it may throw because most conditions read private fields by
	 * reflection.
	 */
	interface Check { boolean ok() throws Exception; }

	private JFrame window;
	private GravitationGUI gui;

	@Before
	public void start() throws Exception {
		new Gravitation();
		onEdt(() -> {}); // the window is made in the task that Gravitation queued before this one
		// Disposed windows from earlier tests are no longer displayable, so only the new game
		// window matches; if several matched, the last one listed would win.
		for (Frame frame : Frame.getFrames())
			if (frame.isDisplayable())
				window = (JFrame) frame;
		gui = (GravitationGUI) window.getContentPane().getComponent(0);
	}

	@After
	public void stop() throws Exception {
		onEdt(() -> { gui.gameState = 3; window.dispose(); }); // its timer keeps running: keep it from playing
		SoundSystem.destroy();
	}

	//=============Play=============
	@Test
	public void startShowsTheGameWithAllResourcesAndMusic() throws Exception {
		assertEquals("Gravitation 1.1", window.getTitle());
		assertFalse(window.isResizable());
		assertEquals(400, window.getContentPane().getWidth());
		assertEquals(450, window.getContentPane().getHeight());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// These are the screen coordinates of the content's top-left corner: centre the whole
		// window, then add the frame insets. For example, a screen 1920 wide, a window 416 wide
		// and a left inset of 8 give (1920-416)/2+8 = 760.
		int left = (screen.width - window.getWidth()) / 2 + window.getInsets().left, top = (screen.height - window.getHeight()) / 2 + window.getInsets().top;
		Robot robot = new Robot(); // the screen itself: without a window manager AWT may report the place as 0,0 for good
		// The 0xffffff mask drops the alpha byte, so only the red, green and blue values are
		// compared.
		waitFor(() -> (robot.getPixelColor(left + 379, top + 425).getRGB() & 0xffffff) == 0xe02030); // a life, where the centred window shows it
		assertTrue(window.getIconImage() == gui.getIcon() && gui.getIcon() != null);
		for (String name : new String[] { "sky", "planet", "coin", "live", "moon", "gameOver", "fontM", "fontL", "fontS" })
			assertLoaded(get(GravitationGUI.class, gui, name));
		for (String name : new String[] { "music", "random", "sounds" })
			assertLoaded(get(SoundSystem.class, null, name));
		// The 1 is the single music loop, so the total counts every loaded sound.
		assertEquals(17, 1 + Array.getLength(get(SoundSystem.class, null, "random")) + Array.getLength(get(SoundSystem.class, null, "sounds")));
		waitFor(() -> ((Clip) get(SoundSystem.SmallLoop.class, get(SoundSystem.class, null, "music"), "clip")).isRunning());
		// More than one tick must have run in play state 1 before the frame is painted below.
		waitFor(() -> gui.loopsDone > 1 && gui.gameState == 1);

		BufferedImage shot = new BufferedImage(400, 450, BufferedImage.TYPE_INT_RGB);
		// Painting into an offscreen image makes the pixel checks independent of the screen and of
		// window placement.
		onEdt(() -> gui.paint(shot.getGraphics()));
		assertTrue("help lines", white(shot, 0, 0, 400, 50) > 0);
		assertTrue("Score:", white(shot, 0, 400, 90, 50) > 0);
		assertEquals("a life", 0xe02030, shot.getRGB(379, 425) & 0xffffff);
		// With loopsDone forced past 500, the top 50 rows must contain no white pixels at all.
		onEdt(() -> { gui.loopsDone = 501; gui.paint(shot.getGraphics()); });
		assertEquals("help lines after 500 ticks", 0, white(shot, 0, 0, 400, 50));
	}

	@Test
	public void keysSteerTheMoon() throws Exception {
		AtomicInteger switches = plays("sounds", SoundSystem.SOUND_SWITCH);
		// D while the moon is already clockwise must not count as a switch, since the count
		// reaches only 1 after A.
		press(KeyEvent.VK_D); // already clockwise
		press(KeyEvent.VK_A);
		assertFalse(gui.moonDirectionClockwise);
		waitFor(() -> switches.get() == 1);
		press(KeyEvent.VK_LEFT);
		press(KeyEvent.VK_RIGHT);
		assertTrue(gui.moonDirectionClockwise);
		waitFor(() -> switches.get() == 2);

		// Holding W plays the switch sound and moves the moon outward on each tick until the
		// distance passes 110.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		waitFor(() -> switches.get() == 3 && readDouble("moonDistance") > 110);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP); // the same key, held
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_W);
		double held = readDouble("moonDistance");
		ticks(5);
		// Pressing UP while W is held starts nothing new and plays no sound, so releasing W stops
		// the movement.
		assertEquals(held, readDouble("moonDistance"), 0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		// The listeners are called directly, because a real focus change cannot be relied on in a
		// test.
		onEdt(() -> { for (WindowFocusListener l : window.getWindowFocusListeners()) l.windowLostFocus(new WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS)); });
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S); // counts as a new press after the focus was lost
		waitFor(() -> switches.get() == 5 && readDouble("moonDistance") < held);
		// The wait shows that holding S plays no further switch sounds after the fifth.
		Thread.sleep(300);
		assertEquals(5, switches.get());
	}

	@Test
	public void aCoinNearTheMoonIsCaught() throws Exception {
		AtomicInteger moonSounds = plays("sounds", SoundSystem.SOUND_MOON);
		// The coin is placed on the moon's angle, 30 units farther out; aFarCoinIsNotCaught uses
		// 45 units, which must miss.
		onEdt(() -> { writeDouble("coinAngle", readDouble("moonAngle")); writeDouble("coinDistance", readDouble("moonDistance") + 30); });
		waitFor(() -> gui.score == 1);
		// After a catch, the coin starts again beyond distance 290.
		assertTrue(readDouble("coinDistance") > 290);
		waitFor(() -> moonSounds.get() == 1);
	}

	@Test
	public void coinsAtThePlanetCostLivesUntilGameOverAndSpaceStartsAgain() throws Exception {
		AtomicInteger impacts = plays("sounds", SoundSystem.SOUND_IMPACT);
		AtomicInteger destroys = plays("sounds", SoundSystem.SOUND_DESTROY);
		// A coin this close to the centre hits the planet within a few ticks, taking lives from 4
		// to 3 and starting a shake.
		onEdt(() -> writeDouble("coinDistance", 60.5));
		waitFor(() -> gui.lives == 3);
		assertTrue(readDouble("shake") > 0);
		waitFor(() -> impacts.get() == 1);
		assertEquals(1, gui.gameState);
		// With one life left, the next impact ends the game: state 2, lives 0, and the destroy
		// sound plays once.
		onEdt(() -> { gui.lives = 1; writeDouble("coinDistance", 60.5); });
		waitFor(() -> gui.gameState == 2 && destroys.get() == 1);
		assertEquals(0, gui.lives);
		Thread.sleep(300);
		assertEquals(1, destroys.get());

		// The score is set to a nonzero value so the reset to 0 by SPACE can be seen.
		onEdt(() -> gui.score = 7);
		press(KeyEvent.VK_SPACE);
		assertEquals(1, gui.gameState);
		assertEquals(0, gui.score);
		assertEquals(4, gui.lives);
	}

	@Test
	public void spaceCyclesTheMoonColours() throws Exception {
		AtomicInteger clicks = plays("sounds", SoundSystem.SOUND_CLICK);
		// Each SPACE advances moonColor, wrapping from 2 back to 0, with one click sound per
		// press.
		for (int colour : new int[] { 1, 2, 0 }) {
			press(KeyEvent.VK_SPACE);
			assertEquals(colour, gui.moonColor);
		}
		waitFor(() -> clicks.get() == 3);
	}

	@Test
	public void pStopsAndResumesTheGame() throws Exception {
		AtomicInteger clicks = plays("sounds", SoundSystem.SOUND_CLICK);
		press(KeyEvent.VK_P);
		assertEquals(3, gui.gameState);
		// While state 3 holds, neither the moon's angle nor the coin's distance may change over
		// 100 ms.
		double moon = readDouble("moonAngle"), coin = readDouble("coinDistance");
		Thread.sleep(100);
		assertEquals(moon, readDouble("moonAngle"), 0);
		assertEquals(coin, readDouble("coinDistance"), 0);
		press(KeyEvent.VK_P);
		assertEquals(1, gui.gameState);
		waitFor(() -> clicks.get() == 2 && readDouble("coinDistance") < coin);
	}

	@Test
	public void ambientSoundsPlayEvery400To800Ticks() throws Exception {
		// A negative index counts every sound in the random array.
		AtomicInteger ambient = plays("random", -1);
		waitFor(() -> ambient.get() == 1); // the one drawn at the first tick, over before the next is forced
		Field nextRandom = field(GravitationGUI.class, "nextRandom");
		// Setting nextRandom to 1 makes the next tick play an ambient sound and draw a new value,
		// which must fall between 391 and 800.
		onEdt(() -> nextRandom.setInt(gui, 1));
		waitFor(() -> nextRandom.getInt(gui) > 1);
		int next = nextRandom.getInt(gui);
		assertTrue(next + " ticks", 390 < next && next <= 800);
		waitFor(() -> ambient.get() == 2);
	}

	@Test
	public void aSoundThatNoLineCanPlayDoesNotStopTheGame() throws Exception { // as on a computer without sound output
		Constructor<SoundSystem.SmallSound> sound = SoundSystem.SmallSound.class.getDeclaredConstructor(AudioFormat.class, byte[].class);
		sound.setAccessible(true);
		// Every random sound gets a format with 16-bit samples and 99 channels, so one frame is 2
		// × 99 = 198 bytes and the data is a single frame; the test passes if ticks keep counting
		// after such a sound is forced.
		Arrays.fill((SoundSystem.SmallSound[]) get(SoundSystem.class, null, "random"), sound.newInstance(new AudioFormat(8000, 16, 99, true, false), new byte[198]));
		onEdt(() -> field(GravitationGUI.class, "nextRandom").setInt(gui, 1));
		ticks(5);
	}

	//=============Rules=============
	@Test
	public void theOrbitStaysBetween75And175() throws Exception {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// W stays pressed until the distance is clamped at exactly 175, and three more ticks must
		// leave it there.
		waitFor(() -> readDouble("moonDistance") == 175);
		ticks(3);
		assertEquals(175, readDouble("moonDistance"), 0);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_W);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
		waitFor(() -> readDouble("moonDistance") == 75);
		ticks(3);
		assertEquals(75, readDouble("moonDistance"), 0);
	}

	@Test
	public void aFarCoinIsNotCaught() throws Exception {
		onEdt(() -> { writeDouble("coinAngle", readDouble("moonAngle")); writeDouble("coinDistance", readDouble("moonDistance") + 45); });
		ticks(20);
		assertEquals(0, gui.score);
	}

	@Test
	public void pDoesNothingAfterGameOver() throws Exception {
		// With no lives left, the next tick switches to game over, where P has no effect.
		onEdt(() -> gui.lives = 0);
		waitFor(() -> gui.gameState == 2);
		press(KeyEvent.VK_P);
		assertEquals(2, gui.gameState);
	}

	//=============Helpers=============
	private void key(int id, int code) throws Exception {
		onEdt(() -> {
			for (KeyListener l : window.getKeyListeners()) {
				// Each listener gets its own event with no modifiers and no key character; only
				// the id and the key code vary.
				KeyEvent e = new KeyEvent(window, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
				if (id == KeyEvent.KEY_PRESSED)
					l.keyPressed(e);
				else
					l.keyReleased(e);
			}
		});
	}
	/**
	 * The press and the release run as two separate EDT tasks.
	 */
	private void press(int code) throws Exception {
		key(KeyEvent.KEY_PRESSED, code);
		key(KeyEvent.KEY_RELEASED, code);
	}
	private void ticks(int count) throws Exception {
		// The target is taken from the current count, so the wait covers at least count further
		// ticks.
		int end = gui.loopsDone + count;
		waitFor(() -> gui.loopsDone >= end);
	}
	private double readDouble(String name) throws Exception {
		return field(GravitationGUI.class, name).getDouble(gui);
	}
	private void writeDouble(String name, double value) throws Exception {
		field(GravitationGUI.class, name).setDouble(gui, value);
	}
	/**
	 * The listeners stay attached, and each play of a matching sound adds one to the returned
	 * counter.
	 */
	private static AtomicInteger plays(String array, int index) throws Exception {
		AtomicInteger count = new AtomicInteger();
		SoundSystem.SmallSound[] sounds = (SoundSystem.SmallSound[]) get(SoundSystem.class, null, array);
		for (int i=0; i<sounds.length; i++)
			if (index < 0 || i == index)
				sounds[i].addListener(count::incrementAndGet);
		return count;
	}
	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
	/**
	 * Passing null as the owner reads a static field.
	 */
	private static Object get(Class<?> type, Object owner, String name) throws Exception {
		return field(type, name).get(owner);
	}
	private static void assertLoaded(Object value) {
		assertNotNull(value);
		// Arrays must also have every element non-null; any other value only needs to be non-null.
		for (int i=0; value.getClass().isArray() && i<Array.getLength(value); i++)
			assertNotNull(Array.get(value, i));
	}
	/**
	 * Counts the pure white pixels from x to x+width-1 and y to y+height-1, ignoring alpha.
	 */
	private static int white(BufferedImage image, int x, int y, int width, int height) {
		int count = 0;
		for (int i=x; i<x+width; i++)
			for (int j=y; j<y+height; j++)
				if ((image.getRGB(i, j) & 0xffffff) == 0xffffff)
					count++;
		return count;
	}
	private static void onEdt(Step step) throws Exception {
		Exception[] failure = new Exception[1];
		// invokeAndWait blocks until the step has run; the exception is kept in the array and
		// rethrown on the test thread so the test fails with it.
		SwingUtilities.invokeAndWait(() -> { try { step.run(); } catch (Exception e) { failure[0] = e; } });
		if (failure[0] != null)
			throw failure[0];
	}
	private static void waitFor(Check check) throws Exception {
		// Polls up to 500 times every 10 ms, about 5 seconds, then checks once more so a late
		// success still passes and a timeout fails the test.
		for (int i=0; i<500 && !check.ok(); i++)
			Thread.sleep(10);
		assertTrue(check.ok());
	}
}
