package f;

/** Stand-in for the Dropbox SDK's DbxRequestConfig: e(clientId).b(requestor).a() builds it. */
public class m_2 {
	public final h.b_2 requestor;

	private m_2(h.b_2 requestor) {
		this.requestor = requestor;
	}

	public static Builder e(String clientId) {
		return new Builder();
	}

	public static class Builder {
		private h.b_2 requestor;

		public Builder b(h.b_2 requestor) {
			this.requestor = requestor;
			return this;
		}

		public m_2 a() {
			return new m_2(requestor);
		}
	}
}
