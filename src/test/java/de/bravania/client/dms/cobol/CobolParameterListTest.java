/*
 * Checks how CobolParameterList turns named values into the positional array for a COBOL call.
 * getParameter orders values by the names given to the constructor and cuts or pads each
 * CobolString to its length. It returns the list's own array, so a call can write results back
 * into it, and it rejects undeclared names.
 */
package de.bravania.client.dms.cobol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CobolParameterListTest {

	@Test
	public void cobolStringsArePassedInTheirFixedLengthAndInDeclaredOrder() {
		CobolParameterList params = new CobolParameterList(new String[] { "firma", "briefname", "anzahl" });
		params.setParameter("briefname", new CobolString(8, "Serienbrief Winter"));
		params.setParameter("firma", new CobolString(3, "1"));
		params.setParameter("anzahl", Integer.valueOf(7));

		// Order follows the constructor, not the setters: "1" at length 3 gains two spaces, the
		// 18-character text is cut to its first 8, and the Integer passes unchanged.
		assertArrayEquals(new Object[] { "1  ", "Serienbr", Integer.valueOf(7) }, params.getParameter());
	}

	@Test
	public void theCallWritesItsResultsIntoTheListsArray() {
		CobolParameterList params = new CobolParameterList(new String[] { "a" });
		Object[] values = params.getParameter();
		values[0] = "Rueckgabe";
		assertSame(values, params.getParameter());
		assertArrayEquals(new Object[] { "Rueckgabe" }, params.getParameter());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUndeclaredParameterIsRejected() {
		new CobolParameterList(new String[] { "firma" }).setParameter("kunde", "4711");
	}
}
