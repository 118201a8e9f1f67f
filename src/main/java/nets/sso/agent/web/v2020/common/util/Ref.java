package nets.sso.agent.web.v2020.common.util;

/**
 * Holds a value that a called method may set for its caller.
 */
public class Ref<T> {
	private T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}

	public void set(T value) {
		this.value = value;
	}

	/**
	 * The text of the value, so a Ref of a path can be passed where the path is wanted.
	 */
	public String toString() {
		return String.valueOf(this.value);
	}
}
