package de.bravania.share;

/**
 * Ein Wert, den z.B. ein anonymer Listener an seinen Aufrufer zurückgibt
 */
public class ReturnValue<T> {

	private T value;

	public ReturnValue() {
	}

	public ReturnValue(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
