package w;

/** Stand-in for the Dropbox SDK's Metadata: one entry of a folder listing; a() is its name. */
public class d0_2 {
	private final String name;

	d0_2(String name) {
		this.name = name;
	}

	public String a() {
		return name;
	}
}
