/*
 * Reads int table resources through Resources and keeps up to 16 saved records, each the only
 * record of its own RecordStore named record plus the key. Writes only fill the cache and mark the
 * key dirty; flushRecord, save or process later copy the cache into the store, and load or
 * loadInts read it back. Keys index fixed arrays of 16, so a key outside 0 to 15 throws.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Tables are int table resources. Records are kept one to a RecordStore, named by their key; what
 * is written goes to a cache first and reaches the store when it is flushed.
 */
public final class DataStore {

	private static final int KEYS = 16;
	private static final byte[][] cache = new byte[KEYS][];
	private static final boolean[] dirty = new boolean[KEYS];

	public static int getCell(int table, int row, int col) {
		return Resources.getField(table, row, col);
	}

	public static int getRowCount(int table) {
		return Resources.getHeight(table);
	}

	public static int getTableRef(int data, int n) {
		return getCell(data, n, 0);
	}

	/**
	 * Returns the first row, top down, whose cell in col equals value, or -1 when none does, an
	 * empty table included.
	 */
	public static int findRow(int table, int col, int value) {
		for (int row = 0, rows = getRowCount(table); row < rows; row++) {
			if (getCell(table, row, col) == value) {
				return row;
			}
		}
		return -1;
	}

	public static boolean isLoaded(int table) {
		return Resources.hasPixels(table);
	}

	public static void fill(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/**
	 * The JAD attribute Platform as a number, 0 without it.
	 */
	public static int getPlatform() {
		String platform = GameLoop.current.midlet.getAppProperty("Platform");
		// Integer.parseInt throws NumberFormatException when the trimmed value is not a whole
		// number.
		return platform != null ? Integer.parseInt(platform.trim()) : 0;
	}

	public static int[] loadInts(int key) {
		byte[] bytes = read(key);
		if (bytes == null) {
			return null;
		}
		// Four bytes make one int, and 1 to 3 trailing bytes are dropped: 10 bytes give 2 ints.
		int[] ints = new int[bytes.length / 4];
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
		} catch (Exception e) {
			return null;
		}
		return ints;
	}

	public static void writeInts(int key, int[] ints) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < ints.length; i++) {
				out.writeInt(ints[i]);
			}
		} catch (Exception e) {}
		// Only caches the bytes; nothing reaches the store until a flush.
		writeBytes(key, bytes.toByteArray());
	}

	public static void writeBytes(int key, byte[] bytes) {
		cache[key] = bytes;
		markDirty(key);
	}

	public static void markDirty(int key) {
		dirty[key] = true;
	}

	/**
	 * Writes the cached record to its store now.
	 */
	public static void flushRecord(int key) {
		// Cleared before the write, so a write that fails is not picked up again by process, which
		// BaseScreen.saveOptions calls until no key is dirty.
		dirty[key] = false;
		// A key marked dirty without cached bytes has nothing to write.
		if (cache[key] == null) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name(key), true);
			// The store keeps its single record as id 1: the first write adds it, later writes
			// replace it.
			if (store.getNumRecords() == 0) {
				store.addRecord(cache[key], 0, cache[key].length);
			} else {
				store.setRecord(1, cache[key], 0, cache[key].length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			Log.print("Record " + key + ": " + e);
		}
	}

	public static void deleteRecord(int key) {
		cache[key] = null;
		dirty[key] = false;
		try {
			// Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore(name(key));
		} catch (Exception e) {}
	}

	public static void save(int key) {
		if (dirty[key]) {
			flushRecord(key);
		}
	}

	/**
	 * Reads the stored record back into the cache.
	 */
	public static void load(int key) {
		// Any unsaved change cached for the key is dropped.
		cache[key] = read(key);
		dirty[key] = false;
	}

	public static boolean canProcess() {
		for (int key = 0; key < KEYS; key++) {
			if (dirty[key]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flushes one dirty record; true while more remain.
	 */
	public static boolean process() {
		// Writes only the lowest dirty key per call, so flushes can be spread over several calls.
		for (int key = 0; key < KEYS; key++) {
			if (dirty[key]) {
				flushRecord(key);
				break;
			}
		}
		return canProcess();
	}

	private static byte[] read(int key) {
		try {
			RecordStore store = RecordStore.openRecordStore(name(key), false);
			// An existing store with no record reads as null, as does a missing store, whose open
			// throws.
			byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	private static String name(int key) {
		return "record" + key;
	}

}
