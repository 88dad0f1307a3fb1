/*
 * Tests the parts under the menu on their own: resource tables and widget trees, focus searches
 * with nothing to focus, text wrapping, string aliases and language switching, and record writes
 * held in the cache.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartsTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void tablesSkipCommentsAndTreesChainTheirChildren() {
		// The item table: comment lines skipped, seven ints a row.
		assertEquals(4, Resources.getHeight(300));
		assertEquals(7, Resources.getWidth(300));
		assertEquals(7180, DataStore.getCell(300, 2, 3));
		assertEquals(-1, DataStore.findRow(300, 0, 99));
		// Root 0's first child is its title, whose siblings are the list and the bar.
		assertEquals(3, Resources.countChildren(304, 0));
		assertEquals(0, Resources.countChildren(304, 1));
		Widget root = new Widget();
		// Loading root 0 from tables 303 and 304 builds the title, list and bar, and the bar holds
		// view 2.
		root.load(303, 304, 0);
		assertEquals(3, root.getChildCount());
		assertEquals(2, root.getChild(2).getViewId());
		assertEquals(1, Resources.getKind(221));
		assertEquals(2, Resources.getKind(308));
		// An unknown id has kind 0, no pixels, and is not loaded.
		assertEquals(0, Resources.getKind(999));
		assertNull(Resources.getPixels(999));
		assertFalse(DataStore.isLoaded(999));
	}

	/**
	 * The timeout turns an endless focus search into a failure; the searches give back the entry
	 * itself.
	 */
	@Test(timeout = 5000)
	public void focusSearchesEndWhenNoSiblingCanTakeTheFocus() {
		// A list whose only entry is neither selectable nor enabled.
		Widget root = new Widget(), list = new Widget(), entry = new Widget();
		root.addChild(list);
		list.addChild(entry);
		assertSame(entry, list.findNext(entry, 40, true));
		assertSame(entry, list.findPrevious(entry, 40, true));
	}

	@Test
	public void textsWrapAtSpacesAndAliasesAndLanguagesFallBack() {
		Strings.loadLanguage(0);
		int width = TextMetrics.getTextWidth(12, 0);
		short[] lines = TextMetrics.wrap(12, 0, width);
		assertEquals(1, lines.length);
		// One pixel less than the text's own width forces a break, and each wrapped line is
		// narrower than that width.
		lines = TextMetrics.wrap(12, 0, width - 1);
		assertTrue(lines.length > 1);
		assertTrue(TextMetrics.getWrappedWidth(12, lines, 0) < width);
		assertEquals(lines.length * TextMetrics.getLineHeight(0), TextMetrics.getWrappedHeight(lines, 0));
		// A word wider than the width stands on a line of its own.
		assertEquals(5, TextMetrics.wrap(12, 0, 1).length);

		// After the alias, text 13 returns the string of text 14.
		Strings.setAlias(13, 14);
		assertEquals("Sound: On", Strings.get(13));
		Strings.storeLanguage(0, 5, 1);
		assertEquals("Hauptmenü", Strings.get(0));
		Strings.storeLanguage(0, 0, 1);
		assertEquals("Main Menu", Strings.get(0));
		assertArrayEquals(new String[] { "en", "de" }, Strings.getLanguageList());
	}

	@Test
	public void recordsWaitInTheCacheUntilFlushed() {
		DataStore.writeInts(3, new int[] { 1, 2 });
		assertNull(DataStore.loadInts(3));
		assertTrue(DataStore.canProcess());
		// Each process call does some queued work and returns false once none is left, after which
		// the ints can be read.
		while (DataStore.process()) {}
		assertArrayEquals(new int[] { 1, 2 }, DataStore.loadInts(3));
		DataStore.deleteRecord(3);
		assertNull(DataStore.loadInts(3));
		DataStore.save(3);
		assertNull(DataStore.loadInts(3));
		assertEquals(0, DataStore.getPlatform());
	}

}
