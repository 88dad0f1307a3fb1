/*
 * Game base class on top of GameLoop that wires up the canvas, renderer and sound player and turns
 * raw keys into per-frame bit sets. init must run first: it shows the canvas, whose setEngine
 * stores a pending size, then applies that size and calls onStart. Each update ticks sound fades,
 * rolls key state, applies any pending size, runs onUpdate and repaints synchronously, so paint
 * draws onRender's frame into the back buffer and copies it to the screen. Mapped keys also drive
 * a four-key cheat sequence checked against a table resource, and cheats act through runCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameEngine extends GameLoop {
	
	/**
	 * Unrotated size last taken from the canvas; screenWidth and screenHeight hold the size after
	 * rotation.
	 */
	private int width;
	private int height;
	public int screenWidth;
	public int screenHeight;
	
	public int pressedKeys;
	private int heldKeys;
	public int releasedKeys;
	public int newKeys;
	private int keyEvents;
	
	private Canvas canvas;
	private Graphics screenGraphics;
	public Canvas2 renderer;
	
	private Image backBuffer;
	private Graphics backGraphics;
	private boolean useBuffer = true;
	
	/**
	 * Tick of the last special-key event, used to space those events apart.
	 */
	private int lastKeyEvent = 0;
	
	private boolean paintEnabled = true;
	
	/**
	 * Size reported by the canvas and not yet applied; a width of 0 means none is pending.
	 */
	private int sizeWidth;
	private int sizeHeight;
	
	/**
	 * One bit per cheat index, set while that cheat is enabled.
	 */
	private int cheatMask;
	private int[] cheatInput = new int[4];
	private int cheatRows;
	public int cheatTableId = -1;
	/**
	 * Rows of 8 ints: entries 1 to 4 hold the key sequence, 5 a command always run, 6 the command
	 * run to enable and 7 the one run to disable.
	 */
	private int[] cheatTable;
	/**
	 * -1 while no sequence is being typed, otherwise the next cheatInput slot to fill.
	 */
	private int cheatState = -1;
	
	public SoundPlayer sound;
	
	private int cheatCount;
	private long lastCheatTime;
	
	protected abstract void onStart();
	protected abstract void onUpdate();
	protected abstract void onRender(Canvas2 canvas);
	
	protected void onSizeChanged(int w, int h) {}
	
	/**
	 * Pointer action 1 is a press, 2 a drag and 3 a release.
	 */
	public void onPointer(int action, int x, int y) {}
	
	public GameEngine() {
		// Each sound call below checks for null first, so the engine still runs without a sound
		// player.
		sound = (SoundPlayer) GameLoop.create("sound.mmapi_single.SoundSingle");
	}
	
	public void destroy() {
		if (sound != null) {
			sound.release();
			sound = null;
		}
		
		canvas = null;
		
		super.destroy();
	}
	
	public void playSound(int sound) {
		if (this.sound != null) {
			this.sound.play(sound);
		}
	}
	
	public final void stopSound() {
		if (sound != null) {
			sound.stop();
		}
	}
	
	/**
	 * True unmutes, because the flag is inverted before it reaches setMute.
	 */
	public final void setMuted(boolean unmuted) {
		if (sound != null) {
			sound.setMute(!unmuted);
		}
	}
	
	public final void pauseSound() {
		if (sound != null) {
			sound.pauseAll();
		}
	}
	
	public final void sizeChanged(int w, int h) {
		sizeWidth = w;
		sizeHeight = h;
	}
	
	/**
	 * Odd rotations swap the axes: with width 240 and height 320, rotation 1 resizes to 320 by
	 * 240. Other values are ignored.
	 */
	public final void applyRotation(int r) {
		switch (r) {
			case 0:
			case 2:
				resize(this.width, this.height);
				break;
			case 1:
			case 3:
				resize(this.height, this.width);
				break;
		}
	}
	
	/**
	 * The canvas must be shown and sized before onStart, since applyPendingSize creates the back
	 * buffer that paint needs.
	 */
	protected final void init() {
		canvas = (Canvas) GameLoop.create("core.canvas.blackberry.CanvasBlackberry");
		((CanvasHost)canvas).setEngine(this);

		Display.getDisplay(midlet).setCurrent(canvas);

		renderer = (Canvas2) GameLoop.create("core.graphics.MIDP20Graphics");
		
		if (screenGraphics != null) {
			renderer.setTarget(screenGraphics);
		}
		
		applyPendingSize();
		
		onStart();
	}
	
	private final void resize(int w, int h) {
		
		boolean changedSize = (w != screenWidth || h != screenHeight);
		
		screenWidth = w;
		screenHeight = h;
		
		// The back buffer is rebuilt only when its dimensions differ, and resources and subclasses
		// are told only when the screen size changed.
		if (backBuffer == null || backBuffer.getWidth() != w || backBuffer.getHeight() != h) {
			backBuffer = Image.createImage(w, h);
			backGraphics = backBuffer.getGraphics();
		}
		
		if (changedSize) {
			Resources.resize(screenWidth, screenHeight);
			onSizeChanged(screenWidth, screenHeight);
		}
	}
	
	public final int consumeEvents() {
		int events = keyEvents;
		keyEvents = 0;
		return events;
	}
	
	/**
	 * Clears only the bits asked for and reports whether any of them was set.
	 */
	public final boolean consumeEvent(int key) {
		if ((keyEvents & key) != 0x0) {
			keyEvents &= ~key;
			return true;
		}
		return false;
	}
	
	public final void paint(Graphics g) {
		// Nothing is drawn until a size has produced a back buffer.
		if (backBuffer == null) return;
		
		try {
			if (paintEnabled && running && g != null) {
				screenGraphics = g;
				
				if (useBuffer) {
					renderer.setTarget(backGraphics);
				} else {
					renderer.setTarget(g);
				}
				
				try {
					renderer.setClip(0, 0, screenWidth, screenHeight);
					renderer.translate(0, 0);
				} catch (Exception ex) {}
				
				onRender(renderer);
			}
		} catch (Throwable e) {
			// A frame that throws partway is still copied to the screen.
			if (useBuffer && screenGraphics != null) {
				screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		
		if (useBuffer && screenGraphics != null) {
			screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	protected final void update() {
		
		if (sound != null) {
			sound.tickFade();
		}
		
		// Keys held and not taken this frame stay in releasedKeys, and keys reported by
		// keyReleased are then dropped from heldKeys. For example, a held key 0x100 shows in
		// releasedKeys on every update until takeUpKey moves it into newKeys and pressedKeys,
		// after which the next update clears it.
		releasedKeys = heldKeys & ~newKeys;
		heldKeys &= ~pressedKeys;
		
		// Cleared after releasedKeys is computed, so taken keys affect exactly one update.
		pressedKeys = 0;
		newKeys = 0;
		
		applyPendingSize();
		
		if (running) {
			try {
				// Exceptions from the game are swallowed so that the repaint below still happens.
				onUpdate();
			} catch (Throwable e) {}
			
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
	
	private final void applyPendingSize() {
		if (sizeWidth != 0) {
			width = sizeWidth;
			height = sizeHeight;
			sizeWidth = 0;
			sizeHeight = 0;
			resize(width, height);
		}
	}
	
	public void keyPressed(final int keyCode) {
		int kc = mapKey(keyCode);
		
		//Initialize the cheat code table
		if (cheatTableId >= 0 && cheatTable == null && Resources.hasPixels(cheatTableId)) {
			cheatRows = Resources.getHeight(cheatTableId);
			cheatTable = Resources.getPixels(cheatTableId);
		}
		
		//Check the cheat codes
		if (cheatTable != null) {
			if (kc == 131072) {
				cheatState = 0;
			} else if (cheatState >= 0) {
				// On the fourth key the row loop compares entries 1 to 4 of each 8-int row and
				// runs the first match; the state goes back to -1 whether or not a row matched.
				if (cheatState == 3) {
					cheatInput[cheatState++] = kc;
					int[] table = cheatTable;
					int b = 0;
					for (int i = 0; i < cheatRows; i++) {
						boolean match = true;
						for (int s = 0; s < 4; s++) {
							if (table[b + 1 + s] != cheatInput[s]) {
								match = false;
								break;
							}
						}
						if (match) {
							runCheat(i);
							break;
						}
						b += 8;
					}
					cheatState = -1;
				} else { //Start input
					cheatInput[cheatState++] = kc;
				}
			}
		}
		
		//Check the special keys that only raise events
		if (checkKey(keyCode, 113, 0x0040000) |
			checkKey(keyCode, 111, 0x0080000)) return;
		
		kc = mapKey(keyCode);
		
		// Unmapped keys give 0 and are dropped, as is the mapped value 1.
		if (kc == 0) return;
		if(kc == 1) return;
		
		heldKeys |= kc;
	}
	
	private void runCheat(int i) {
		//Only initialize the cheat table if we haven't done so yet
		if (cheatTableId >= 0 && cheatTable == null && Resources.hasPixels(cheatTableId)) {
			cheatRows = Resources.getHeight(cheatTableId);
			cheatTable = Resources.getPixels(cheatTableId);
		}
		
		// A cheat whose entry 6 holds command 9 first gets command 3 for its own index, which
		// enables it, and then runs 9; entries 6 and 7 run even when the low 10 bits are 0.
		int b = i << 3;
		int cmd = cheatTable[b + 5];
		
		if ((cmd & 0x3FF) != 0) {
			runCommand(cmd);
		}
		
		if (isCheatEnabled(i)) {
			if ((cmd = cheatTable[b + 7] & 0x3FF) != 0 && cmd != 4) {
				runCommand(4 | (i << 10));
			}
			runCommand(cheatTable[b + 7]);
		} else {
			if ((cmd = cheatTable[b + 6] & 0x3FF) != 0 && cmd != 3) {
				runCommand(3 | (i << 10));
			}
			runCommand(cheatTable[b + 6]);
		}
	}

	private final boolean checkKey(int kc, final int key, int event) {
		
		if (kc == key) {
			// Events are raised at most once every 4 ticks, but a matching key returns true even
			// when throttled, so keyPressed still stops there.
			if (tick - lastKeyEvent > 3) {
				lastKeyEvent = tick;
				keyEvents |= event;
			}
			return true;
		}
		
		return false;
	}
	
	public void keyReleased(int keyCode) {
		int kc = mapKey(keyCode);
		
		if (kc == 1) return;
		
		// These bits are removed from heldKeys on the next update.
		pressedKeys |= kc;
	}
	
	/**
	 * Pending released keys wipe every key bit set and all events; otherwise only events are
	 * consumed. Returns whether anything was cleared.
	 */
	public final boolean consumeKeyState() {
		if (releasedKeys != 0) {
			newKeys = keyEvents = pressedKeys = heldKeys = releasedKeys = 0;
			return true;
		} else {
			if (consumeEvents() != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean hasUpKey() {
		if ((releasedKeys & 0x102) != 0) {
			return true;
		}
		return false;
	}
	
	public final boolean hasRightKey() {
		if ((releasedKeys & 0x1004) != 0) {
			return true;
		}
		return false;
	}
	
	public final boolean hasDownKey() {
		if ((releasedKeys & 0x4008) != 0) {
			return true;
		}
		return false;
	}
	
	public final boolean hasLeftKey() {
		if ((releasedKeys & 0x410) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the bits out of releasedKeys into pressedKeys and newKeys, so the next update neither
	 * reports them again nor keeps them held.
	 */
	public final boolean takeUpKey() {
		
		if (hasUpKey()) {
			int h = releasedKeys & 0x102;
			releasedKeys &= ~h;
			pressedKeys |= h;
			newKeys |= h;
			return true;
		}
		
		return false;
	}
	
	public final boolean takeDownKey() {
		if (hasDownKey()) {
			int h = releasedKeys & 0x4008;
			releasedKeys &= ~h;
			pressedKeys |= h;
			newKeys |= h;
			return true;
		}
		return false;
	}
	
	public final boolean takeLeftKey() {
		if (hasLeftKey()) {
			int h = releasedKeys & 0x410;
			releasedKeys &= ~h;
			pressedKeys |= h;
			newKeys |= h;
			return true;
		}
		
		return false;
	}
	
	public final boolean takeRightKey() {
		if (hasRightKey()) {
			int h = releasedKeys & 0x1004;
			releasedKeys &= ~h;
			pressedKeys |= h;
			newKeys |= h;
			return true;
		}
		return false;
	}
	
	public final boolean takeFireKey() {
		if ((releasedKeys & 0x820) != 0) {
			int h = releasedKeys & 0x820;
			releasedKeys &= ~h;
			pressedKeys |= h;
			newKeys |= h;
			return true;
		}
		return false;
	}
	
	/**
	 * Table rows are 3 ints: scan code, key code and flags; the first row matching the scan code
	 * with every mask bit set wins. With no match, the canvas game action picks a fixed substitute
	 * code and the search runs again. Returns 0 without a table resource, a canvas or a match.
	 */
	private final int findKeyCode(int id, int scanCode, int mask) {
		int keyCode = 0;
		
		if (Resources.hasPixels(id)) {
			int[] table = Resources.getPixels(id);
			int rows = Resources.getHeight(id);
			int b = 0;
			
			for (int r = 0; r < rows; r++) {
				if (table[b + 0] == scanCode && 
					(table[b + 2] & mask) == mask) {
					keyCode = table[b + 1];
					break;
				}
				b += 3;
			}
			
			if (keyCode == 0) {
				int gameAction = 0;
				
				try {
					if (canvas == null) {
						return 0;
					}
					gameAction = canvas.getGameAction(scanCode);
				} catch (Exception ex) {}
				
				scanCode = 0;
				
				switch (gameAction) {
					case Canvas.UP: scanCode = 232644061; break;
					case Canvas.LEFT: scanCode = 178956970; break;
					case Canvas.RIGHT: scanCode = 214748364; break;
					case Canvas.DOWN: scanCode = 196852667; break;
					case Canvas.FIRE: scanCode = 250539758; break;
				}
				
				if (scanCode != 0) {
					keyCode = findKeyCode(id, scanCode, mask);
				}
				
				return keyCode;
			}
			
			return keyCode;
		}
		
		return keyCode;
	}
	
	private final int mapKey(int scanCode) {
		// A mask of 0 accepts every row of table 211.
		return findKeyCode(211, scanCode, 0);
	}
	
	public void runCommand(int command) {
		// The low 10 bits select the command and the remaining bits are its argument.
		int value = command >> 10;
		
		switch (command & 0x3FF) {
			case 3: {
				cheatMask |= 1 << value;
				break;
			}
			case 4: {
				cheatMask &= ~(1 << value);
				break;
			}
			case 5: {
				runCheat(value);
				break;
			}
			case 6: {
				// The 21st call in a row, each within 1 second of the previous, runs cheat 0; a
				// longer gap restarts the count at 1.
				long time = System.currentTimeMillis();
				if (time - lastCheatTime < 1000L) {
					cheatCount++;
					if (cheatCount >= 21) {
						runCheat(0);
						cheatCount = 0;
					}
				} else {
					cheatCount = 1;
				}
				lastCheatTime = time;
				break;
			}
			case 7: {
				// Commands 7 and 8 inject key bits as if keys were pressed or released.
				heldKeys |= value;
				break;
			}
			case 8: {
				pressedKeys |= value;
				break;
			}
			default: super.runCommand(command); break;
		}
	}
	
	public boolean queryCommand(int command) {
		int value = command >> 10;
		
		switch (command & 0x3FF) {
			case 4: return isCheatEnabled(value);
			default: return super.queryCommand(command);
		}
	}
	
	public final boolean isCheatEnabled(int cheat) {
		if ((cheatMask & (1 << cheat)) != 0) {
			return true;
		}
		return false;
	}
	
	public void onPause() {
		// The sound is paused before GameLoop's own pause handling.
		pauseSound();
		super.onPause();
	}

}
