/*
 * Drives the updater display from a worker thread. Every UI change is wrapped by ui(), which runs
 * it at once on the event dispatch thread or queues it there with invokeLater.
 * waitForUpdateTrigger blocks the worker on triggerMonitor until button 1 (start) or button 2
 * (close) sets triggered through trigger(); a FALSE value becomes a CancelException. startStep
 * records currentStep so that finishCurrentStep can mark that same label as done. The bar methods
 * delegate to small helpers that act on the single-step, main-step or sub-step bar of the
 * UpdaterPanel.
 */
package de.bravania.client.tools.updater.ui;

import de.bravania.client.tools.updater.CancelException;
import de.bravania.client.tools.updater.UpdateStep;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.ButtonPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Überträgt den Fortschritt des Updates auf das {@link UpdaterPanel}. Button 1 des ButtonPanels startet das
 * Update, Button 2 beendet den Updater.
 */
public class UIUpdaterImpl implements UIUpdater {

	private final UpdaterPanel panel;
	private final ButtonPanel buttonPanel;
	/**
	 * Formats the time prefix of each log line on the calling thread, before the UI update is
	 * queued.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Written by startStep and read and cleared by finishCurrentStep on the calling thread, not on
	 * the event dispatch thread.
	 */
	private UpdateStep currentStep;

	private final Object triggerMonitor = new Object();
	/**
	 * Null means no decision yet, TRUE start, FALSE close; read and written only while holding
	 * triggerMonitor.
	 */
	private Boolean triggered = null;

