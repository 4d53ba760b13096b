package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.Closeable;
import java.io.IOException;

/**
 * Ergebnis eines Transfers, auf das gewartet werden kann.
 */
public abstract class TransferResult {

	private boolean ended;
	private byte errorCode;

	protected synchronized void finish(byte errorCode) {
		this.errorCode = errorCode;
		this.ended = true;
		notifyAll();
	}

	/** @return <code>false</code>, wenn das Schließen fehlschlug */
	protected static boolean close(Closeable c) {
		try {
			c.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Wartet auf das Ende; <code>true</code> wenn der Transfer vollständig ist. */
	public synchronized boolean awaitEnd(long timeoutMillis) throws InterruptedException {
		long until = System.currentTimeMillis() + timeoutMillis;
		while (!ended) {
			long rest = until - System.currentTimeMillis();
			if (rest <= 0) break;
			wait(rest);
		}
		return ended && errorCode == 0;
	}

	public synchronized boolean isEnded() {
		return ended;
	}

	/** 0 oder der Abbruch-Code. */
	public synchronized byte getErrorCode() {
		return errorCode;
	}
}
