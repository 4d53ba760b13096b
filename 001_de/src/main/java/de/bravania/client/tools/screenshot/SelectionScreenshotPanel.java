/*
 * Lets the user pick a rectangular region of a given screenshot with the mouse and returns that
 * region as an image. The panel shows a darkened copy of the screenshot with the selected area
 * pasted back at full brightness, plus an outline, resize handles and a size label, all composed
 * into an offscreen image that paintComponent only copies. Mouse movement picks an edit mode when
 * the pointer is near an edge or corner of the current selection. A press fixes the anchor point
 * that mode implies, drags rebuild the rectangle through draw and drawMask, and release ends the
 * drag. getScreenCapture reads the last stored rectangle.
 */
package de.bravania.client.tools.screenshot;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.JPanel;

/**
 * Mit diesem Panel können Benutzer einen Bereich mit der Maus auswählen
 *
 */
class SelectionScreenshotPanel extends JPanel implements MouseListener, MouseMotionListener {
    
    /**
     * Maskenbearbeitungs-Moduse.
     */
    private static final int MODE_DRAW_MASK        = 0;
    /**
     * Values 1 to 4 mean a corner of the existing selection is grabbed and 5 to 8 an edge; the
     * compass letter names the part being moved, and mousePressed anchors at the opposite side.
     */
    private static final int MODE_MODIFY_MASK_NW   = 1;
    private static final int MODE_MODIFY_MASK_NE   = 2;
    private static final int MODE_MODIFY_MASK_SE   = 3;
    private static final int MODE_MODIFY_MASK_SW   = 4;
    private static final int MODE_MODIFY_MASK_N   = 5;
    private static final int MODE_MODIFY_MASK_E   = 6;
    private static final int MODE_MODIFY_MASK_S   = 7;
    private static final int MODE_MODIFY_MASK_W   = 8;
	
    private BufferedImage desktopScreenhot;
    /**
     * Copy of the screenshot at 40 percent brightness; every frame is drawn on top of it.
     */
    private BufferedImage darkDesktop;
    /**
     * Frame shown by paintComponent; drawMask replaces it wholesale on each change.
     */
    private BufferedImage paintImage;
    
    /**
     * True from a left-button press until its release; mouseDragged only updates while it is set,
     * and mouseMoved only changes the mode while it is clear.
     */
    private boolean drawMask = false;
    /**
     * Set by mouseMoved, then read by mousePressed to choose the anchor and by draw to pin one
     * axis during edge drags.
     */
    private int maskMode = MODE_DRAW_MASK;
    /**
     * Fixed corner of the rectangle during a drag; the moving point is endPoint.
     */
    private Point startPoint;

    private Point endPoint;
    /**
     * Last non-empty selection in image coordinates, or null until the first one is drawn.
     */
    private Rectangle maskRectangle;

    public SelectionScreenshotPanel(BufferedImage screenshot) { 
        desktopScreenhot = screenshot;
        // A scale of 0.4 with zero offset multiplies each colour sample, so a sample of 200
        // becomes 80.
        RescaleOp op = new RescaleOp(0.4f, 0.0f, null);
        darkDesktop  = op.filter(desktopScreenhot, null);
        
        // The first frame is only the dark copy, since no selection exists yet.
        paintImage = new BufferedImage(desktopScreenhot.getWidth(), desktopScreenhot.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paintImage.createGraphics();
        g.drawImage(darkDesktop, 0, 0, paintImage.getWidth(), paintImage.getHeight(), this);
		addMouseListener(this);
        addMouseMotionListener(this);
	}
	
    @Override
    protected void paintComponent(Graphics g) { 
    	super.paintComponent(g);
        g.drawImage(paintImage, 0, 0, this);
         
        // Hilfetext
        String msg = "W\u00e4hlen Sie mit der Maus einen Bereich aus. "
                + "Um das Bildschirmfoto aufzunehmen, dr\u00fccken Sie die Eingabetastet oder t\u00e4tigen Sie einen Doppelklick. "
                + "Um abzubrechen dr\u00fccken Sie bitte Escape.;";
        
        // Hintergrund Text 
        LineMetrics lm = g.getFontMetrics().getLineMetrics(msg, g);
        // The white bar, one text line tall and drawn before the text, keeps the help text
        // readable over any screenshot content.
        int width = g.getFontMetrics().charsWidth(msg.toCharArray(), 0, msg.length());
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, (int)(lm.getAscent()+lm.getDescent()+1));
        g.setColor(Color.BLACK);
        g.drawString(msg, 2, (int)(lm.getAscent())); 
    }
    
    
    @Override
    public Dimension getPreferredSize() { 
        // Matching the screenshot size lets the frame be drawn 1:1 at the origin without scaling.
        if ( desktopScreenhot != null ) {
            int width  = desktopScreenhot.getWidth();
            int height = desktopScreenhot.getHeight();
            return new Dimension(width, height);
        }
        return super.getPreferredSize();
    }

