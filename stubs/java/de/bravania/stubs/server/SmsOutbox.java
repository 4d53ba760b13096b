/*
 * Stand-in for the BRAVANIA server's SMS gateway (service "SMSService", design.md 4.3): instead of sending, each
 * SMS is written to <outbox>/sms-<id>.txt with receiver, delivery time and text. The counts answered are computed
 * from the files in the outbox; the monthly allowance is a setting (default 1000).
 */
package de.bravania.stubs.server;

import de.bravania.shared.communication.service.sms.SMSServiceMessages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsOutbox {

	private static final Pattern FILE = Pattern.compile("sms-(\\d+)\\.txt");
	private static final String GSM_BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
	private static final String GSM_EXTENSION = "^{}\\[~]|€\f";

	private final File dir;
	private final int monthlyAllowance;

	public SmsOutbox(File dir, int monthlyAllowance) {
		this.dir = dir;
		this.monthlyAllowance = monthlyAllowance;
	}

	/** Number of SMS needed for a text (160 characters, 153 per part when split; extension characters count twice) */
	static int parts(String text) {
		int length = 0;
		boolean unicode = false;
		for (char c : text.toCharArray()) {
			if (GSM_BASIC.indexOf(c) >= 0) length++;
			else if (GSM_EXTENSION.indexOf(c) >= 0) length += 2;
			else unicode = true;
		}
		if (unicode) {
			length = text.length();
			return length <= 70 ? 1 : (length + 66) / 67;
		}
		return length <= 160 ? 1 : (length + 152) / 153;
	}

	public synchronized SMSServiceMessages.SendSMSResponse send(SMSServiceMessages.SendSMSRequest r) throws IOException {
		check(r.getReceiverNumber(), r.getMessage());
		long id = write(r.getReceiverNumber(), r.getMessage(), r.getDeliveryTime(), r.getTest(),
				r.getLocalUser() + "@" + r.getLocalHost() + " (" + r.getLocalIP() + "), Kunde " + r.getKdnr()
						+ (r.getIsCustomer() ? "" : " (kein Kunde)") + ", Programm " + r.getSenderProgramm());
		int[] counts = counts();
		return SMSServiceMessages.SendSMSResponse.newBuilder().setSmsID(id).setSmsCount(parts(r.getMessage()))
				.setSmsLeft(Math.max(0, monthlyAllowance - counts[0])).setSmsThisMonth(counts[0]).setSmsThisYear(counts[1]).build();
	}

	public synchronized SMSServiceMessages.SendMassSMSResponse sendMass(SMSServiceMessages.SendMassSMSRequest r) throws IOException {
		List<String[]> messages = new ArrayList<>();
		for (SMSServiceMessages.MassSMSReceiver receiver : r.getReceiverList()) {
			String text = r.getMessage().replace("%FELD1%", receiver.getPlaceholder1()).replace("%FELD2%", receiver.getPlaceholder2())
					.replace("%FELD3%", receiver.getPlaceholder3()).replace("%FELD4%", receiver.getPlaceholder4())
					.replace("%FELD5%", receiver.getPlaceholder5());
			check(receiver.getReceiverNumber(), text);
			messages.add(new String[] { receiver.getReceiverNumber(), text });
		}
		int count = 0;
		for (String[] m : messages) {
			write(m[0], m[1], r.getDeliveryTime(), r.getTest(),
					r.getLocalUser() + "@" + r.getLocalHost() + " (" + r.getLocalIP() + "), Massen-SMS");
			count += parts(m[1]);
		}
		int[] counts = counts();
		return SMSServiceMessages.SendMassSMSResponse.newBuilder().setSmsCount(count)
				.setSmsLeft(Math.max(0, monthlyAllowance - counts[0])).setSmsThisMonth(counts[0]).setSmsThisYear(counts[1]).build();
	}

	private static void check(String number, String text) {
		if (number == null || !number.replaceAll("[ /()-]", "").matches("\\+?\\d{6,}")) {
			throw new IllegalArgumentException("Ungültige Empfängernummer: " + number);
		}
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Die Nachricht ist leer");
		}
	}

	private long write(String number, String text, long deliveryTime, boolean test, String sender) throws IOException {
		dir.mkdirs();
		long id = 1;
		for (String name : names()) {
			Matcher m = FILE.matcher(name);
			m.matches();
			id = Math.max(id, Long.parseLong(m.group(1)) + 1);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String content = "Empfänger: " + number + "\n"
				+ "Sendezeitpunkt: " + (deliveryTime == 0 ? "sofort" : df.format(new Date(deliveryTime))) + "\n"
				+ "Erstellt: " + df.format(new Date()) + "\n"
				+ "SMS: " + parts(text) + (test ? " (Test)" : "") + "\n"
				+ "Absender: " + sender + "\n\n" + text + "\n";
		Files.write(new File(dir, "sms-" + id + ".txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
		return id;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		String[] list = dir.list();
		if (list != null) {
			for (String n : list) if (FILE.matcher(n).matches()) names.add(n);
		}
		return names;
	}

	/** SMS parts of this month and this year (by file date), test SMS not counted */
	private int[] counts() throws IOException {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		int[] counts = new int[2];
		for (String name : names()) {
			File f = new File(dir, name);
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			String smsLine = lines.size() > 3 ? lines.get(3) : "";
			if (!smsLine.startsWith("SMS: ") || smsLine.endsWith("(Test)")) continue;
			int n = Integer.parseInt(smsLine.substring(5).trim());
			c.setTimeInMillis(f.lastModified());
			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				counts[1] += n;
				if (c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) counts[0] += n;
			}
		}
		return counts;
	}
}
