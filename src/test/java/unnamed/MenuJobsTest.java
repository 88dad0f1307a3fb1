/*
 * Checks the menu's jobs on one shared game: pointer focus, firing and scrolling, options and
 * language that are stored and read back, record saving, timers, transitions and return paths.
 * Action codes carry their argument shifted left by 10, so 18 | (1 << 10) opens item 1.
 * Emulator.settle waits for a transition to end, and some assertions depend on reading state
 * before that.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuJobsTest {

	private static Game game;
	private static Menu menu;

	@BeforeClass
	public static void start() {
		game = Emulator.start();
		menu = game.menu;
	}

	@Before
	public void home() {
		// Item 0 is left as it is; any other item is replaced by item 0 through code 17.
		if (menu.getCurrentItemId() != 0) {
			Emulator.act(17);
		}
	}

	@Test
	public void pointerFocusesFiresScrollsAndTapsWindows() {
		Widget language = Emulator.entry("Language");
		int x = language.getBounds().getCenterX();
		int y = Emulator.screenY(language);
		// Pointer 1 presses, 2 drags and 3 releases; a press and release on the same entry fires
		// it.
		Emulator.pointer(1, x, y);
		assertSame(language, menu.focusedWidget);
		Emulator.pointer(3, x, y);
		Emulator.settle();
		assertEquals(2, menu.getCurrentItemId());

		// The Back button is a bordered window: a tap fires it.
		Bounds back = menu.rootWidget.findByViewId(2).getChild(0).getBounds();
		Emulator.pointer(1, back.getCenterX(), back.getCenterY());
		Emulator.pointer(3, back.getCenterX(), back.getCenterY());
		Emulator.settle();
		assertEquals(0, menu.getCurrentItemId());

		Widget list = Emulator.list();
		int top = list.getViewport().bottom - 10;
		Emulator.pointer(1, x, top);
		// A 10-pixel drag leaves the list still; by 40 pixels it has scrolled only -20.
		Emulator.pointer(2, x, top - 10);
		assertEquals(0, list.getScrollY());
		Emulator.pointer(2, x, top - 20);
		Emulator.pointer(2, x, top - 40);
		assertEquals(-20, list.getScrollY());
		// Dragging far past either end clamps: 400 pixels up stops short of -380, and 400 pixels
		// down returns to 0.
		Emulator.pointer(2, x, top - 400);
		int end = list.getScrollY();
		assertTrue(end < -20 && end > -380);
		Emulator.pointer(2, x, top + 400);
		assertEquals(0, list.getScrollY());
		Emulator.pointer(3, x, top + 400);
		// A drag fires nothing and leaves no focus.
		assertEquals(0, menu.getCurrentItemId());
		assertNull(menu.focusedWidget);
	}


	@Test
	public void optionsToggleApplyAndComeBackOnTheNextStart() {
		SoundPlayer sound = game.sound;
		// Code 18 with argument 1 opens Options, where option 0 is sound and option 3 is volume.
		Emulator.act(18 | (1 << 10));
		Emulator.settle();
		assertSame(Emulator.entry("Sound: Off"), menu.focusedWidget);
		Emulator.key(-5);
		assertEquals(1, menu.getOption(0));
		assertEquals(Boolean.FALSE, Emulator.field(sound, "muted"));
		assertSame(Emulator.entry("Sound: On"), menu.focusedWidget);
		Emulator.key(-2);
		Emulator.key(-5);
		assertEquals(100, menu.getOption(3));
		assertEquals(new Integer(100), Emulator.field(sound, "volumeLevel"));
		Emulator.key(-5);
		assertEquals(0, menu.getOption(3));
		assertEquals(new Integer(0), Emulator.field(sound, "volumeLevel"));
		Emulator.entry("Volume: Off");
		// Down from the volume entry lands on the sound entry again.
		Emulator.key(-2);
		Emulator.key(-5);
		assertEquals(0, menu.getOption(0));
		assertEquals(Boolean.TRUE, Emulator.field(sound, "muted"));
		Emulator.entry("Sound: Off");
		Emulator.act(24);
		Emulator.key('q');
		Emulator.settle();
		// Leaving the item wrote the options to record 0; a new start reads them back.
		assertEquals(1, DataStore.loadInts(0)[0]);
		Menu next = new Menu();
		next.initialize();
		assertEquals(1, next.getOption(0));

		// Stored options of the wrong size are thrown away and rebuilt.
		DataStore.writeInts(0, new int[] { 1, 1, 1 });
		DataStore.flushRecord(0);
		next = new Menu();
		next.initialize();
		assertEquals(0, next.getOption(0));
		assertNull(DataStore.loadInts(0));
		assertTrue(DataStore.canProcess());
	}

	@Test
	public void languageIsSetAndLeavingTheItemReloadsTheTexts() {
		assertFalse(menu.isActionEnabled(6));
		Emulator.act(18 | (2 << 10));
		Emulator.settle();
		assertEquals(0, menu.languageId);
		Emulator.key(-2);
		Emulator.key(-5);
		assertEquals(1, menu.languageId);
		Emulator.key('q');
		Emulator.settle();
		assertEquals("Hauptmenü", Emulator.text(menu.rootWidget.getChild(0)));
		assertSame(Emulator.entry("Optionen"), menu.focusedWidget);
		Emulator.act(12);
		Emulator.act(16);
		assertEquals("Main Menu", Emulator.text(menu.rootWidget.getChild(0)));

		// On a first start the language comes from the locale.
		LanguageResolver resolver = new LanguageResolver();
		String[] languages = Strings.getLanguageList();
		System.setProperty("microedition.locale", "de-DE");
		// With a German locale and no stored choice (-1) the result is -2. A stored 1 comes back
		// as is, 2 with the flag false gives -1, and a French locale, outside {en, de}, gives -1.
		assertEquals(-2, resolver.resolve(game.midlet, languages, -1, true));
		assertEquals(1, resolver.resolve(game.midlet, languages, 1, true));
		assertEquals(-1, resolver.resolve(game.midlet, languages, 2, false));
		System.setProperty("microedition.locale", "fr-FR");
		assertEquals(-1, resolver.resolve(game.midlet, languages, -1, true));
	}

	@Test
	public void recordsAreSavedLoadedAndProcessed() {
		DataStore.writeInts(5, new int[] { 7 });
		// Code 20 with argument 5 writes record 5 out; code 21 with argument 5 replaces the cached
		// 8, so after the flush the record still holds 7.
		Emulator.act(20 | (5 << 10));
		assertEquals(7, DataStore.loadInts(5)[0]);
		DataStore.writeInts(5, new int[] { 8 });
		Emulator.act(21 | (5 << 10));
		DataStore.flushRecord(5);
		assertEquals(7, DataStore.loadInts(5)[0]);

		// Action 5 turns on once a record is marked dirty. The first code 9 turns it off while the
		// store still has work, and the second leaves no work.
		DataStore.markDirty(1);
		if (!menu.isActionEnabled(5)) {
			Emulator.act(9);
			DataStore.markDirty(1);
		}
		assertTrue(menu.isActionEnabled(5));
		Emulator.act(9);
		assertFalse(menu.isActionEnabled(5));
		assertTrue(DataStore.canProcess());
		Emulator.act(9);
		assertFalse(DataStore.canProcess());
		assertFalse(menu.isActionEnabled(5));
	}

	@Test
	public void timersShowHintsAndTransitionsDisableTheButtons() {
		Emulator.act(1);
		assertFalse(menu.isActionEnabled(1));
		// Code 1 starts timer 0 more than 2.5 s ahead; moving its deadline to now lets two ticks
		// fire it.
		assertTrue(menu.timerDeadlines[0] - System.currentTimeMillis() > 2500);
		assertNull(menu.rootWidget.findByViewIdAndFlags(9, 1));
		menu.timerDeadlines[0] = System.currentTimeMillis();
		Emulator.ticks(2);
		assertTrue(menu.isActionEnabled(1));
		assertNotNull(menu.rootWidget.findByViewIdAndFlags(9, 1));
		Emulator.act(1 | (1 << 10));
		assertTrue(menu.timerDeadlines[1] - System.currentTimeMillis() > 5500);

		Emulator.pause();
		// While the slide runs, action 8 is on, 9 is off, and after one tick the Back button is
		// disabled.
		menu.performAction(18 | (1 << 10));
		assertTrue(menu.isActionEnabled(8));
		assertFalse(menu.isActionEnabled(9));
		game.paused = false;
		Emulator.ticks(1);
		assertFalse(menu.rootWidget.findByViewId(2).getChild(0).isEnabled());
		Emulator.settle();
		assertFalse(menu.isActionEnabled(8));
		assertTrue(menu.rootWidget.findByViewId(2).getChild(0).isEnabled());
	}

	@Test
	public void itemsReturnWhereTheyCameFromAndRunTheirExitActionOnce() {
		Emulator.act(18 | (1 << 10));
		Emulator.act(18 | (2 << 10));
		Emulator.settle();
		// Item 2 remembers 1 as the item it was opened from, so code 19 returns there.
		assertEquals(1, menu.selectionMemory[2]);
		DataStore.deleteRecord(0);
		Emulator.act(19);
		assertEquals(1, menu.getCurrentItemId());
		Emulator.settle();
		// Options' exit action writes record 0 once the slide away from it ends.
		Emulator.act(19);
		assertEquals(0, menu.getCurrentItemId());
		assertNull(DataStore.loadInts(0));
		Emulator.settle();
		assertNotNull(DataStore.loadInts(0));
		DataStore.deleteRecord(0);
		// Five more ticks write nothing, so the exit action ran only once.
		Emulator.ticks(5);
		assertNull(DataStore.loadInts(0));

		// Code 17 loads an item without a transition.
		Emulator.act(17 | (3 << 10));
		assertEquals(3, menu.getCurrentItemId());
		assertTrue(menu.isActionEnabled(9));
	}

	@Test
	public void appInfoHoldsTheMidletNameAndVersion() {
		assertArrayEquals(new String[] { "TINLET", "1.0.0" }, menu.appInfo);
	}

}
