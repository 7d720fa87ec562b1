package go;

/**
 * The small runtime that the go.* bindings build on. Each binding class is a Proxy; its state
 * lives in the Java fields of that class. A Ref carries nothing: it is there because the bindings'
 * constructors take one.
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
		protected Proxy(Ref ref) {
		}
	}
}
