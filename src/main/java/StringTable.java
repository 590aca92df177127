/*
 * Reads text entries from a resource organized as pages, each with a label and a prefix. The
 * constructor reads only the header; entries become available only after loadPage, called directly
 * or through selectPage, fills the entries array. readEntry chains these steps for a single
 * lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StringTable {
	private final String resourcePath;
	private final char[][] entries;
	private final int pageCount;
	private final char[][] labels;
	private final char[][] prefixes;
	private int currentPage = 0;
	public static final char[] EMPTY_CHARS = new char[0];
	public static final char[] SEPARATOR = new char[] { '|' };

	public StringTable(String path) throws IOException {
		resourcePath = path;
		final DataInputStream in = new DataInputStream(
				getClass().getResourceAsStream(resourcePath));
		// The constructor skips these two bytes, while loadPage reads them as a 16-bit skip
		// length.
		in.skipBytes(2);
		entries = new char[in.readUnsignedByte()][];
		pageCount = in.readUnsignedByte();
		labels = new char[pageCount][];
		prefixes = new char[pageCount][];

		for (int i = 0; i < pageCount; i++) {
			labels[i] = in.readUTF().toCharArray();
			prefixes[i] = in.readUTF().toCharArray();
		}

		in.close();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public char[] getLabel(int page) {
		// Negative pages wrap around, so with 3 pages, -1 becomes 2.
		while (page < 0)
			page += pageCount;

		return labels[page % pageCount];
	}

	private int findPrefixPage(char[] query, int prefixLength) {
		int result = -1;

		for (int i = 0; i < pageCount; i++) {
			if ((prefixes[i].length >= prefixLength) && (query.length >= prefixLength)) {
				boolean ok = true;

				// '_' and '-' in the query match any character
				for (int j = 0; j < prefixLength; j++) {
					if ((prefixes[i][j] != query[j]) &&
							(query[j] != '_') && (query[j] != '-')) {
						ok = false;
						break;
					}
				}

				if (ok) {
					// There is no break, so when several pages match, the last match wins.
					result = i;
				}
			}
		}
		return result;
	}

	public void selectPageByPrefix(char[] prefix) {
		int page = findPrefixPage(prefix, 5);

		if (page < 0) {
			// For example, the query "de_AT" against prefix "de_DE" fails at five characters on
			// 'A' against 'D', then matches on the first two.
			page = findPrefixPage(prefix, 2);

			if (page < 0)
				page = 0;
		}

		loadPage(page);
	}

	public void selectPage(String prefix) {
		if (null != prefix) {
			selectPageByPrefix(prefix.toCharArray());
		} else {
			loadPage(0);
		}
	}

	public void loadPage(int page) {
		while (page < 0)
			page += pageCount;

		page = page % pageCount;
		try {
			final DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream(resourcePath));
			// The leading 16-bit value is skipped past to reach a block of entries loaded for
			// every page; each entry is an id byte followed by a UTF string.
			in.skipBytes(in.readUnsignedShort());
			int count = in.readUnsignedByte();

			while (count > 0) {
				entries[in.readUnsignedByte()] = in.readUTF().toCharArray();
				count--;
			}

			// The code skips page * 2 bytes, reads a 16-bit value, then skips that many plus 2 to
			// reach this page's own entries, which overwrite shared ones that have the same id.
			in.skipBytes(page * 2);
			in.skipBytes(in.readUnsignedShort() + 2);
			count = in.readUnsignedByte();

			while (count > 0) {
				entries[in.readUnsignedByte()] = in.readUTF().toCharArray();
				count--;
			}

			in.close();
		} catch (IOException ioe) {
		}

		// Ids not set by this load keep earlier values, or stay null if never loaded. An
		// IOException ends loading early, but the page is still recorded.
		currentPage = page;
	}

	public char[] getEntryChars(int id) {
		return entries[id];
	}

	public String getEntry(int id) {
		return new String(getEntryChars(id));
	}

	/**
	 * The header is read again on each call.
	 */
	public static String readEntry(String path, String prefix, int id) throws IOException {
		StringTable st = new StringTable(path);
		st.selectPage(prefix);
		return st.getEntry(id);
	}
}
