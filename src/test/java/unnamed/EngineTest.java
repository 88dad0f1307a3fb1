/*
 * Drives one emulated game through key handling, cheat sequences and commands, sound queueing and
 * fading, screen resizing and rotation, and the sprite renderer, checking engine fields after each
 * step. All tests share the game started once in start, and home runs code 17 before each one.
 * Emulator.ticks advances the loop. Emulator.pause, later undone by setting game.paused to false,
 * lets a test read the state a call leaves before any update runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import core.graphics.MIDP20Graphics;
import sound.mmapi_single.SoundSingle;

public class EngineTest {

	private static Game game;
	private static Menu menu;

	@BeforeClass
	public static void start() {
		game = Emulator.start();
		menu = game.menu;
	}

	@Before
	public void home() {
		// With no argument shifted above bit 10, code 17 loads item 0 straight away, as 17 | (3 <<
		// 10) loads item 3 in MenuJobsTest.
		Emulator.act(17);
	}

	@Test
	public void keysMapThroughTheKeyTableOrTheGameAction() {
		// Digit 8 is a key table row; the arrow finds its row through the canvas's game action.
		Emulator.key('8');
		// At home Options holds the focus, so '8' moves down to Language, -2 moves down again to
		// About, and '2' moves back up.
		assertSame(Emulator.entry("Language"), menu.focusedWidget);
		Emulator.key(-2);
		assertSame(Emulator.entry("About"), menu.focusedWidget);
		Emulator.key('2');
		assertSame(Emulator.entry("Language"), menu.focusedWidget);
	}

	@Test
	public void keysAreTakenOnceAndSpecialKeysRaiseEventsOnceInFourTicks() {
		// An engine of its own, not running: update only moves the key state.
		GameEngine engine = new Game();
		engine.keyPressed('8');
		engine.update();
		assertTrue(engine.takeDownKey());
		assertFalse(engine.takeDownKey());
		engine.update();
		assertFalse(engine.hasDownKey());

		// At tick 4 'q' raises 0x40000. 'o' at tick 7, three ticks later, raises nothing, and at
		// tick 8, four ticks later, it raises 0x80000.
		engine.tick = 4;
		engine.keyPressed('q');
		assertTrue(engine.consumeEvent(0x40000));
		engine.tick = 7;
		engine.keyPressed('o');
		assertFalse(engine.consumeEvent(0x80000));
		engine.tick = 8;
		engine.keyPressed('o');
		engine.update();
		assertEquals(0, engine.releasedKeys);
		assertTrue(engine.consumeEvent(0x80000));

		// Left and right held together cancel out: there is a key state to take, yet neither
		// direction is reported.
		engine.keyPressed('4');
		engine.keyPressed('6');
		engine.update();
		assertTrue(engine.consumeKeyState());
		assertFalse(engine.hasRightKey());
		assertFalse(engine.hasLeftKey());
	}

	@Test
	public void cheatsSwitchOnAndOffAndCommandsRunThem() {
		Emulator.key('*');
		Emulator.key(-1);
		Emulator.key(-1);
		Emulator.key(-2);
		Emulator.key(-2);
		assertTrue(game.isCheatEnabled(0));
		assertTrue(game.queryCommand(4));
		assertNotNull(menu.rootWidget.findByViewIdAndFlags(8, 1));
		// A wrong sequence matches nothing.
		Emulator.key('*');
		for (int i = 0; i < 4; i++) {
			Emulator.key(-1);
		}
		assertTrue(game.isCheatEnabled(0));

		Emulator.act(5);
		assertFalse(game.isCheatEnabled(0));
		assertNull(menu.rootWidget.findByViewIdAndFlags(8, 1));

		// Command 6 turns cheat 0 on only on its 21st call; twenty calls leave it off.
		for (int i = 0; i < 20; i++) {
			game.runCommand(6);
		}
		assertFalse(game.isCheatEnabled(0));
		game.runCommand(6);
		assertTrue(game.isCheatEnabled(0));
		Emulator.act(4);
		assertFalse(game.queryCommand(4));

		// Commands 7 and 8 press keys: 7 holds down, and the menu moves the focus.
		Widget focused = menu.focusedWidget;
		// 7 | (8 << 10) is 8199, code 7 with argument 8; a single act is enough to change the
		// focus.
		Emulator.act(7 | (8 << 10));
		assertTrue(menu.focusedWidget != focused);
	}

	@Test
	public void soundPlaysQueuesFadesAndIsMuted() throws Exception {
		Object sound = game.sound;
		// Code 13 with argument 1 turns sound on; with no argument, as at the end, playSound
		// starts nothing and the queue stays at -1.
		Emulator.act(13 | (1 << 10));
		game.playSound(0);
		Emulator.ticks(2);
		assertEquals(Boolean.TRUE, Emulator.field(sound, "playing"));
		assertEquals(new Integer(0), Emulator.field(sound, "currentSound"));
		Object first = Emulator.field(sound, "player");
		assertNotNull(first);

		// Another sound stops this one and starts on the next update.
		Emulator.pause();
		game.playSound(1);
		assertNull(Emulator.field(sound, "player"));
		assertEquals(Boolean.FALSE, Emulator.field(sound, "playing"));
		game.paused = false;
		Emulator.ticks(2);
		assertEquals(new Integer(1), Emulator.field(sound, "currentSound"));
		assertTrue(Emulator.field(sound, "player") != first);

		// A fade down to silence stops it.
		Emulator.pause();
		java.lang.reflect.Field fade = sound.getClass().getDeclaredField("fadeStep");
		fade.setAccessible(true);
		game.sound.play(1);
		fade.setInt(sound, -600);
		game.paused = false;
		Emulator.ticks(3);
		assertEquals(Boolean.FALSE, Emulator.field(sound, "playing"));

		Emulator.act(13);
		game.playSound(0);
		Emulator.ticks(2);
		assertEquals(Boolean.FALSE, Emulator.field(sound, "playing"));
		assertEquals(new Integer(-1), Emulator.field(sound, "queuedSound"));
	}

	@Test
	public void aSoundThatMakesNoPlayerPlaysNothing() {
		// This host makes no player for AMR (format 4).
		int[] sounds = Resources.getPixels(307);
		SoundPlayer sound = new SoundSingle();
		sound.setSoundTable(307);
		// Index 10 is set to format 4 only for the play below and is put back to 3 in finally,
		// even if play throws.
		sounds[7 + 3] = 4;
		try {
			sound.play(1);
			sound.tickFade();
		} finally {
			sounds[7 + 3] = 3;
		}
		assertNull(Emulator.field(sound, "player"));
		assertEquals(Boolean.FALSE, Emulator.field(sound, "playing"));
	}

	@Test
	public void aNewScreenSizeMakesANewBufferAndLaysTheMenuOut() {
		Image before = (Image) Emulator.field(game, "backBuffer");
		game.sizeChanged(200, 150);
		Emulator.ticks(2);
		assertEquals(200, game.screenWidth);
		assertEquals(150, Resources.screenHeight);
		Image after = (Image) Emulator.field(game, "backBuffer");
		assertTrue(after != before);
		assertEquals(200, after.getWidth());
		assertEquals(200, menu.screenRect.getWidth());
		assertTrue(Emulator.list().getViewport().bottom < 150);

		Emulator.pause();
		// Rotation 1 swaps the axes, giving a width of 150 and a menu 200 high; rotation 2 brings
		// the width back to 200.
		game.applyRotation(1);
		assertEquals(150, game.screenWidth);
		assertEquals(200, menu.screenRect.getHeight());
		game.applyRotation(2);
		assertEquals(200, game.screenWidth);
		game.paused = false;
		game.sizeChanged(before.getWidth(), before.getHeight());
		Emulator.ticks(2);
	}

	@Test
	public void rendererDrawsSpritesImagesRegionsAndFrames() {
		Image image = Image.createImage(20, 20);
		Graphics g = image.getGraphics();
		MIDP20Graphics renderer = new MIDP20Graphics();
		renderer.setTarget(g);

		// A pixel sprite of two 4x4 frames: red, then green.
		int sprite = renderer.createImage(-1, 4, 8, 4);
		int[] pixels = Resources.getPixels(sprite);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (i % 8) < 4 ? 0xFFFF0000 : 0xFF00FF00;
		}
		// Without a frame the whole 8x4 strip is drawn with its bottom right at (10, 10), covering
		// x 2 to 9 and y 6 to 9; (10, 10) stays white.
		renderer.drawSprite(sprite, 10, 10, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(0xFF0000, pixel(image, 2, 6));
		assertEquals(0x00FF00, pixel(image, 9, 9));
		assertEquals(0xFFFFFF, pixel(image, 10, 10));
		// A widget's resource below -1 names a sprite and its frame.
		int ref = -2 - (sprite * 256 + 1);
		renderer.drawSprite(Resources.getSpriteId(ref), 10, 0, Resources.getSpriteFrame(ref), Graphics.TOP | Graphics.HCENTER);
		assertEquals(0x00FF00, pixel(image, 8, 1));
		assertEquals(0xFFFFFF, pixel(image, 12, 1));
		// A 2x2 region taken from x 4 of the strip, the green frame's corner, is drawn at (0, 16);
		// x 2 is left untouched.
		renderer.drawRegionSprite(sprite, 0, 16, 4, 0, 2, 2);
		assertEquals(0x00FF00, pixel(image, 1, 17));
		assertEquals(0xFFFFFF, pixel(image, 2, 17));

		// An image resource: the down arrow, and a region of it.
		renderer.drawSprite(222, 14, 12, Graphics.LEFT | Graphics.TOP);
		assertEquals(0xFFFFFF, pixel(image, 19, 12));
		renderer.setColor(0);
		renderer.fillRect(0, 0, 20, 20);
		renderer.drawRegionSprite(222, 0, 0, 5, 0, 1, 1);
		assertEquals(0xFFFFFF, pixel(image, 0, 0));
		assertEquals(0, pixel(image, 1, 0));

		// A mutable image, then the same id refilled with pixels drops the cached image.
		int mutable = renderer.createImage(-1, 1, 5, 5);
		assertEquals(1, Resources.getKind(mutable));
		assertNotNull(ImageCache.slots[mutable - 221]);
		// Reusing the id with kind 4 keeps the id, takes the new kind and height, and empties its
		// cache slot.
		assertEquals(mutable, renderer.createImage(mutable, 4, 2, 3));
		assertEquals(4, Resources.getKind(mutable));
		assertEquals(3, Resources.getHeight(mutable));
		assertNull(ImageCache.slots[mutable - 221]);
		// A request for kind 2 gets -1, not an id.
		assertEquals(-1, renderer.createImage(-1, 2, 1, 1));
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

}
