/*
 * Holds one notification's data and its NotificationBarElement, and runs the close sequence.
 * Setters store a value and post the matching UI change with invokeLater; initUI builds the
 * element and, because the event queue runs tasks in order, the element exists when those later
 * updates run. A close goes doClose, then fireClosingEvent, where listeners may veto only user
 * closes, then the engine's closeNotification, then fireClosedEvent. Clicks on the element or its
 * message component are passed to every registered ClickListener.
 */
package de.bravania.client.notification;

import de.bravania.client.ui.notificationbar.NotificationBarElement;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallback;

public class NotificationImpl implements Notification {
    /**
     * Formats the start time as clock text such as "14:05 Uhr"; in the shown code it is called
     * only from initUI on the event thread.
     */
    private static final SimpleDateFormat ClockFormat = new SimpleDateFormat(
            "HH:mm' Uhr'");
    /**
     * Counter shared by all instances; each constructor takes the next value, starting at 1.
     */
    private static int NextSerial = 1;

    private List<CloseListener> closeListeners;
    private List<ClickListener> clickListeners;
    private NotificationEngine notificationEngine;
    private NotificationBarElement notificationBarElement;
    /**
     * Creation time in milliseconds, shown as the clock text; setStartTime changes the field but
     * not the displayed clock.
     */
    private long startTime = 0;
    /**
     * Only stored and returned here; the actual auto-close comes from setCloseTimer or the engine.
     */
    private long timeout = 0;
    private int serial;
    private Object message;
    private TimerTask closeTimer;
    private Component messageComponent;
    private InternalMouseListener internalMouseListener;
    private InternalCloseListener internalCloseListener;
    private String title;
    private Icon icon;
    /**
     * Set to false only by close(); doClose leaves it true.
     */
    private boolean displayed = true;
    private boolean keepVisible = false;

    public NotificationImpl(NotificationEngine notificationEngine) {
        this.notificationEngine = notificationEngine;
        closeListeners = new ArrayList<CloseListener>();
        clickListeners = new ArrayList<ClickListener>();
        startTime = System.currentTimeMillis();
        serial = NextSerial++;
        internalMouseListener = new InternalMouseListener();
        internalCloseListener = new InternalCloseListener();

        // Off the event thread this only posts the build, so notificationBarElement is null until
        // that task runs.
        initUI();
    }

