/*
 * Maps text shortcuts to emoticon images and rewrites message text so each shortcut becomes an
 * HTML img tag. The static block registers every emoticon with its codes in the emoticons map and
 * compiles one alternation pattern from all codes. replaceEmoticonsToHTML uses that pattern to
 * find codes and then looks each Emoticon up again by the matched code.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Emoticons der Nachrichten: Kürzel (z.B. ":-)") und ihr Bild unter /icons/emoticons/
 */
public class Emoticon {

	/**
	 * The map is keyed by code, so an emoticon with two codes appears twice as a value. Insertion
	 * order is kept.
	 */
	private static final Map<String, Emoticon> emoticons = new LinkedHashMap<String, Emoticon>();

	private static final Pattern codePattern;

	static {
		add("smile", ":-)", ":)");
		add("wink", ";-)", ";)");
		add("grin", ":-D", ":D");
		add("sad", ":-(", ":(");
		add("tongue", ":-P", ":P");
		add("surprised", ":-O", ":O");
		add("cry", ":'(");
		add("angry", ":-@");
		add("cool", "(H)");
		add("thumbs-up", "(Y)", "(y)");
		add("thumbs-down", "(N)", "(n)");
		add("heart", "(L)");

		// längere Kürzel zuerst, damit ":-)" nicht als ":" + "-)" zerfällt
		List<String> codes = new ArrayList<String>(emoticons.keySet());
		codes.sort((a, b) -> b.length() - a.length());
		StringBuilder sb = new StringBuilder();
		for (String code : codes) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(Pattern.quote(code));
		}
		// ";" einer HTML-Maskierung (&quot; &lt; &gt; &amp;) ist kein Teil eines Kürzels
		codePattern = Pattern.compile("(?<!&lt|&gt|&quot|&amp)(?:" + sb + ")");
	}

	private static void add(String name, String... codes) {
		// Each call creates one Emoticon that all of its codes share.
		Emoticon emoticon = new Emoticon("/icons/emoticons/" + name + ".png", codes);
		for (String code : codes) {
			emoticons.put(code, emoticon);
		}
	}

	/**
	 * Alle Emoticons (jedes einmal)
	 */
	public static Collection<Emoticon> getEmoticons() {
		// The set drops the repeated values by identity, giving each emoticon once, in
		// registration order.
		return Collections.unmodifiableCollection(new LinkedHashSet<Emoticon>(emoticons.values()));
	}

	/**
	 * Ersetzt die Kürzel im (bereits HTML-maskierten) Text durch ihre Bilder
	 */
	public static String replaceEmoticonsToHTML(String message) {
		Matcher m = codePattern.matcher(message);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Emoticon emoticon = emoticons.get(m.group());
			// If the image resource is missing, the matched code stays in the text unchanged.
			URL url = Emoticon.class.getResource(emoticon.path);
			String replacement = url != null ? "<img src=\"" + url + "\" alt=\"" + m.group() + "\">" : m.group();
			// quoteReplacement keeps a "$" or "\" in the URL from being read as a group reference
			// by appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private final String path;
	private final String[] codes;

	private Emoticon(String path, String[] codes) {
		this.path = path;
		this.codes = codes;
	}

	public String[] getCodes() {
		return codes;
	}

	public Icon getIcon() {
		return IconUtils.loadIcon(path);
	}

}
