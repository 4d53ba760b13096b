/*
 * Prints one image on a single page through the Java print API. The constructor names the given
 * print job, and the print system then calls print once per page index.
 */
package de.bravania.client.tools.screenshot;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * Druckt ein Bild als Auftrag "Bildschirmfoto" auf eine Seite, in den bedruckbaren Bereich eingepasst (nie vergrößert).
 */
public class ImagePrintable implements Printable {

	private PrinterJob printJob;

	private BufferedImage image;

	public ImagePrintable(PrinterJob printJob, BufferedImage image) {
		this.printJob = printJob;
		this.image = image;
		// Changes the name of the job passed in; the object does not send the job itself.
		this.printJob.setJobName("Bildschirmfoto");
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Only index 0 exists, so the print system stops after one page; a null image yields no
		// page at all.
		if (pageIndex > 0 || image == null) {
			return NO_SUCH_PAGE;
		}
		// Takes the smaller of the two fit ratios, capped at 1. For example, an imageable area of
		// 468 x 648 and an image of 936 x 600 give 0.5 and 1.08, so the scale is 0.5 and the
		// output is 468 x 300.
		double scale = Math.min(1.0, Math.min(pageFormat.getImageableWidth() / image.getWidth(),
				pageFormat.getImageableHeight() / image.getHeight()));
		int width = (int) (image.getWidth() * scale);
		int height = (int) (image.getHeight() * scale);

		Graphics2D g = (Graphics2D) graphics;
		// The graphics origin is the paper corner, so the origin is moved to the imageable area's
		// corner before drawing.
		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g.drawImage(image, 0, 0, width, height, null);
		return PAGE_EXISTS;
	}
}
