/*
 * Static sound facade that loads every sound once in init and plays them by index. Short effects
 * are SmallSound objects holding decoded audio in memory, and each play opens a new SourceDataLine
 * fed by its own daemon thread, so overlapping plays do not cut each other off. Music is a
 * SmallLoop backed by a Clip that loops continuously. Each play method checks loaded and skips
 * null entries, so a failed load simply stays silent; init has to run before anything plays, and
 * the game panel's constructor calls it.
 */
package de.talderex.game.gravitation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundSystem {
	private static boolean loaded=false; // true after init
	
	private static SmallLoop music;
	private static SmallSound[] random;
	private static SmallSound[] sounds;

	/**
	 * Ambient sounds are loaded from random0.wav through random10.wav.
	 */
	private static final int NUM_RANDOMS=11;
	/**
	 * These indices match the order of soundNames below.
	 */
	public static final int SOUND_CLICK   = 0;
	public static final int SOUND_DESTROY = 1;
	public static final int SOUND_IMPACT  = 2;
	public static final int SOUND_MOON    = 3;
	public static final int SOUND_SWITCH  = 4;
	
	private static final String[] soundNames=new String[]{"click","destroy","impact","moon","switch"};
	
	/**
	 * A load that fails leaves null in its slot; the play methods then skip that slot.
	 */
	public static void init() {
		music   = SmallLoop.load("/wav/space.wav");
		random  = new SmallSound[NUM_RANDOMS];
		for (int i=0; i<random.length; i++)
			random[i] = SmallSound.load("/wav/random/random"+i+".wav");		
		sounds  = new SmallSound[soundNames.length];
		for (int i=0; i<sounds.length; i++)
			sounds[i] = SmallSound.load("/wav/"+soundNames[i]+".wav");
		loaded=true;
	}

	public static void destroy() {
		if (loaded) {
			if (music != null)
				music.destroy();
			for (int i=0; i<random.length; i++)
				if (random[i] != null)
					random[i].destroy();
			for (int i=0; i<sounds.length; i++)
				if (sounds[i] != null)
					sounds[i].destroy();
		}
		loaded=false;
	}
	
	/**
	 * The index must be one of the SOUND_ constants, because it addresses sounds directly.
	 */
	public static void playSound(int index) {
		if (loaded && sounds[index] != null)
			sounds[index].play();
	}
	
	public static void playRandom() {
		if (loaded) {
			// Picks one of the ambient sounds uniformly at random.
			SmallSound current = random[(int)(Math.random()*random.length)];
			if (current != null)
				current.play();
		}
	}
	
	public static void playMusic() {
		if (loaded && music != null)
			music.start();
	}
	
	static class SmallSound {
		/**
		 * Decodes the whole file into a PCM byte array and keeps its format, so every play can
		 * open a line without touching the resource again; any failure is printed and yields null.
		 */
		public static SmallSound load(String path) {
			try {
				// The buffering wrapper provides the mark/reset support that
				// AudioSystem.getAudioInputStream needs to detect the file type.
				InputStream in = new BufferedInputStream(SmallLoop.class.getResourceAsStream(path));
				AudioInputStream ais = AudioSystem.getAudioInputStream(in);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(ais);
				byte[] buffer = new byte[1024];
				int read = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((read = dis.read(buffer)) >= 0)
					baos.write(buffer, 0, read);
				dis.close();
				byte[] audio = baos.toByteArray();
				return new SmallSound(ais.getFormat(), audio);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} Object lock = new Object(); private boolean destroyed; private AudioFormat af; private byte[] data;
		private SmallSound(AudioFormat af, byte[] data) {
			destroyed = false;
			this.af = af;
			this.data = data;
		} List<Runnable> closeListeners = new ArrayList<Runnable>();
		public Instance play() {
			return play(0f, 1f);
		}
		/**
		 * Every call starts a new feeder thread; after destroy it returns null and plays nothing.
		 */
		public Instance play(float balance, float volume) {
			synchronized (lock) {
				if (!destroyed)
					return new Instance(new SoundThread(balance, volume));
				return null;
			}
		}
		public void addListener(Runnable r) {
			synchronized (lock) {
				closeListeners.add(r);
			}
		}
		public boolean isDestroyed() {
			boolean destroyed;
			synchronized (lock) {
				destroyed = this.destroyed;
			}
			return destroyed;
		}
		/**
		 * Only marks the sound as destroyed, which blocks later plays; threads already playing
		 * finish normally.
		 */
		public void destroy() {
			synchronized (lock) {
				destroyed = true;
			}
		}
		@Override
		public void finalize() throws Throwable {
			super.finalize();
			destroy();
		}
		
		/**
		 * The constructor opens and starts the line, then starts the thread itself, so creating a
		 * SoundThread is enough to play the sound.
		 */
		class SoundThread extends Thread {
			private SourceDataLine line;
			public SoundThread(float balance, float volume) {
				setName("Sound Feeder");
				setDaemon(true);
				try {
					DataLine.Info info = new DataLine.Info(SourceDataLine.class, af);
					line = (SourceDataLine)AudioSystem.getLine(info);
					line.open(af);
					line.start();
					// When the line stops, the registered close listeners run under the same lock
					// that guards the listener list.
					line.addLineListener(new LineListener() {
						public void update(LineEvent e) {
							if (e.getType() == LineEvent.Type.STOP) {
								synchronized (lock) {
									for (int i=0; i<closeListeners.size(); i++)
										closeListeners.get(i).run();
								}
							}
						}
					});
				} catch (LineUnavailableException | IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				start();
			}
			public void run() {
				try {
					// write blocks until all the data has been queued, and drain waits for
					// playback to finish before close, so the end of the sound is not cut off.
					line.write(data, 0, data.length);
					line.drain();
					line.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		public class Instance {
			private Instance(SoundThread st) {
				
			}
			public void stop() {
				
			}
			public void start() {
				
			}
			public void loop() {
				
				
			}
		}
	}
	
	static class SmallLoop {
		/**
		 * Reads the raw file bytes into memory and has the Clip decode them from a
		 * ByteArrayInputStream, which supports the mark/reset that the format detection needs.
		 */
		public static SmallLoop load(String path) {
			try {
				InputStream in = SmallLoop.class.getResourceAsStream(path);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(in);
				byte[] buffer = new byte[1024];
				int read = 0;
				while ((read = dis.read(buffer)) >= 0)
					baos.write(buffer, 0, read);
				dis.close();
				byte[] audio = baos.toByteArray();
				Clip clip = AudioSystem.getClip();
				clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(audio)));
				return new SmallLoop(clip);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} private Clip clip; List<Runnable> closeListeners = new ArrayList<Runnable>(); Object lock = new Object();
		private SmallLoop(Clip clip) {
			this.clip = clip;
			clip.addLineListener(new LineListener() {
				public void update(LineEvent e) {
					if (e.getType() == LineEvent.Type.STOP) {
						synchronized (lock) {
							for (int i=0; i<closeListeners.size(); i++)
								closeListeners.get(i).run();
						}
					}
				}
			});
		}
		public void addListener(Runnable r) {
			synchronized (lock) {
				closeListeners.add(r);
			}
		}
		public void start() {
			synchronized (lock) {
				if (clip != null) {
					// Restarts the clip from its loop points without end until stop or destroy.
					clip.loop(Clip.LOOP_CONTINUOUSLY);
				}
			}
		}
		public void stop() {
			synchronized (lock) {
				if (clip != null) {
					clip.stop();
				}
			}
		}
		/**
		 * Stops and releases the clip and nulls it, so later start and stop calls do nothing.
		 */
		public void destroy() {
			synchronized (lock) {
				if (clip != null) {
					clip.stop();
					clip.flush();
					clip.close();
					clip = null;
				}
			}
		}
	}
}
