/*
 * Loads images from resource paths and keeps each decoded result in one of two static maps, so
 * later requests for the same path reuse the first object. loadIcon wraps the decoded image in a
 * Swing Icon, while loadImage returns the raw BufferedImage. The path constants name the resources
 * the UI asks for. Failures are passed to ExceptionHandler and the caller gets null.
 */
package de.bravania.client.ui;

import de.renvofen.commons.Utils;
import de.bravania.share.ExceptionHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtils {

	/**
	 * Both maps are keyed by the exact path string. They must stay declared above IMAGE_KFZ and
	 * IMAGE_CPSFERNAU, because static initialisers run in source order and loadImage would
	 * otherwise find a null map.
	 */
	private static Map<String, Icon> loadedIcons = new HashMap<String, Icon>();
	private static Map<String, BufferedImage> loadedImages = new HashMap<String, BufferedImage>();

	public static final String PATH_ICON_16x16_ACTIONS_DIALOGCANCEL = "/icons/16x16/actions/dialog-cancel.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGCLOSE = "/icons/16x16/actions/dialog-close.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGOKAPPLY = "/icons/16x16/actions/dialog-ok-apply.png";
	public static final String PATH_ICON_16x16_ACTIONS_DIALOGOK = "/icons/16x16/actions/dialog-ok.png";
	public static final String PATH_ICON_16x16_ACTIONS_GONEXT = "/icons/16x16/actions/go-next.png";
	
	public static final String PATH_ICON_48x48_STATUS_DIALOGINFORMATION = "/icons/48x48/status/dialog-information.png";
	public static final String PATH_ICON_48x48_STATUS_DIALOGOK = "/icons/48x48/status/dialog-ok.png";
	public static final String PATH_ICON_48x48_STATUS_DIALOGOKAPPLY = "/icons/48x48/status/dialog-ok-apply.png";
	
	
	public static final String PATH_ICON_KFZ = "/icons/kfz.png";
	public static final String PATH_ICON_CPSFERNAU = "/icons/cps-fernau.png";
	
	public static final BufferedImage IMAGE_KFZ = loadImage(PATH_ICON_KFZ);
	public static final BufferedImage IMAGE_CPSFERNAU = loadImage(PATH_ICON_CPSFERNAU);
	/**
	 * Liefert den benötigten Icon erst aus dem loadedIcons-Cache, oder lädt es
	 * wenn es noch nicht geladen wurde.
	 */
	public static Icon loadIcon(String icon) {
		Icon iconObj = loadedIcons.get(icon);
		if (iconObj == null) {

			try {
				// Any exception while finding or decoding the resource is logged and leaves the
				// cache untouched. The method then returns null, and a later call tries the load
				// again.
				iconObj = new ImageIcon(ImageIO.read(Utils.getResourceAsStream(icon)));
				loadedIcons.put(icon, iconObj);
			} catch (Exception e) {
				ExceptionHandler.logException(e, null, null);
			}
		}
		return iconObj;
	}

	/**
	 * Läd die Grafik aus der Ressourcendatei image, und gibt sie als BufferedImage zurück, oder null, falls die Datei nicht gefunden wurde.
	 */
	public static BufferedImage loadImage(String image) {
		BufferedImage imageObj = loadedImages.get(image);
		if (imageObj == null) {
			InputStream is = Utils.getResourceAsStream(image);
			// A null stream skips decoding, so the method returns null without logging anything.
			if (is != null) {
				try {
					imageObj = ImageIO.read(is);
					loadedImages.put(image, imageObj);
				} catch (IOException e) {
					ExceptionHandler.logException(e, null, null);
				}
			}
		}
		return imageObj;
	}
}