	/**
	 * Button 1 disables itself before signalling, so it cannot fire again until
	 * waitForUpdateTrigger re-enables it. The first step label is enabled right away.
	 */
	public UIUpdaterImpl(UpdaterPanel panel, ButtonPanel buttonPanel) {
		this.panel = panel;
		this.buttonPanel = buttonPanel;

		buttonPanel.getButton1().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buttonPanel.getButton1().setEnabled(false);
				trigger(Boolean.TRUE);
			}
		});
		buttonPanel.getButton2().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				trigger(Boolean.FALSE);
			}
		});
		enableStep(UpdateStep.Step01_ConnectAndStart);
	}

	/**
	 * Stores the decision and wakes every thread waiting in waitForUpdateTrigger. A decision made
	 * while no one waits is overwritten by the null reset at the start of the next wait.
	 */
	private void trigger(Boolean start) {
		synchronized (triggerMonitor) {
			triggered = start;
			triggerMonitor.notifyAll();
		}
	}

	/**
	 * Runs r synchronously when already on the event dispatch thread, otherwise queues it; queued
	 * updates run later but in call order.
	 */
	private void ui(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public UpdaterPanel getUpdaterPanel() {
		return panel;
	}

	@Override
	public void printlog(final String text) {
		// The line is built before queuing, so the timestamp is the time of the call, not the time
		// the event thread runs it.
		final String line = timeFormat.format(new Date()) + "  " + text + "\n";
		ui(() -> {
			panel.getLog().append(line);
			// Moves the caret to the end so the log scrolls to the newest line.
			panel.getLog().setCaretPosition(panel.getLog().getDocument().getLength());
		});
	}

	@Override
	public void logException(Throwable e) {
		StringWriter trace = new StringWriter();
		// The whole stack trace becomes one log entry with a single timestamp.
		e.printStackTrace(new PrintWriter(trace));
		printlog(trace.toString());
	}

	@Override
	public void enableStep(final UpdateStep step) {
		ui(() -> panel.getStepLabel(step).setEnabled(true));
	}

	@Override
	public void startStep(final UpdateStep step) {
		// Set outside ui() so that a later finishCurrentStep on the same thread sees it at once.
		currentStep = step;
		ui(() -> {
			JLabel label = panel.getStepLabel(step);
			label.setEnabled(true);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			label.setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-next.png"));
		});
	}

	@Override
	public void finishCurrentStep() {
		// Taking and clearing currentStep first makes a second call without a new startStep do
		// nothing.
		final UpdateStep step = currentStep;
		currentStep = null;
		if (step == null) return;
		ui(() -> {
			JLabel label = panel.getStepLabel(step);
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
			label.setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		});
	}

	@Override
	public void setDMSStepXOfY(final int x, final int y) {
		ui(() -> panel.getDmsStepXOfY().setText("DMS-Update " + x + " von " + y));
	}

	@Override
	public void waitForUpdateTrigger() throws CancelException, InterruptedException {
		synchronized (triggerMonitor) {
			// Discards any earlier decision so only clicks from now on count. Button 1 is
			// re-enabled because its listener disabled it on the last click.
			triggered = null;
			ui(() -> buttonPanel.getButton1().setEnabled(true));
			// The loop guards against spurious wakeups; wait releases triggerMonitor so trigger()
			// can run from the event thread.
			while (triggered == null) {
				triggerMonitor.wait();
			}
			// FALSE, from button 2, ends the wait with a CancelException; TRUE simply returns.
			if (!triggered) {
				throw new CancelException("Der Updater wurde beendet");
			}
		}
	}

	@Override
	public void setClosebuttonEnabled(final boolean enabled) {
		ui(() -> buttonPanel.getButton2().setEnabled(enabled));
	}

	@Override
	public void setOverallProgressbarMaximum(final int max) {
		ui(() -> {
			panel.getOverallProgressbar().setMaximum(max);
			// A new maximum also restarts the overall bar at 0.
			panel.getOverallProgressbar().setValue(0);
		});
	}

	@Override
	public void incrementOverallProgressbar() {
		// Reads and writes the value on the event thread, so queued increments add up; e.g. three
		// calls from value 2 end at 5.
		ui(() -> panel.getOverallProgressbar().setValue(panel.getOverallProgressbar().getValue() + 1));
	}

	/**
	 * Returns a bar to determinate mode at value 0 and drops custom text; the maximum is kept.
	 */
	private void reset(final JProgressBar bar) {
		ui(() -> {
			bar.setIndeterminate(false);
			bar.setValue(0);
			bar.setString(null);
		});
	}

	/**
	 * Setting a maximum or a value leaves indeterminate mode, so an indeterminate bar becomes
	 * determinate on its next update.
	 */
	private void max(final JProgressBar bar, final int max) {
		ui(() -> {
			bar.setIndeterminate(false);
			bar.setMaximum(max);
		});
	}

	private void value(final JProgressBar bar, final int value) {
		ui(() -> {
			bar.setIndeterminate(false);
			bar.setValue(value);
		});
	}

	/**
	 * Changing the text keeps the current mode.
	 */
	private void text(final JProgressBar bar, final String text) {
		ui(() -> bar.setString(text));
	}

	private void indeterminate(final JProgressBar bar) {
		ui(() -> bar.setIndeterminate(true));
	}

	@Override
	public void resetSingleStepProgressbar() {
		reset(panel.getSingleStepProgressbar());
	}

	@Override
	public void setSingleStepProgressbarMaximum(int max) {
		max(panel.getSingleStepProgressbar(), max);
	}

	@Override
	public void setSingleStepProgressbarValue(int value) {
		value(panel.getSingleStepProgressbar(), value);
	}

	@Override
	public void setSingleStepProgressbarText(String text) {
		text(panel.getSingleStepProgressbar(), text);
	}

	@Override
	public void switchSingleStepProgressbarToIndeterminate() {
		indeterminate(panel.getSingleStepProgressbar());
	}

	@Override
	public void resetMainStepProgressbar() {
		reset(panel.getMainStepProgressbar());
	}

	@Override
	public void setMainStepProgressbarMaximum(int max) {
		max(panel.getMainStepProgressbar(), max);
	}

	@Override
	public void setMainStepProgressbarValue(int value) {
		value(panel.getMainStepProgressbar(), value);
	}

	@Override
	public void setMainStepProgressbarText(String text) {
		text(panel.getMainStepProgressbar(), text);
	}

	@Override
	public void switchMainStepProgressbarToIndeterminate() {
		indeterminate(panel.getMainStepProgressbar());
	}

	@Override
	public void resetSubStepProgressbar() {
		reset(panel.getSubStepProgressbar());
	}

	@Override
	public void setSubStepProgressbarMaximum(int max) {
		max(panel.getSubStepProgressbar(), max);
	}

	@Override
	public void setSubStepProgressbarValue(int value) {
		value(panel.getSubStepProgressbar(), value);
	}

	@Override
	public void setSubStepProgressbarText(String text) {
		text(panel.getSubStepProgressbar(), text);
	}
}
