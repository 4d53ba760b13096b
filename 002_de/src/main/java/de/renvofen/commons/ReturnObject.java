package de.renvofen.commons;

/**
 * Behälter für ein Objekt, das z.B. in einem anonymen Listener gesetzt und danach vom Aufrufer gelesen wird
 */
public class ReturnObject<T> {

	private T object;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
