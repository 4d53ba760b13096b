/*
 * Mutable start and end offsets whose length is end minus start, so 3 and 7 give 4; both start at
 * 0.
 */
package de.renvofen.commons.ui;

/**
 * Ein Textbereich [start, end)
 */
public class Selection {

	private int start;
	private int end;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getLength() {
		return end - start;
	}
}