	@Override
	public void mouseDragged(MouseEvent e) {
		if (drawMask) {
	    	endPoint = e.getPoint();
	    	// startPoint stays the anchor set in mousePressed, so each drag event rebuilds the
	    	// rectangle from that anchor and the current pointer.
	    	draw(startPoint, endPoint);
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		if ( e.getButton() == MouseEvent.BUTTON1) {
			switch(maskMode) {
			case MODE_DRAW_MASK:
			{ 
				startPoint = e.getPoint();
				break;
			}
			case MODE_MODIFY_MASK_NW: 
			case MODE_MODIFY_MASK_N: 
			case MODE_MODIFY_MASK_W: 
			{ 
				// Grabbing the top-left corner or the top or left edge anchors at the bottom-right
				// corner, which stays fixed while the pointer moves. Example: rectangle
				// (100,50,60,70) gives anchor (160,120).
				startPoint = new Point(maskRectangle.x + maskRectangle.width, maskRectangle.y  + maskRectangle.height);
				break;
			}
			case MODE_MODIFY_MASK_NE: 
			{ 
				startPoint = new Point(maskRectangle.x, maskRectangle.y  + maskRectangle.height);
				break;
			}

			case MODE_MODIFY_MASK_SE: 
			case MODE_MODIFY_MASK_E: 
			case MODE_MODIFY_MASK_S: 
			{ 
				startPoint = new Point(maskRectangle.x, maskRectangle.y);
				break;
			}
			case MODE_MODIFY_MASK_SW: 
			{ 
				startPoint = new Point(maskRectangle.x + maskRectangle.width, maskRectangle.y);
				break;
			}
			}
			
			// Set for both kinds of press, so a press on a handle resizes the selection and a
			// press anywhere else starts a new one.
			drawMask = true;
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if ( e.getButton() == MouseEvent.BUTTON1) {
			drawMask = false;
		}
	}
	
	
	@Override
	public void mouseMoved(MouseEvent e) {
		// Distances of 0 to 4 pixels count as on an edge. Corners are tested before edges, and an
		// edge only counts between its two corners; any other position resets to drawing a new
		// rectangle.
		if ( drawMask == false && maskRectangle != null ) {
			Point p = e.getPoint();
			int maxAbstand = 5;
			// W, NW, SW
			if ( abstand(p.x, maskRectangle.x) < maxAbstand ) {
				if (abstand(p.y, maskRectangle.y) < maxAbstand) {
					setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_NW;
				} else if (abstand(p.y, maskRectangle.y+maskRectangle.height) < maxAbstand) {
					setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_SW;
				} else if ( p.y > maskRectangle.y  && p.y < maskRectangle.y+maskRectangle.height) { 
					setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_W;
				} else { 
					maskMode = MODE_DRAW_MASK;
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			// O, NO, SO 
			} else if ( abstand(p.x, maskRectangle.x+maskRectangle.width) < maxAbstand ) { 
				if (abstand(p.y, maskRectangle.y) < maxAbstand) {
					setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_NE;
				} else if (abstand(p.y, maskRectangle.y+maskRectangle.height) < maxAbstand) {
					setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_SE;
				} else if ( p.y > maskRectangle.y  && p.y < maskRectangle.y+maskRectangle.height) { 
					setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_E;
				} else { 
					maskMode = MODE_DRAW_MASK;
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			// N, S 
			} else if ( p.x > maskRectangle.x  && p.x < maskRectangle.x+maskRectangle.width) { 
				if ( abstand(p.y, maskRectangle.y) < maxAbstand ) {
					setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_N;
				}else if ( abstand(p.y, maskRectangle.y+maskRectangle.height) < maxAbstand ) {
					setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
					maskMode = MODE_MODIFY_MASK_S;
				} else { 
					maskMode = MODE_DRAW_MASK;
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			} else { 
				maskMode = MODE_DRAW_MASK;
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	/**
	 * Absolute difference of the two values, e.g. abstand(3, 10) returns 7.
	 */
	private static int abstand(int x1, int x2) { 
		if ( x1 < x2 ) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		return x1 - x2;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) { }
	@Override
	public void mouseEntered(MouseEvent e) { }
	@Override
	public void mouseExited(MouseEvent e) { }
	
	private void draw(Point startPoint, Point endPoint) {
		
		// For an edge drag, one pointer coordinate is replaced by the rectangle's own value, so
		// only one dimension changes. Example for N with anchor (160,120) on rectangle
		// (100,50,60,70): endPoint.x becomes 100, so the width stays 60 and only the top edge
		// follows the pointer. This writes into the Point passed in, which is the endPoint field.
		if ( maskMode == MODE_MODIFY_MASK_N) { 
			endPoint.x = maskRectangle.x;
		} else if ( maskMode ==  MODE_MODIFY_MASK_E ) { 
			endPoint.y = maskRectangle.y + maskRectangle.height;
		} else if ( maskMode ==  MODE_MODIFY_MASK_S ) { 
			endPoint.x = maskRectangle.x + maskRectangle.width;
		} else if ( maskMode ==  MODE_MODIFY_MASK_W ) { 
			endPoint.y = maskRectangle.y;
		} 
		int width  = 0;
		int height = 0;
		// Breite berechnen
		if ( startPoint.x > endPoint.x)  { 
			width = startPoint.x - endPoint.x;
		} else { 
			width = endPoint.x - startPoint.x; 
		}
		// Höhe berechnen
		if ( startPoint.y > endPoint.y)  { 
			height = startPoint.y - endPoint.y;
		} else { 
			height = endPoint.y - startPoint.y; 
		}

		// Draw to south
		if (startPoint.y < endPoint.y)  { 
			if (startPoint.x > endPoint.x)  { 
				drawMask(endPoint.x, startPoint.y, width, height);
			} else {
				drawMask(startPoint.x, startPoint.y, width, height);
			}
		} 
		// Draw to north
		else {
			if (startPoint.x > endPoint.x)  { 
				drawMask(endPoint.x, endPoint.y, width, height);
			} else { 
				drawMask(startPoint.x, endPoint.y, width, height);
			}
		}
	}
	
	private void drawMask(int x, int y, int width, int height) 
	{
		// A drag that collapses to a line or a point leaves maskRectangle and the frame unchanged,
		// so the previous selection survives.
		if ( height == 0 || width == 0 )  return;	
		
		// Ausschnitt merken
		maskRectangle = new Rectangle(x, y, width, height);
		BufferedImage mask = desktopScreenhot.getSubimage(x, y, width, height);
		// Each call composes a fresh frame: the dark copy, then the original pixels of the
		// selected area on top, then a pale outline.
		paintImage = new BufferedImage(darkDesktop.getWidth(), darkDesktop.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paintImage.createGraphics();
        g.drawImage(darkDesktop, 0, 0, paintImage.getWidth(), paintImage.getHeight(), this);
        g.drawImage(mask, x, y, width, height, this);
        g.setColor(new Color(230, 239, 181));
        g.drawRect(x, y, width, height);
				
		int s = 8;
        // Eight 8-pixel handles at the corners and edge midpoints appear only when both sides
        // exceed 40 pixels. For a midpoint, (2*x+width)/2 - s/2 with x=100 and width=60 gives 126,
        // centring the square on 130.
        if ( width > 5 * s && height > 5 * s) { 
        	g.fillRect(x, y, s, s);
			g.fillRect((2*x+width)/2 - s/2,y, s, s);
			g.fillRect(x+width-s, y, s, s);
			
			g.fillRect(x, (2*y+height)/2 - s/2, s, s);	
			g.fillRect(x, y+height-s, s, s);
			g.fillRect((2*x+width)/2 - s/2,y+height-s, s, s);
			g.fillRect(x+width-s, y+height-s, s, s);	
			g.fillRect(x+width-s, (2*y+height)/2 - s/2, s, s);
		}
		
		// Draw text of size 
		String sizeString = "" + width +"x"+height; 
		FontMetrics fm = g.getFontMetrics();
		int stringWidth    = fm.stringWidth(sizeString);
		int strX = 0;
		int strY = 0;
		// The label is centred inside selections of at least 100 by 100. Otherwise it goes above
		// the top edge if that edge lies below y=20, or else left of the rectangle if the text
		// fits there. When no case matches, strX and strY stay 0 and the check below skips the
		// label.
		if ( width >= 100 && height >= 100 ) { 
			strX = x+width/2-stringWidth/2;
			strY = y+height/2+fm.getAscent()/2;
		} else if( y > 20 ) {
			strX = x+1;
			strY = y-fm.getAscent()/2;
		} else if( x > stringWidth+15 ) { 
			strX = x-stringWidth-5;
			strY = y+fm.getAscent();
		}
		
		if( strX > 0 && strY > 0 ) {
			g.setColor(Color.WHITE);
			g.fillRect(strX-2,strY-fm.getAscent()-1,stringWidth+4,fm.getAscent()+4);
			g.setColor(Color.BLACK);
			g.drawRect(strX-2,strY-fm.getAscent()-1,stringWidth+4,fm.getAscent()+4);
			g.drawString(sizeString, strX, strY);
		}
		// Repaint
		repaint();
	}
	
	public BufferedImage getScreenCapture()
	{ 
		// Null means no non-empty rectangle has been drawn yet.
		if ( maskRectangle == null ) { 
			return null;
		}
		// Cuts from the undarkened screenshot; getSubimage shares pixel data with that image
		// rather than copying it.
		return desktopScreenhot.getSubimage(maskRectangle.x, maskRectangle.y, maskRectangle.width, maskRectangle.height);
	}
}
