package de.bravania.client.dms.session;

import java.io.IOException;
import java.util.Date;

/**
 * Wird informiert, wenn der Prozess einer {@link ApplicationSession} endet.
 */
public interface ApplicationSessionListener {

	/**
	 * @param applicationSession die beendete Sitzung
	 * @param start Startzeitpunkt
	 * @param stopReason Grund des Abbruchs durch den Client (0 = vom Programm selbst beendet)
	 * @param exitCode Exit-Code des Prozesses
	 * @param process der Prozess
	 * @param e Fehler beim Start oder {@code null}
	 */
	void applicationStopped(ApplicationSession applicationSession, Date start, int stopReason, int exitCode, Process process,
			IOException e);
}
