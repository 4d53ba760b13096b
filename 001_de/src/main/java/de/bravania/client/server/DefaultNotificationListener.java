/*
 * Shows a file-transfer progress entry in the client's notification bar and keeps it current from
 * channel progress callbacks. The constructor registers a notification that wraps a
 * ProgressNotificationPanel. startProgress, setProgress and endProgress never touch Swing
 * directly; each queues its changes onto the event dispatch thread with invokeLater, so updates
 * are applied in call order. The closed flag is set only by the endProgress runnables. Once it is
 * set, every later queued update returns early, so the final success or error state is not
 * overwritten.
 */
package de.bravania.client.server;

import de.renvofen.commons.Utils;
import de.bravania.client.Client;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.notificationbar.ProgressNotificationPanel;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DefaultNotificationListener implements ChannelProgressListener {
	private static final Logger logger = Logger.getLogger(DefaultNotificationListener.class);
	private Client client;
	private ProgressNotificationPanel panel;
	private Notification notification;
	
	private int steps;
	/**
	 * Read and written only inside the queued runnables, which all run on the event dispatch
	 * thread, so it needs no synchronisation.
	 */
	private boolean closed = false;
	
	public DefaultNotificationListener(Client client) {
		this.client = client;
		panel = new ProgressNotificationPanel();
		// The returned Notification is kept so that endProgress can later change its icon and make
		// it closeable.
		notification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Dateiübertragung", panel, 0, false, true);
	}
	
	@Override
	public void startProgress(int channelId, int steps) {
		this.steps = steps;
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(closed) return;
				// The bar stays indeterminate until the first setProgress call supplies real
				// bounds.
				panel.getProgressBar().setIndeterminate(true);
				panel.getDescriptionLabel().setText("Vorbereiten");
			}
		});
	}

	@Override
	public void setProgress(int channelId, final int step, final String stepDescription, final boolean currentStepIndeterminate, final long currentStepMinimum, final long currentStepMaximum, final long currentStepValue, final String currentStepValueText) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(closed) return;
				panel.getDescriptionLabel().setText(stepDescription);
				panel.getProgressBar().setIndeterminate(currentStepIndeterminate); 
				// JProgressBar works on int, so the long bounds and value are cast before being
				// applied.
				panel.getProgressBar().setMinimum((int) currentStepMinimum);
				panel.getProgressBar().setMaximum((int) currentStepMaximum);
				panel.getProgressBar().setValue((int) currentStepValue);

				// Step 1 shows the caller's own value text, or a blank when that text is null or
				// empty. Every other step shows the current value and the maximum, each formatted
				// by Utils.humanReadableByteCount and joined with " / ".
				if (step == 1) {
					if (currentStepValueText != null && !"".equals(currentStepValueText)) {
						panel.getProgressBar().setString(currentStepValueText);
					} else {
						panel.getProgressBar().setString(" ");
					}
				} else {
					panel.getProgressBar().setString(Utils.humanReadableByteCount(currentStepValue, true) + " / " + Utils.humanReadableByteCount(currentStepMaximum, true));
				}
			}
		});
	}

	@Override
	public void endProgress(int channelId, final ProgressFault fault) {
		// The fault is logged at once on the calling thread; only the UI change is deferred.
		if (fault != null) {
			logger.error("Ein Fehler trat beim Versenden von Daten auf: " + fault.getMessage());
			
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					if(closed) return;
					panel.getProgressBar().setIndeterminate(false);
					// The fault message is HTML-escaped before being wrapped in html tags, so its
					// text is shown literally in the label.
					panel.getDescriptionLabel().setText("<html><body>" + Utils.escapeHTML(fault.getMessage()) + "</body></html>");
					notification.setIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
					notification.setCloseable(true);
					// Setting closed here makes any setProgress runnables still queued leave the
					// error display untouched.
					closed = true;
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					if(closed) return;
					// The bar is forced to 0..1 with value 1 so it reads full regardless of the
					// last step's bounds.
					panel.getDescriptionLabel().setText("Transfer erfolgreich abgeschlossen!");
					panel.getProgressBar().setMinimum(0);
					panel.getProgressBar().setMaximum(1);
					panel.getProgressBar().setValue(1);
					panel.getProgressBar().setIndeterminate(false);
					panel.getProgressBar().setString("");
					notification.setCloseable(true);
					notification.setCloseTimer(-1);
					closed = true;
				}
			});
		}
	}

}
