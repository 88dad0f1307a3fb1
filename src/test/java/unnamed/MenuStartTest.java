/*
 * Starts the game once and checks the first screen: item 0's title, a list longer than its
 * viewport, a two-button bar and the focus on Options. It then checks key navigation with
 * wrapping, and that an item can be opened and left with 'q'.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuStartTest {

	private static Game game;

	@BeforeClass
	public static void start() {
		game = Emulator.start();
	}

	@Test
	public void startsWithTheMainMenu() {
		Menu menu = game.menu;
		assertEquals(0, menu.getCurrentItemId());
		Widget root = menu.rootWidget;
		assertEquals("Main Menu", Strings.get(root.getChild(0).getTextId()));
		Widget list = Emulator.list();
		assertTrue(list.getChildCount() > 5);
		// More entries than fit: the list reaches below its viewport.
		assertTrue(list.getBounds().bottom > list.getViewport().bottom);
		Widget bar = root.findByViewId(2);
		assertEquals(2, bar.getChildCount());
		assertEquals("Exit", Emulator.text(bar.getChild(0)));
		assertEquals("Select", Emulator.text(bar.getChild(1)));
		assertSame(Emulator.entry("Options"), menu.focusedWidget);
	}

	@Test
	public void keysMoveTheFocusAndOpenAndLeaveAnItem() {
		Menu menu = game.menu;
		Emulator.key(-2);
		assertSame(Emulator.entry("Language"), menu.focusedWidget);
		// Options is the first entry, so two ups from Language wrap to Exit.
		Emulator.key(-1);
		Emulator.key(-1);
		// Up from the first entry wraps to the last.
		assertSame(Emulator.entry("Exit"), menu.focusedWidget);
		Emulator.key(-2);
		assertSame(Emulator.entry("Options"), menu.focusedWidget);
		Emulator.key(-5);
		assertEquals(1, menu.getCurrentItemId());
		// The title changes only once the slide into item 1 has ended.
		Emulator.settle();
		assertEquals("Options", Strings.get(menu.rootWidget.getChild(0).getTextId()));
		Emulator.key('q');
		Emulator.settle();
		assertEquals(0, menu.getCurrentItemId());
		assertNotNull(menu.focusedWidget);
	}

}
