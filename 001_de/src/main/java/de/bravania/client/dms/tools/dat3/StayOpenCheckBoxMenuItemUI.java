package de.bravania.client.dms.tools.dat3;

import javax.swing.MenuSelectionManager;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * Checkbox-Menüeintrag, bei dessen Anklicken das Popup-Menü offen bleibt (Statusfilter).
 */
public class StayOpenCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {

	@Override
	protected void doClick(MenuSelectionManager msm) {
		menuItem.doClick(0);
	}
}
