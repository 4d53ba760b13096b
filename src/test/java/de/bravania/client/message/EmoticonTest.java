/*
 * Checks Emoticon.replaceEmoticonsToHTML: each code becomes an img tag whose alt repeats the code.
 * The ;) formed by an escaped quote entity followed by a parenthesis stays text, and text without
 * codes comes back unchanged.
 */
package de.bravania.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmoticonTest {

	@Test
	public void codesBecomeImagesButNotTheSemicolonOfAnEscapedQuote() {
		String html = Emoticon.replaceEmoticonsToHTML("Hallo :-) &quot;x&quot;) ;)");
		assertTrue(html, html.startsWith("Hallo <img src=\""));
		assertTrue(html, html.contains("/icons/emoticons/smile.png\" alt=\":-)\">"));
		assertTrue(html, html.contains("&quot;x&quot;) <img src="));
		assertTrue(html, html.endsWith("/icons/emoticons/wink.png\" alt=\";)\">"));
		assertEquals("keine Kürzel", Emoticon.replaceEmoticonsToHTML("keine Kürzel"));
	}
}
