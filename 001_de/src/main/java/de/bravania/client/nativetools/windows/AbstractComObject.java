package de.bravania.client.nativetools.windows;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import de.bravania.share.Utils;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Base for COM wrappers. Every access first checks isInstanceValid and turns any RuntimeException
 * from the bridge into a ComException.
 */
public abstract class AbstractComObject {
	private static Logger logger = Logger.getLogger(AbstractComObject.class);

	/**
	 * Erzeugen einer Log-Ausgabe für ein Com-Event. Eine Freitext-Ausgabe wird nur stattfinden, wenn auch der
	 * Debug-Level passt (in dem Fall Trace)
	 * @param event Name des Events
	 * @param args Liste von übergebenen Parametern (kann leer sein)
	 */
	protected static void logEvent(String event, Variant[] args) {
		// The text is only built at trace level, and StatusTextChange events are never logged.
		if (logger.isTraceEnabled()) {
			if ("StatusTextChange".equals(event))
				return;

			StringBuilder buf = new StringBuilder();
			buf.append("Event: ").append(event).append("(");
			boolean isSubsequentCall = false;
			for (int i = 0; i < args.length; i++) {
				if (isSubsequentCall) {
					buf.append(", ");
				} else {
					isSubsequentCall = true;
				}
				buf.append(args[i]);
			}
			buf.append(")");
			logger.trace(buf.toString());
		}
	}

	public Dispatch getDispatch() {
		return thisDispatch;
	}

	/**
	 * All wait state is guarded by this monitor. The condition is set by invokeAndWait, and an
	 * abort exception set here is rethrown to the waiter.
	 */
	private Object operationWaitObject = new Object();
	private String operationWaitCondition = null;
	private ComException operationWaitAboarded = null;

	/**
	 * Wakes every waiter whatever the condition. A null exception wakes them without aborting.
	 */
	protected void notifyWaiter(ComException comException) {
		synchronized (operationWaitObject) {
			if (comException != null) {
				operationWaitAboarded = comException;
			}
			operationWaitObject.notifyAll();
		}
	}
	
	/**
	 * Wakes waiters only if waitCondition equals the registered condition. Nothing is woken while
	 * no condition is registered.
	 */
	protected void notifyWaiter(String waitCondition) {
		synchronized (operationWaitObject) {
			if (operationWaitCondition != null && operationWaitCondition.equals(waitCondition)) {
				operationWaitObject.notifyAll();
			}
		}
	}

	/**
	 * Prüft, ob diese Instanz noch gültig ist.
	 * @return true, solange die Instanz gültig ist
	 */
	public abstract boolean isInstanceValid();

	protected Dispatch thisDispatch;
	private TimeoutTimerTask timeoutTask = null;

	/**
	 * @param thisDispatch Diese Instanz der per Jacob generierten Klasse bildet das im COM definierte Objekt ab
	 */
	public AbstractComObject(Dispatch thisDispatch) {
		this.thisDispatch = thisDispatch;
	}

	/* ********************************************************************************************
	 * Direkte Bedienung von allgemeinen Funktionen/Properties
	 */

	protected void setProperty(ActiveXComponent component, String propertyName, Variant propertyValue) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			component.setProperty(propertyName, propertyValue);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	/**
	 * Writes the value, then polls every 250 ms for up to 10 s until reading it back returns the
	 * same string. value must not be null. This method skips the isInstanceValid check and throws
	 * RuntimeException instead of ComException.
	 */
	protected void setPropertyInDispatch(Dispatch dispatch, String propertyName, String value) throws RuntimeException, InterruptedException {
		logger.trace("setPropertyInDispatch: Setze Property " + propertyName + " auf den Wert " + value.toString());

		long start = System.currentTimeMillis();
		Dispatch.put(dispatch, propertyName, value);
		boolean success = false;
		do {
			Thread.sleep(250l);
			// The first read-back happens 250 ms after the put, so there are about 40 attempts
			// before the timeout.
			Variant v = Dispatch.get(dispatch, propertyName);
			if (v != null) {
				if (value.equals(v.getString())) {
					logger.trace("setPropertyInDispatch: Neuer Wert erfolgreich gesetzt");
					success = true;
				} else {
					logger.trace("setPropertyInDispatch: Abfrage von " + propertyName + " ergab " + v.getString() + ". Warte auf Neuversuch.");
				}
			} else {
				logger.trace("setPropertyInDispatch: Abfrage der Property lieferte null");
			}
		} while (!success && System.currentTimeMillis() - start < 10000);

		if (!success) {
			throw new RuntimeException("Die Property " + propertyName + " konnte nach Ablauf des Timeouts nicht gesetzt werden.");
		}
	}

