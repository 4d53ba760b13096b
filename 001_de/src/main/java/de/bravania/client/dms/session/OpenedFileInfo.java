/*
 * Mutable record of one file an application holds open, identified by file name, user, host,
 * application and open mode. The counters start at one handle and no locks, so a fresh record
 * stands for a single open handle.
 */
package de.bravania.client.dms.session;

/**
 * Eine geöffnete Datei einer Anwendung (zusammengefasst über gleiche Datei und gleichen Öffnungsmodus).
 */
public class OpenedFileInfo {

	private String fileName;
	private String userName;
	private String hostName;
	private String applicationName;
	private int openMode;
	private int lockCount = 0;
	/**
	 * Starts at 1 rather than 0 because a record exists only for at least one open handle. Merging
	 * another handle with the same file and mode means raising this through setHandleCount.
	 */
	private int handleCount = 1;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	public int getLockCount() {
		return lockCount;
	}

	public void setLockCount(int lockCount) {
		this.lockCount = lockCount;
	}

	public int getHandleCount() {
		return handleCount;
	}

	public void setHandleCount(int handleCount) {
		this.handleCount = handleCount;
	}
}
