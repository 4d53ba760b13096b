/*
 * Shows notifications stacked newest first in an always-on-top, undecorated window whose bottom
 * edge sits just above the task bar at the right screen edge, and shows their count on a
 * system-tray icon. Adding a notification may schedule its close on a shared daemon Timer, appends
 * it to the list and calls refresh, which rebuilds the panel, resizes the window up to a height
 * cap and shows it with an auto-minimize timer. Closing a visible notification slides its element
 * out with a Trident animation, then removes it and refreshes again. Methods that touch Swing
 * re-post themselves to the event dispatch thread when called from any other thread, such as the
 * timer thread. The header button and a left click on the tray icon toggle between minimized and
 * shown, and the header also drags the window.
 */
package de.bravania.client.notification;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.RoundedLineBorder;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.notificationbar.NotificationBar;
import de.bravania.share.Utils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallback;

public class NotificationEngine {

    private static Logger logger = Logger.getLogger(NotificationEngine.class);

    /**
     * Toggled by minimize and restore and read by the mouse listeners; it is null until the first
     * of those runs, which the listeners treat like the shown state.
     */
    private enum WindowState {
        minimized,
        maximized
    }

    /**
     * Chooses the stock 48x48 icon in addNotification.
     */
    public enum NotificationType {
        Information,
        Warning,
        Error,
        Ok,
    }

    /**
     * MaxHeight caps the window height in refresh, and Width is both the fixed window width and
     * its distance from the right screen edge.
     */
    private static final int MaxHeight = 400;
    private static final int Width = 350;

    // 5 Minuten;
    static long DefaultTimeout = 5 * 60 * 1000;

    // 1 Minute;
    private static long DefaultHideTimeout = 60 * 1000;

    /**
     * Kept in insertion order, so the last element is the newest; refresh and
     * highlightNewestElement rely on that.
     */
    private List<NotificationImpl> notifications;
    private NotificationBar notificationBar;
    private JWindow notificationFrame;
    /**
     * The point where the window's bottom-left corner is placed: x is screen width minus Width, y
     * is the top of the task bar; refresh grows the window upward from it.
     */
    private Point downLeftCorner;
    /**
     * One daemon thread runs every close timer and the hide task, so their run methods execute off
     * the event thread.
     */
    private Timer timer;
    private WindowState currentWindowState;
    /**
     * The pending auto-minimize task, or null when none is scheduled; it keeps at most one such
     * task armed at a time.
     */
    private HideTimerTask hideTask;

    private TrayIcon trayIcon = null;
    private MinMaxActionListener minMaxActionListener;
    private TrayIconListener trayIconListener;

    private SystemTray systemTray;
    private DragAndDropListener dndListener;
    /**
     * Makes the tray hint dialog appear at most once for each engine.
     */
    private boolean minimizeMessageShowed = false;
    
    

    public NotificationEngine() {
        init();
    }

