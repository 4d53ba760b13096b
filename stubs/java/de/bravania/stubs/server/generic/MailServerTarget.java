/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's mail
 * delivery, the generic target "mailserver" method "sendMail" (params: MailMessage.toJSON). Instead of sending, each
 * mail is written with all its text parts and attachments as a MIME file <data>/outbox/mail/mail-<time>-<n>.eml
 * (openable with any mail program); the answer names that file ({"outboxFile": name}).
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MailServerTarget implements GenericTarget {

	private static final Logger logger = Logger.getLogger("de.bravania.stubs.server");

	private static final AtomicInteger counter = new AtomicInteger();

	@Override
	public String getTarget() {
		return "mailserver";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		if (!"sendMail".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		MailMessage mail;
		try {
			mail = MailMessage.fromJSON(params);
		} catch (AddressException | RuntimeException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die Mail ist fehlerhaft: " + e.getLocalizedMessage());
		}
		File dir = new File(context.getDataDir(), "outbox/mail");
		String name = "mail-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + counter.incrementAndGet() + ".eml";
		File file = new File(dir, name);
		try {
			dir.mkdirs();
			Files.write(file.toPath(), toMime(mail));
		} catch (IOException e) {
			throw new GenericException(ErrorCode.UNSPECIFIED, "Die Mail konnte nicht abgelegt werden: " + e.getLocalizedMessage(), e);
		}
		logger.info("mail from " + mail.getFrom() + " to " + String.join(", ", mail.getTo()) + " (" + mail.getSubject() + ", "
				+ mail.getAttachmentParts().length + " attachments) -> " + file);
		return new JSONObject().put("outboxFile", name);
	}

	/** The mail as MIME message (RFC 2045/2047): multipart/mixed of the text parts (alternatives) and the attachments */
	static byte[] toMime(MailMessage mail) throws IOException {
		StringBuilder out = new StringBuilder();
		header(out, "From", mail.getFrom());
		header(out, "To", String.join(", ", mail.getTo()));
		if (mail.getCc().length > 0) {
			header(out, "Cc", String.join(", ", mail.getCc()));
		}
		if (mail.getBcc().length > 0) {
			header(out, "Bcc", String.join(", ", mail.getBcc()));
		}
		header(out, "Subject", encodeWord(mail.getSubject()));
		header(out, "Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
		header(out, "MIME-Version", "1.0");

		String mixed = "mixed-" + UUID.randomUUID();
		header(out, "Content-Type", "multipart/mixed; boundary=\"" + mixed + "\"");
		out.append("\r\n");

		MailBodyPart[] texts = mail.getMessageParts();
		if (texts.length > 0) {
			out.append("--").append(mixed).append("\r\n");
			if (texts.length == 1) {
				part(out, texts[0]);
			} else {
				String alternative = "alternative-" + UUID.randomUUID();
				header(out, "Content-Type", "multipart/alternative; boundary=\"" + alternative + "\"");
				out.append("\r\n");
				for (MailBodyPart text : texts) {
					out.append("--").append(alternative).append("\r\n");
					part(out, text);
				}
				out.append("--").append(alternative).append("--\r\n");
			}
		}
		for (MailBodyPart attachment : mail.getAttachmentParts()) {
			out.append("--").append(mixed).append("\r\n");
			part(out, attachment);
		}
		out.append("--").append(mixed).append("--\r\n");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void part(StringBuilder out, MailBodyPart part) throws IOException {
		header(out, "Content-Type", encodeNames(part.getContentType()));
		for (Map.Entry<String, String> h : part.getHeaders().entrySet()) {
			header(out, h.getKey(), encodeNames(h.getValue()));
		}
		header(out, "Content-Transfer-Encoding", "base64");
		out.append("\r\n");
		out.append(Base64.getMimeEncoder().encodeToString(part.getData())).append("\r\n");
	}

	private static void header(StringBuilder out, String name, String value) {
		out.append(name).append(": ").append(value.replaceAll("[\r\n]+", " ")).append("\r\n");
	}

	/** Quoted names (filename="...", name="...") with non-ASCII characters as encoded words */
	private static String encodeNames(String value) {
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("\"" + encodeWord(m.group(1)) + "\""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String encodeWord(String text) {
		for (char c : text.toCharArray()) {
			if (c > 126 || c < 32) {
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
			}
		}
		return text;
	}
}
