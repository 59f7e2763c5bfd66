package w;

/** Stand-in for the Dropbox SDK's FolderMetadata: a folder entry of a listing. */
public class q_2 extends d0_2 {
	q_2(String name) {
		super(name);
	}
}