    private void init() {
        notifications = new ArrayList<NotificationImpl>();

        Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Example: a 1080 pixel screen with maximum window bounds 1040 high gives a 40 pixel task
        // bar.
        int taskBarHeight = scrnSize.height - winSize.height;

        // The difference is zero when the usable bounds span the whole screen height, for example
        // with a side or hidden task bar; 45 pixels is assumed then.
        if (taskBarHeight == 0) {
            taskBarHeight = 45;
        }

        // Example: a 1920x1080 screen with a 40 pixel task bar gives the point (1570, 1040).
        downLeftCorner = new Point(scrnSize.width - Width,
                scrnSize.height - taskBarHeight);

        minMaxActionListener = new MinMaxActionListener();
        trayIconListener = new TrayIconListener();

        notificationFrame = new JWindow();
        notificationFrame.setAlwaysOnTop(true);
        // Starts 200 pixels high with its bottom on the corner point; refresh sets the real size.
        notificationFrame.setSize(Width, 200);
        notificationFrame.setLocation(downLeftCorner.x,
                downLeftCorner.y - 200);
        notificationBar = new NotificationBar();

        notificationBar.getNotificationHeaderPanel().setBorder(new CompoundBorder(
                new RoundedLineBorder(5, new Color(210, 206, 205), new Color(210, 206, 205)),
                new EmptyBorder(5, 5, 5, 7)));

        UIUtils.adjustScrollPaneWheelSpeed(notificationBar.getScrollPane());

        notificationBar.getMinMaxButton().addMouseListener(minMaxActionListener);
        dndListener = new DragAndDropListener();
        notificationBar.getNotificationHeaderPanel().addMouseListener(dndListener);
        notificationBar.getNotificationHeaderPanel().addMouseMotionListener(dndListener);
        notificationFrame.getContentPane().add(notificationBar);

        // If the image cannot be read trayIcon stays null, which the min/max listener checks
        // before showing its hint.
        try {
            trayIcon = new TrayIcon(ImageIO.read(Utils.getResourceAsStream(UIUtils.getTrayIconPath() + "kfz.png")));
            trayIcon.addMouseListener(trayIconListener);
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        systemTray = SystemTray.getSystemTray();

        // Daemon, so pending close or hide tasks do not keep the JVM alive.
        timer = new Timer("NotificationBar Timer", true);
    }

    // package visibility for notifications
    void bindCloseTimer(final NotificationImpl notification,
            long timeout) {
        // Runs on the timer thread and closes with the TIMER originator, which close listeners
        // cannot veto; the task is stored on the notification so closeNotification can cancel it.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                notification.doClose(CloseEvent.CloseOriginator.TIMER);
            }
        };