	protected Variant invoke(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			// The one-element array receives the index of a faulty argument.
			return Dispatch.invoke(dispatchTarget, name, wFlags, oArg, new int[1]);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	protected Variant invoke(String name, int wFlags, Object[] oArg) throws ComException {
		return invoke(thisDispatch, name, wFlags, oArg);
	}

	protected Variant invoke(String name, int wFlags) throws ComException {
		return invoke(thisDispatch, name, wFlags, new Object[] { });
	}

	protected Variant invokeMethod(String name) throws ComException {
		return invoke(thisDispatch, name, Dispatch.Method, new Object[] { });
	}

	protected Variant invokeMethod(String name, Object[] args) throws ComException {
		return invoke(thisDispatch, name, Dispatch.Method, args);
	}

	/**
	 * Diese Funktion kehrt erst zum Aufrufer zurück, nachdem das Event, welches den String waitCondition enthält,
	 * im Rahmen einer eventThread-Verarbeitung auf der Instanz des jeweiligen Implementierungsobjektes
	 * ausgelöst wurde
	 * @param dispatchTarget Die Instanz auf deren überwachte Zustandsänderung reagiert werden soll
	 * @param name Name der Methode welche die zu überwachenden Aktion anstösst, z.B. "Save"
	 * @param wFlags Invoke-Techniken
	 * @param oArg Parameter
	 * @param waitCondition String welcher in einem zu überwachenden Event vorkommt
	 * @return Variant wie er aus invoke() zurückgegeben wird
	 * @throws ComException Aus der invoke()-Operation, bei Ablauf des Timeouts oder bei Unterbrechung des Wartens
	 * TODO Achtung: Die Logik würde versagen, wenn zwei Threads gleichzeitig in invokeAndWait()
	 * einsteigen. Hier müsste man sich dann noch etwas überlegen. Synchronisierung wäre immerhin
	 * eine denkbare und relativ einfach erweiterbare Variante.
	 */
	protected Variant invokeAndWait(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg,
			String waitCondition) throws ComException
	{
		// Hierdurch wird sicher gestellt, dass kein Thread das Auftauchen der Condition zwischen Aufruf von
		// invoke() und dem Registrieren mit waitCondition verpasst (durch notifyWaiter)
		Variant variant;
		synchronized (operationWaitObject) {
			operationWaitCondition = waitCondition;
			variant = invoke(dispatchTarget, name, wFlags, oArg);
			try {
				// 30 s, given in milliseconds.
				installTimeoutTask(1000l * (long)30);
				// wait() releases the monitor. Only now can notifyWaiter or the timeout task run.
				operationWaitObject.wait();
				// Cancelled so that a late timeout cannot abort a later wait.
				clearTimeoutTask();
				if (operationWaitAboarded != null) {
					throw operationWaitAboarded;
				}
			} catch (InterruptedException e) {
				throw new ComException(e);
			} finally {
				// Reset so that the next call does not rethrow this abort.
				operationWaitAboarded = null;
			}
		}
		return variant;
	}

	protected Variant invokeAndWait(AbstractComObject dispatchTarget, String name, int wFlags, Object[] oArg, String waitCondition)
	throws ComException
	{
		return invokeAndWait(dispatchTarget.thisDispatch, name, wFlags, oArg, waitCondition);
	}

	/**
	 * Wird dieser Task nach der übergebenen Zeit nicht abgeräumt, so wird der wartende Aufrufer
	 * mit einer ComException abgebrochen.
	 * @param timeout Wartezeit in Millisekunden
	 */
	private void installTimeoutTask(long timeout) {
		// Reentrant, because it is called while invokeAndWait already holds the monitor.
		synchronized (operationWaitObject) {
			timeoutTask = new TimeoutTimerTask();
			Utils.getTimer().schedule(timeoutTask, timeout);
		}
	}

	private void clearTimeoutTask() {
		synchronized (operationWaitObject) {
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
		}
	}

	protected Variant getProperty(ActiveXComponent component, String propertyName) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			return component.getProperty(propertyName);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	protected Variant getProperty(AbstractComObject component, String propertyName) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			return Dispatch.get(component.getDispatch(), propertyName);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	protected Variant getProperty(Dispatch component, String propertyName) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			return Dispatch.get(component, propertyName);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	protected Variant getProperty(String propertyName) throws ComException {
		if (!isInstanceValid()) {
			throw new ComException("Die aktuelle Instanz dieses Objekts ist nicht mehr Gültig");
		}
		try {
			return Dispatch.get(thisDispatch, propertyName);
		} catch (RuntimeException e) {
			throw new ComException(e);
		}
	}

	/**
	 * Runs on the shared timer thread. It blocks on the monitor until the waiter is inside wait().
	 */
	class TimeoutTimerTask extends TimerTask {
		@Override
		public void run() {
			notifyWaiter(new ComException("Operation timed out"));
		}
	}
}
