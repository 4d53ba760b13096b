package de.bravania.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageEngineTest {

	@Test
	public void chatTextIsEscapedAndGetsLinksAndEmoticons() {
		String html = MessageEngine.replaceSpecialCodesToHTML("<b>Hallo</b> :-)\nsiehe https://www.example.com/a?b=1 und www.example.org heute");
		assertTrue(html, html.startsWith("&lt;b&gt;Hallo&lt;/b&gt; <img src=\""));
		assertTrue(html, html.contains("<br>siehe  <a href=\"https://www.example.com/a?b=1\">https://www.example.com/a?b=1</a>"));
		assertTrue(html, html.contains(" <a href=\"http://www.example.org\">www.example.org</a>heute"));
		assertEquals("kein Code", MessageEngine.replaceSpecialCodesToHTML("kein Code"));
	}
}