        notification.setCloseTimer(tt);
        timer.schedule(tt, timeout);
    }

    /**
     * Same as the full overload with keepVisible false, so the window auto-minimizes.
     */
    public Notification addNotification(NotificationType notificationType,
            String title, Object content, long timeout, boolean closeable) {
        return addNotification(notificationType, title, content, timeout, closeable, false);
    }

    public Notification addNotification(NotificationType notificationType,
            String title, Object content, long timeout, boolean closeable, boolean keepVisible) {

        Icon icon = null;

        switch (notificationType) {
        case Ok:
            icon = IconUtils.loadIcon("/icons/48x48/status/dialog-ok.png");
            break;

        case Error:

            icon = IconUtils.loadIcon("/icons/48x48/status/dialog-error.png");
            break;

        case Information:
            icon = IconUtils.loadIcon("/icons/48x48/status/dialog-information.png");
            break;

        case Warning:
            icon = IconUtils.loadIcon("/icons/48x48/status/dialog-warning.png");
            break;

        default:
            icon = IconUtils.loadIcon("/icons/48x48/dialog-information.png");
            break;
        }

        // Only the icon depends on the type; everything else goes through the icon-based overload.
        return addNotification(icon, title, content, timeout, closeable, keepVisible);
    }

    public Notification addNotification(Icon icon, String title,
            Object content, long timeout, boolean closeable) {
        return addNotification(icon, title, content, timeout, closeable, false);

    }

    /**
     * Synchronized so concurrent callers append to the list one at a time. A timeout of 0 binds no
     * close timer, a negative one uses DefaultTimeout, e.g. -1 becomes 300000 ms, and a positive
     * one is taken as milliseconds.
     */
    public synchronized Notification addNotification(Icon icon, String title,
            Object content, long timeout, boolean closeable, boolean keepVisible) {
        final NotificationImpl notificationImpl = new NotificationImpl(this);

        notificationImpl.setTitle(title);
        notificationImpl.setIcon(icon);
        notificationImpl.setCloseable(closeable);
        notificationImpl.setMessage(content);
        notificationImpl.setKeepVisible(keepVisible);

        if (timeout != 0) {
            if (timeout < 0) {
                timeout = DefaultTimeout;
            }

            bindCloseTimer(notificationImpl, timeout);
        }

        notifications.add(notificationImpl);

        // Passing true makes refresh show the window, arm the hide timer and highlight this newest
        // element.
        refresh(true);

        return notificationImpl;
    }

    /**
     * Only hides the window; the notifications and the tray icon stay, so a tray click can bring
     * them back.
     */
    public void minimize() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    minimize();
                }
            });

            return;
        }

        notificationFrame.setVisible(false);

        currentWindowState = WindowState.minimized;
    }

    /**
     * Reached only from refresh after an addition. The hide timer is armed unless some
     * notification asks to stay visible, and an already pending hide task is left as it is, so the
     * 60 seconds count from the first addition that armed it.
     */
    private synchronized void internalRestore() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    internalRestore();
                }
            });

            return;
        }

        if (!notificationFrame.isVisible()) {
            notificationFrame.setVisible(true);
        }

        boolean keepVisible = false;

        for (NotificationImpl notification : notifications) {
            if (notification.isKeepVisible()) {
                keepVisible = true;
                break;
            }
        }

        if (!keepVisible) {
            if (hideTask == null) {
                hideTask = new HideTimerTask();
                timer.schedule(hideTask, DefaultHideTimeout);
            }
        }

        highlightNewestElement();

        currentWindowState = WindowState.maximized;
    }

    /**
     * The user-driven restore: unlike internalRestore it arms no hide timer and plays no
     * highlight.
     */
    public void restore() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    restore();
                }
            });

            return;
        }

        if (!notificationFrame.isVisible()) {
            notificationFrame.setVisible(true);
        }

        currentWindowState = WindowState.maximized;
    }

    /**
     * Cancels a pending auto-minimize before hiding; it leaves currentWindowState unchanged.
     */
    void hide() {
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }

        notificationFrame.setVisible(false);
    }

    /**
     * Rebuilds the whole main panel from the list on every call and then fits the window to its
     * preferred height.
     */
    private synchronized void refresh(final boolean elementAdded) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refresh(elementAdded);
                }
            });

            return;
        }

        JPanel main = notificationBar.getMainPanel();
        main.removeAll();

        GridBagConstraints c;

        int elemCount = 0;

        // Walks from the newest to the oldest so the newest gets row 0 at the top; with three
        // notifications, index 2 goes to row 0 and index 0 to row 2.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            NotificationImpl note = notifications.get(i);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = elemCount++;

            // Index 0 is the oldest, placed in the bottom row, so only it gets no 3 pixel gap
            // below.
            if (i == 0) {
                c.insets = new Insets(0, 0, 0, 0);
            } else {
                c.insets = new Insets(0, 0, 3, 0);
            }

            c.fill = GridBagConstraints.BOTH;
            main.add(note.getNotificationBarElement(), c);
            notificationBar.validate();
        }

        // With nothing left the window is hidden and the tray icon removed.
        if (elemCount == 0) {
            hide();
            SystemTray.getSystemTray().remove(trayIcon);
        } else {
            if (elementAdded) {
                internalRestore();
            }

            String count = null;

            // The tray image is picked by count: 4 notifications load the file ending in "_4", and
            // 12 load the one ending in "_9+".
            if (notifications.size() > 9) {
                count = "9+";
            } else {
                count = "" + notifications.size();
            }

            try {
                trayIcon.setImage(ImageIO.read(Utils.getResourceAsStream(UIUtils.getTrayIconPath() + "kfz_notes_" +
                            count + ".png")));

                // The icon is added to the tray only when an addition leaves exactly one
                // notification; later changes only swap its image.
                if (elementAdded && (elemCount == 1)) {
                    systemTray.add(trayIcon);
                }
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            } catch (AWTException e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }

        // Example: a preferred height of 520 is clamped to 400 with the top at corner y minus 400.
        // Within the cap the bounds are reset on every call, which moves a dragged window back to
        // the corner; once at the cap its location is kept.
        int frameHeight = (int) notificationFrame.getPreferredSize().height;

        if (frameHeight > MaxHeight) {
            if (notificationFrame.getSize().height != MaxHeight) {
                notificationFrame.setBounds(downLeftCorner.x,
                    downLeftCorner.y - MaxHeight, Width, MaxHeight);
            }
        } else {
            notificationFrame.setBounds(downLeftCorner.x,
                downLeftCorner.y - frameHeight, Width, frameHeight);
        }
    }

    /**
     * The newest notification is the last list element.
     */
    private void highlightNewestElement() {
        if (notifications.size() == 0) {
            return;
        }

        NotificationImpl notification = notifications.get(notifications
                .size() - 1);

        notification.playHighlight();
    }

    /**
     * Ignores null and notifications no longer in the list. While the window is visible, removal
     * waits until a 200 ms slide-out animation finishes; when hidden it happens at once. Either
     * way the close timer is cancelled, so a user close stops a pending timed close.
     */
    synchronized void closeNotification(final Notification notification) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    closeNotification(notification);
                }
            });

            return;
        }

        if (notification == null) {
            return;
        }

        final NotificationImpl noti = (NotificationImpl) notification;

        if (!notifications.contains(noti)) {
            return;
        }

        if (notificationFrame.isVisible()) {
            Timeline flowOut = new Timeline(new AnimationFlowOut(noti.getNotificationBarElement()));

            flowOut.setDuration(200);
            // Interpolates the element's x from 0 to its own width, sliding it out to the right.
            flowOut.addPropertyToInterpolate("x", 0,
                noti.getNotificationBarElement().getSize().width);

            flowOut.addCallback(new TimelineCallback() {
                @Override
                public void onTimelineStateChanged(Timeline.TimelineState oldState,
                        Timeline.TimelineState newState, float durationFraction,
                        float timelinePosition) {
                    // The list changes and the panel is rebuilt only once the animation reaches
                    // DONE.
                    if (newState == Timeline.TimelineState.DONE) {
                        notifications.remove(noti);
                        refresh(false);
                    }
                }

                @Override
                public void onTimelinePulse(float durationFraction,
                        float timelinePosition) {
                }
            });

            flowOut.play();
        } else {
            notifications.remove(noti);
            refresh(false);
        }

        if (noti.getCloseTimer() != null) {
            noti.getCloseTimer().cancel();
        }
    }

    /**
     * Toggles the window; the first minimize while a tray icon exists also shows a one-time dialog
     * saying the list went to the system tray and is restored by clicking the icon.
     */
    class MinMaxActionListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (currentWindowState == WindowState.minimized) {
                restore();
            } else {
                minimize();

                if (!minimizeMessageShowed && (trayIcon != null)) {
                    minimizeMessageShowed = true;

                    JPanel message = new JPanel(new BorderLayout(10,10));

                    JLabel msg = new JLabel(
                            "<html><body>Die Nachrichtenliste wurde in den System-Tray minimiert. So lange Nachrichten für Sie bereit stehen, <br>" +
                            "können Sie diese mit einem Klick auf das Nachrichtensymbol wieder anzeigen lassen.</body></html>");
                    message.add(msg, BorderLayout.CENTER);

                    JLabel pic = new JLabel();
                    pic.setIcon(IconUtils.loadIcon("/pics/benachrichtigungen_minimiert.png"));
                    message.add(pic, BorderLayout.SOUTH);
                    pic.setHorizontalAlignment(SwingConstants.CENTER);

                    UIUtils.showApproveableMessageDialog(null, message,
                        "Nachrichtenliste wurde ausgeblendet",
                        JOptionPane.WARNING_MESSAGE,
                        "notificationbar-minimized", UIUtils.ApproveTarget.USER);
                }
            }
        }
    }

    /**
     * Only a left click toggles the window.
     */
    class TrayIconListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (currentWindowState == WindowState.minimized) {
                    restore();
                } else {
                    minimize();
                }
            }
        }
    }

    /**
     * Runs on the timer thread. Under the engine lock it clears hideTask only if that field still
     * holds this task, so a task armed later is not forgotten; minimize then re-posts itself to
     * the event thread.
     */
    class HideTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (NotificationEngine.this) {
                if (hideTask == this) {
                    hideTask = null;
                }
            }

            minimize();
        }
    }

    /**
     * Press stores the pointer and the window origin on screen, and each drag moves the window by
     * the pointer's offset; pressing at (1600, 900) with the window at (1570, 700) and dragging to
     * (1500, 880) moves it to (1470, 680).
     */
    class DragAndDropListener extends MouseAdapter {
        private Point dndPoint;
        private Point startPoint;

        @Override
        public void mouseDragged(MouseEvent e) {
            int alphaX = e.getXOnScreen() - dndPoint.x;
            int alphaY = e.getYOnScreen() - dndPoint.y;
            notificationFrame.setLocation(startPoint.x + alphaX,
                startPoint.y + alphaY);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                dndPoint = e.getLocationOnScreen();
                startPoint = notificationFrame.getLocationOnScreen();
            }
        }
    }
}
