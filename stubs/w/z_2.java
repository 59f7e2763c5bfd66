package w;

import java.util.List;

/** Stand-in for the Dropbox SDK's ListFolderResult: entries b(), has-more c(), cursor a() for the next page. */
public class z_2 {
	private final List<d0_2> entries;
	private final boolean hasMore;
	private final String cursor;

	z_2(List<d0_2> entries, boolean hasMore, String cursor) {
		this.entries = entries;
		this.hasMore = hasMore;
		this.cursor = cursor;
	}

	public List<d0_2> b() {
		return entries;
	}

	public boolean c() {
		return hasMore;
	}

	public String a() {
		return cursor;
	}
}
