package w;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import f.j_2;

/**
 * Stand-in for the Dropbox SDK's file routes (DbxUserFilesRequests), done on a local folder that plays
 * the Dropbox account ("" is its root, "/a/b" a path in it): e = listFolder and g = listFolderContinue
 * (pages of dropbox.stub.pageSize entries, default 100, sorted by name), c = download(path, rev),
 * h = upload in overwrite mode with a client-modified time, b = createFolder. A file's time in the
 * folder serves as its modified time; the revision is that time in hex.
 */
public class f_2 {
	private static final int PAGE = Integer.getInteger("dropbox.stub.pageSize", 100);
	private final File root;
	private final String token;

	public f_2(File root, String token) {
		this.root = root;
		this.token = token;
	}

	private File resolve(String path) throws j_2 {
		if (token == null || token.isEmpty()) throw new f.s_2("invalid_access_token");
		root.mkdirs();
		return new File(root, path);
	}

	public z_2 e(String path) throws j_2 {
		return page(path, 0);
	}

	public z_2 g(String cursor) throws j_2 {
		int sep = cursor.indexOf(':');
		return page(cursor.substring(sep + 1), Integer.parseInt(cursor.substring(0, sep)));
	}

	private z_2 page(String path, int from) throws j_2 {
		File[] files = resolve(path).listFiles();
		if (files == null) throw new j_2("list_folder: path/not_found " + path);
		Arrays.sort(files);
		int to = Math.min(files.length, from + PAGE);
		List<d0_2> entries = new ArrayList<>();
		for (int i = from; i < to; i++) {
			File file = files[i];
			String name = file.getName();
			entries.add(file.isDirectory() ? new q_2(name)
					: new n_2(name, path + "/" + name, rev(file), new Date(file.lastModified())));
		}
		return new z_2(entries, to < files.length, to + ":" + path);
	}

	private static String rev(File file) {
		return Long.toHexString(file.lastModified());
	}

	public Download c(String path, String rev) throws j_2 {
		File file = resolve(path);
		if (!file.isFile() || (rev != null && !rev.equals(rev(file))))
			throw new k_2("download: path/not_found " + path);
		return new Download(file);
	}

	public void h(String path, Date clientModified, InputStream in) throws j_2, IOException {
		File file = resolve(path);
		File parent = file.getParentFile();
		if (file.isDirectory() || !(parent.isDirectory() || parent.mkdirs()))
			throw new j_2("upload: path/conflict " + path);
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		file.setLastModified(clientModified.getTime());
	}

	public void b(String path) throws j_2 {
		File dir = resolve(path);
		if (dir.exists() || !dir.mkdirs()) throw new j_2("create_folder: path/conflict " + path);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
	}

	/** Stand-in for the SDK's DbxDownloader: C(out) writes the file's content to out. */
	public static class Download {
		private final File file;

		Download(File file) {
			this.file = file;
		}

		public void C(OutputStream out) throws IOException {
			try (InputStream in = new FileInputStream(file)) {
				copy(in, out);
			}
		}
	}
}
