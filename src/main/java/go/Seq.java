package go;

/**
 * The small runtime that the go.* bindings build on. Each binding class is a Proxy; its state
 * lives in the Java fields of that class, and a Ref only marks who created it.
 */
public abstract class Seq {
	private Seq() {}

	/**
	 * Empty on purpose: calling it makes sure this class is loaded.
	 */
	public static void touch() {}

	public static final class Ref {
	}

	public static abstract class Proxy {
		protected final Ref ref;

		protected Proxy(Ref ref) {
			this.ref = ref;
		}
	}
}
