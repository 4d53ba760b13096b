/*
 * A timer task that measures how long the user has been inactive and notifies registered listeners
 * when their state changes. Utils schedules one instance every CHECK_INTERVAL milliseconds on the
 * shared timer. Each run reads the last input time once, derives the idle milliseconds and maps
 * them through each listener's own thresholds. On Windows the input time comes from
 * GetLastInputInfo until a call throws; otherwise an AWT listener timestamps key and mouse events
 * in this program's windows.
 */
package de.bravania.share;

import de.renvofen.jna.Kernel32;
import de.renvofen.jna.User32;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.jna.platform.win32.WinUser;

import org.apache.log4j.Logger;

/**
 * Erkennt die Untätigkeit des Benutzers für {@link Utils#addUserIdleListener(UserIdleListener, int, int)}.
 * Unter Windows zählt die letzte Eingabe im ganzen System (GetLastInputInfo), sonst die letzte Maus-/Tastatureingabe
 * in den Fenstern dieses Programms.
 */
class UserIdleDetector extends TimerTask {

	private static final Logger logger = Logger.getLogger(UserIdleDetector.class);

	static final long CHECK_INTERVAL = 5000;

	private static class Registration {
		final long idleAfter;
		final long awayAfter;
		/**
		 * The state last reported to this listener. Starting at ONLINE means no callback fires
		 * until a threshold is first crossed.
		 */
		IdleState state = IdleState.ONLINE;

		Registration(int idleAfterSeconds, int awayAfterSeconds) {
			// Multiplying by 1000L widens to long before scaling, so large second counts cannot
			// overflow an int.
			this.idleAfter = idleAfterSeconds * 1000L;
			this.awayAfter = awayAfterSeconds * 1000L;
		}
	}

	private final Map<UserIdleListener, Registration> listeners = new ConcurrentHashMap<>();

	/**
	 * Volatile because the AWT listener writes it on the event thread while run reads it on the
	 * timer thread. It starts at construction time, so idle time counts from startup.
	 */
	private volatile long lastAwtInput = System.currentTimeMillis();

	private boolean windowsFailed = false;

	UserIdleDetector() {
		if (!GraphicsEnvironment.isHeadless()) {
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> lastAwtInput = System.currentTimeMillis(),
					AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
							| AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}
	}

	void add(UserIdleListener listener, int idleAfterSeconds, int awayAfterSeconds) {
		listeners.put(listener, new Registration(idleAfterSeconds, awayAfterSeconds));
	}

	void remove(UserIdleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return Zeitpunkt der letzten Benutzereingabe in Millisekunden seit 1970
	 */
	long getLastInputTime() {
		if (Utils.isWindowsOS() && !windowsFailed) {
			try {
				WinUser.LASTINPUTINFO info = new WinUser.LASTINPUTINFO();
				if (User32.INSTANCE.GetLastInputInfo(info)) {
					// Both tick values are masked to unsigned 32 bits. For example, GetTickCount
					// 70000 and dwTime 10000 give 60000 ms idle, which is subtracted from the
					// current time. If the counter has wrapped, the difference turns negative, and
					// Math.max clamps it to 0.
					long idle = (Kernel32.INSTANCE.GetTickCount() & 0xFFFFFFFFL) - (info.dwTime & 0xFFFFFFFFL);
					return System.currentTimeMillis() - Math.max(0, idle);
				}
			} catch (Throwable e) {
				logger.warn("GetLastInputInfo nicht verfügbar, es zählen nur Eingaben in diesem Programm", e);
				windowsFailed = true;
			}
		}
		return lastAwtInput;
	}

	static IdleState stateFor(long idleMillis, long idleAfter, long awayAfter) {
		// AWAY is checked first, so it wins when both thresholds have passed, and a threshold of 0
		// or less never triggers. With idleAfter 300000 and awayAfter 900000, an idle time of
		// 600000 ms gives IDLE.
		if (awayAfter > 0 && idleMillis >= awayAfter)
			return IdleState.AWAY;
		if (idleAfter > 0 && idleMillis >= idleAfter)
			return IdleState.IDLE;
		return IdleState.ONLINE;
	}

	@Override
	public void run() {
		if (listeners.isEmpty())
			return;
		long lastInput = getLastInputTime();
		long idle = System.currentTimeMillis() - lastInput;
		for (Map.Entry<UserIdleListener, Registration> entry : listeners.entrySet()) {
			Registration reg = entry.getValue();
			IdleState state = stateFor(idle, reg.idleAfter, reg.awayAfter);
			if (state != reg.state) {
				reg.state = state;
				try {
					// The exception is caught so that one failing listener neither skips the rest
					// nor escapes the TimerTask, which would end the shared timer thread.
					entry.getKey().idleStateChanged(state, lastInput);
				} catch (RuntimeException e) {
					logger.error("Fehler im UserIdleListener", e);
				}
			}
		}
	}
}
