package de.bravania.client.notification;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Trident-Ziel: schiebt ein Element der Benachrichtigungsleiste nach rechts hinaus (Eigenschaft "x").
 */
public class AnimationFlowOut {

	private final Component component;
	private final int startX;

	public AnimationFlowOut(Component component) {
		this.component = component;
		this.startX = component.getX();
	}

	public void setX(final int x) {
		SwingUtilities.invokeLater(() -> component.setLocation(startX + x, component.getY()));
	}
}
