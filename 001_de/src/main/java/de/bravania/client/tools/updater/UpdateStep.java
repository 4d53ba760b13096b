/*
 * Lists the eleven update steps in display order, each with a German description for the updater
 * UI. The numeric prefix in each name matches that order, so ordinal() is the step number minus
 * one.
 */
package de.bravania.client.tools.updater;

/**
 * Die Schritte des Update-Vorgangs, wie sie im Updater angezeigt werden.
 */
public enum UpdateStep {
	Step01_ConnectAndStart("Verbindung herstellen und Updates prüfen"),
	Step02_DownloadCore("Core-Update herunterladen"),
	Step03_DownloadAPI("API-Update herunterladen"),
	Step04_DownloadPlugins("Plugin-Updates herunterladen"),
	Step05_DownloadJava("Java-Update herunterladen"),
	Step06_DownloadAcu("ACU-Update herunterladen"),
	Step07_DownloadClient("Client-Update herunterladen"),
	Step08_RestartServerService("Serverdienst neu starten"),
	Step09_LockDMS("DMS sperren"),
	Step10_DownloadDMSUpdate("DMS-Update herunterladen"),
	Step11_InstallDMSUpdate("DMS-Update installieren");

	private final String description;

	private UpdateStep(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
