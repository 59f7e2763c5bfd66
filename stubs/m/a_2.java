package m;

import w.f_2;

/** Stand-in for the Dropbox SDK's DbxClientV2: a() gives the file routes on the config's local account folder. */
public class a_2 {
	private final f_2 files;

	public a_2(f.m_2 config, String accessToken) {
		files = new f_2(config.requestor.root(), accessToken);
	}

	public a_2(f.m_2 config, j.a_2 credential) {
		this(config, credential.g());
	}

	public f_2 a() {
		return files;
	}
}