    private void initUI() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    initUI();
                }
            });

            return;
        }

        notificationBarElement = new NotificationBarElement();
        notificationBarElement.getCloseButton().addMouseListener(internalCloseListener);
        notificationBarElement.addMouseListener(internalMouseListener);
        notificationBarElement.getClock().setText(ClockFormat.format(startTime));
    }

    public TimerTask getCloseTimer() {
        return closeTimer;
    }

    public void setCloseTimer(TimerTask closeTimer) {
        this.closeTimer = closeTimer;
    }

    /**
     * Same rules as the engine's addNotification: 0 binds no timer, a negative value uses the 5
     * minute default, and a positive value is taken as milliseconds.
     */
    public void setCloseTimer(long timeout) {
        if (timeout != 0) {
            if (timeout < 0) {
                timeout = NotificationEngine.DefaultTimeout;
            }

            notificationEngine.bindCloseTimer(this, timeout);
        }
    }

    /**
     * Throws off the event thread, so the engine calls it only from paths that already re-posted
     * themselves there.
     */
    public NotificationBarElement getNotificationBarElement() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException(
                "Zugriff nur mit dem EventDispatcher-Thread gestattet");
        }

        return notificationBarElement;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Object getMessage() {
        return message;
    }

    public Component getMessageComponent() {
        return messageComponent;
    }

    public int getSerial() {
        return serial;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Skips opaque message components; the default text pane is set non-opaque, so text messages
     * are highlighted. Animates x from 0 to 200 over 250 ms and then resets the highlight on the
     * event thread.
     */
    protected void playHighlight() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    playHighlight();
                }
            });

            return;
        }

        if (messageComponent.isOpaque()) {
            return;
        }

        final AnimationHighlight highlightAnimation = new AnimationHighlight(
                notificationBarElement);

        Timeline highlight = new Timeline(highlightAnimation);

        highlight.setDuration(250);
        highlight.addPropertyToInterpolate("x", 0, 200);

        highlight.addCallback(new TimelineCallback() {
            @Override
            public void onTimelineStateChanged(Timeline.TimelineState oldState,
                    Timeline.TimelineState newState, float durationFraction,
                    float timelinePosition) {
                if (newState == Timeline.TimelineState.DONE) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            highlightAnimation.reset();
                        }
                    });
                }
            }

            @Override
            public void onTimelinePulse(float durationFraction,
                    float timelinePosition) {
            }
        });

        highlight.play();
    }

    /**
     * A null icon is stored but leaves the displayed icon as it was.
     */
    public void setIcon(Icon newIcon) {
        this.icon = newIcon;

        if (icon != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    notificationBarElement.getIcon().setIcon(icon);
                }
            });
        }
    }

    /**
     * A null title hides the title label instead of clearing its text.
     */
    public void setTitle(String newTitle) {
        this.title = newTitle;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (title != null) {
                    notificationBarElement.getTitle().setText(title);
                } else {
                    notificationBarElement.getTitle().setVisible(false);
                }
            }
        });
    }

    /**
     * Shows or hides the close button, whose click starts a user close.
     */
    public void setCloseable(final boolean closeable) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                notificationBarElement.getCloseButton().setVisible(closeable);
            }
        });
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * A null message is ignored and the previous one stays. A new message replaces the old
     * component and detaches the click listener from it. Text that does not start with "<html>",
     * in any letter case, is wrapped in HTML with newlines turned into line breaks, so "A\nB"
     * becomes "A<br>B" inside a body element.
     */
    public void setMessage(final Object message) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMessage(message);
                }
            });

            return;
        }

        if (message == null) {
            return;
        }

        this.message = message;

        if (messageComponent != null) {
            messageComponent.removeMouseListener(internalMouseListener);
            notificationBarElement.remove(messageComponent);
        }

        if (message instanceof Component) {
            messageComponent = (Component) message;
        } else {
            String msg = message.toString();

            if (!msg.toLowerCase().startsWith("<html>")) {
                msg = "<html><body style='font-family: Thaoma; font-size: 11pt;'>" +
                    msg.replaceAll("\n", "<br>") + "</body></html>";
            }

            JTextPane textArea = new JTextPane();
            textArea.setContentType("text/html");
            textArea.setOpaque(false);
            textArea.setEditable(false);
            textArea.setText(msg);

            messageComponent = textArea;
        }

        messageComponent.addMouseListener(internalMouseListener);

        // Placed in grid cell (1, 1) of the element, stretched horizontally, with a 7 pixel right
        // inset.
        notificationBarElement.add(messageComponent,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 7), 0, 0));
        notificationBarElement.validate();
    }

    public void addCloseListener(CloseListener listener) {
        closeListeners.add(listener);
    }

    public void removeCloseListener(CloseListener listener) {
        closeListeners.remove(listener);
    }

    public List<CloseListener> getCloseListeners() {
        return closeListeners;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(ClickListener listener) {
        clickListeners.remove(listener);
    }

    @Override
    public boolean isDisplayed() {
        return displayed;
    }

    @Override
    public boolean isKeepVisible() {
        return keepVisible;
    }

    public void setKeepVisible(boolean keepVisible) {
        this.keepVisible = keepVisible;
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /**
     * Closes directly without firing closing or closed events, so no listener can veto it.
     */
    public void close() {
        notificationEngine.closeNotification(this);
        displayed = false;
    }

    /**
     * The closed event fires right after the close request, so it can arrive while the slide-out
     * animation is still running or before an off-thread request reaches the event thread.
     */
    void doClose(CloseEvent.CloseOriginator closeOriginator) {
        if (fireClosingEvent(closeOriginator)) {
            notificationEngine.closeNotification(this);
            fireClosedEvent(closeOriginator);
        }
    }

    /**
     * Each listener is called in order and consumption is checked after each one; for a USER close
     * the first consuming listener stops the close and later listeners are not called, while TIMER
     * closes ignore consumption and reach every listener.
     */
    boolean fireClosingEvent(CloseEvent.CloseOriginator closeOriginator) {
        CloseEventImpl evt = new CloseEventImpl(this, closeOriginator);

        for (CloseListener listener : getCloseListeners()) {
            listener.notificationClosing(evt);

            // Schließen wird abgebrochen, wenn einer der Listener das Ereignis konsumiert!
            // Das Ereignis kann aber nur dann abgebrochen werden, wenn das Schließen
            // durch den Benutzer ausgelöst wurde.
            if (closeOriginator == CloseEvent.CloseOriginator.USER) {
                if (evt.isConsume()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds a fresh event object instead of reusing the one from the closing phase.
     */
    void fireClosedEvent(CloseEvent.CloseOriginator closeOriginator) {
        CloseEventImpl evt = new CloseEventImpl(this, closeOriginator);

        for (CloseListener listener : getCloseListeners()) {
            listener.notificationClosed(evt);
        }
    }

    InternalMouseListener getInternalMouseListener() {
        return internalMouseListener;
    }

    /**
     * Passes the owning notification and the raw mouse event to each click listener.
     */
    class InternalMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            for (ClickListener listener : getClickListeners()) {
                listener.mouseClicked(NotificationImpl.this, e);
            }
        }
    }

    /**
     * A close button click counts as a USER close, which close listeners may veto.
     */
    class InternalCloseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            doClose(CloseEvent.CloseOriginator.USER);
        }
    }
}
