/*
 * Embedded paint tool: an inner Layer panel inside the scroll pane stacks a background image, a
 * list of finished drawings, an optional selection mask and the active pencil's live stroke.
 * Toolbar buttons go through actionPerformed, which either rebuilds the pencil via setPencil from
 * the selected tool, the current color and the spinner size, or switches the layer to move or
 * selection mode or zooms it. Mouse press, drag and release on the layer drive the pencil's
 * startPaint, paint and stopPaint; on release the pencil's image is appended to the drawings. Undo
 * and redo move images between the drawings list and a redo stack and fire "paint.image.modified",
 * "paint.undo.possible" and "paint.redo.possible" when those states flip. The last color and
 * pencil size are stored in the local user config and restored on construction.
 */
package de.bravania.client.tools.paint;

import de.bravania.client.ClientImpl;
import de.bravania.client.tools.paint.pencil.Ellipe;
import de.bravania.client.tools.paint.pencil.Freehand;
import de.bravania.client.tools.paint.pencil.Line;
import de.bravania.client.tools.paint.pencil.Pencil;
import de.bravania.client.tools.paint.pencil.Rect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The PaintComponent is the UI of the embedded paint tool. <br>
 * Use <code>Pencil</code> implementations to customize the painting experience. <br>
 * Currently the following painting tools are provided:
 * <ul>
 * <li> A freehand pencil
 * <li> A line tool
 * <li> Rectangle
 * <li> Ellipse
 * </ul>
 */
public class PaintComponent extends PaintPanel implements ActionListener {

    //
    //  The paint layer with an undo and redo stack.
    //
    private Layer layer;

    //
    // The current color used for all pencil.
    //
    private Color paintColor = Color.BLACK;
    
    /**
     * The layer must exist before anything below runs, because setColor and setPencil both hand a
     * pencil to it.
     */
    public PaintComponent() {

        layer = new Layer();
        
        getScrollPane().setViewportView(layer);
        
        getMoveButton().addActionListener(this);
        getSelectionButton().addActionListener(this);
        getFreehandButton().addActionListener(this);
        getLineButton().addActionListener(this);
        getRectangleButton().addActionListener(this);
        getEllipseButton().addActionListener(this);
        getZoomInButton().addActionListener(this);
        getZoomOutButton().addActionListener(this);
        
        // The chooser returns null on cancel, in which case the current color is kept.
        getColorLabel().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color color = JColorChooser.showDialog(PaintComponent.this, "Farbe wählen", paintColor);
                if (color!=null) {
                    setColor(color);
                }
            }
        });
        
        // Every spinner change stores the new size and rebuilds the pencil so the next stroke uses
        // it.
        getPencilSizeSpinner().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                ClientImpl.getInstance().getLocalUserConfig().setProperty("paint.lastPencilSize", ""+getPencilSizeSpinner().getValue());
                setPencil();
            }
        } );
        
        getMoveButton().setSelected(true);
        layer.setMoveMode(true);
        
        // The color is stored as "r,g,b"; only a string of exactly three decimal groups is used,
        // e.g. "255,0,0" restores red, anything else is ignored.
        String savedColor = ClientImpl.getInstance().getLocalUserConfig().getProperty("paint.lastColor");
        if (savedColor!=null) {
            Pattern p = Pattern.compile("(\\d+),(\\d+),(\\d+)");
            
            Matcher m = p.matcher(savedColor);
            if (m.matches()) {
                int r=Integer.parseInt(m.group(1));
                int g=Integer.parseInt(m.group(2));
                int b=Integer.parseInt(m.group(3));
                setColor(new Color(r, g, b));
            }
        }        

        try {
            // Falls back to size 1 when nothing is stored; a non-numeric stored value leaves the
            // spinner untouched.
            int pencilSize=Integer.parseInt(ClientImpl.getInstance().getLocalUserConfig().getProperty("paint.lastPencilSize", "1"));
            getPencilSizeSpinner().setValue(pencilSize);
            setPencil();
        } catch (NumberFormatException e) {
            // ignore wrong value;
        }        
    }
    
    /**
     * Sets a new paint color
     */
    public void setColor(Color c) {
        // Updates the swatch, rebuilds the pencil with the new color and stores red, green and
        // blue only, so any alpha is not persisted.
        this.paintColor = c;
        getColorLabel().setBackground(paintColor);
        setPencil();
        
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        ClientImpl.getInstance().getLocalUserConfig().setProperty("paint.lastColor", "" + r + ","+g + "," + b);
    }
    
    /**
     * The image to be painted on.
     */
    public void setImage(BufferedImage image) {
        layer.setImage( image);
    }

    /**
     * Returns the final image with all drawings
     */
    public BufferedImage getImage() {
        return layer.getImage();
    }

    /**
     * Tool buttons only trigger setPencil, which itself reads which button is selected; move,
     * selection and zoom buttons act on the layer directly.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == getFreehandButton() || e.getSource() == getLineButton() || 
                e.getSource() == getRectangleButton() || e.getSource() == getEllipseButton()) {
            setPencil();

        } else if (e.getSource() == getMoveButton()) {            
            layer.setMoveMode(true);
            
        } else if (e.getSource() == getSelectionButton()) {
            layer.setSelectionMode(true);
            
        } else if (e.getSource() == getZoomInButton()) {
            layer.zoomIn();
        
        } else if (e.getSource() == getZoomOutButton()) {
            layer.zoomOut();
        
        }        
        
    }
    
    /**
     * Undoes the last drawing.
     */
    public void undo() {
        layer.undo();
    }
    
    /**
     * Redoes the last undone drawing.
     */
    public void redo() {
        layer.redo();
    }
        
    // --------------------------------------------------------------------------------
    // Intern
    // --------------------------------------------------------------------------------
    
    //
    // Configures the current pencil to be used
    //
    private void setPencil() {

        // Stays null when move or no drawing tool is selected, e.g. with the selection button; the
        // layer then ignores left presses outside move and selection modes.
        Pencil pen=null;

        // Assumes the spinner holds Integer values; another number type would fail this cast.
        int pencilSize = (Integer)  getPencilSizeSpinner().getValue();
        
        if (getMoveButton().isSelected()) {
            pen=null;
            
        } else if (getFreehandButton().isSelected()) {
            pen = new Freehand(paintColor, pencilSize);
            
        } else if (getLineButton().isSelected()) {
            pen= new Line(paintColor, pencilSize);
            
        } else if (getRectangleButton().isSelected()) {
            pen= new Rect(paintColor, pencilSize);
            
        } else if (getEllipseButton().isSelected()) {
            pen= new Ellipe(paintColor, pencilSize);
        }

        layer.setPencil( pen);
    }
    /**
     * The dynamic drawing layer for the drawings.
     */
    class Layer extends JPanel implements MouseListener,
            MouseMotionListener {

        //
        // The background image to be modified/enchanced
        //
        private BufferedImage backgroudImage;

        //
        // The selection mask
        //
        private BufferedImage selectionMask;
        
        //
        // The paints of the various pencils already painting on the layer.
        //
        private List<BufferedImage> drawings = new ArrayList<BufferedImage>();

        // The redo stack
        private Stack<BufferedImage> redo = new Stack<BufferedImage>();
        
        //
        // A simple paint command structure is associated with the current
        // pencil
        //
        private Pencil pencil;

        //
        // Current state
        //
        private boolean painting = false;

        /**
         * True while panning, set by move mode or by holding the middle button.
         */
        private boolean moving = false;
        
        /**
         * True while the left button draws a selection rectangle instead of a drawing.
         */
        private boolean selecting=false;
        
        /**
         * Press location used as the pan anchor and the moving-or-selecting press point; reset to
         * null on release.
         */
        private Point startPoint;

        //
        // Constructor
        //
        private Layer() {
            // The layer handles its own mouse events, so all coordinates are in layer space.
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * The background image to be enhanced. Does not repaint.
         */
        public void setImage(BufferedImage image) {
            // The caller is responsible for repainting after changing the image.
            backgroudImage = image;
        }

        /**
         * Returns the final image with all drawings
         */
        public BufferedImage getImage() {
            // Requires a background image, whose size fixes the result; drawings are painted at
            // the origin in list order, so later ones cover earlier ones.
            BufferedImage image = new BufferedImage(backgroudImage.getWidth(),
                    backgroudImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            if (backgroudImage != null) {
                g.drawImage(backgroudImage, 0, 0, this);
            }
            for (int i = 0; i < drawings.size(); i++) {
                g.drawImage(drawings.get(i), 0, 0, this);
            }
            return image;
        }

        //
        // Sets the move mode
        //
        private void setMoveMode(boolean moving) {
            // Leaving for move mode drops any selection mask and ends selection mode.
            clearSelection();
            selecting=false;
            this.moving = moving;
            
        }
        
        //
        // Sets the selection mode
        //
        private void setSelectionMode(boolean selecting) {
            // Replaces the current pencil with a 1-pixel blue rectangle dashed 6 on, 3 off, so a
            // tool button must be chosen again to draw.
            this.selecting=selecting;
            // set new pencil
            pencil= new Rect(Color.BLUE, 1);
            float dash1[] = {6.0f, 3.0f};
            BasicStroke dashed = new BasicStroke(1.0f,
                    BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER,
                    10.0f, dash1, 0.0f);            
            pencil.setStroke(dashed);
        }
        
        //
        // clear selection
        //
        private void clearSelection() {
            selectionMask=null;
            repaint();
        }
        
        //
        // Appends a new drawing to the list
        //
        private void addNewDrawing(BufferedImage img) {
            // Only the first drawing flips modified and undo-possible from false to true; later
            // additions fire nothing since both are already true. Redo also goes through here.
            drawings.add(img);
            
            if (drawings.size()==1) {
                // first image in array - image now modified
                PaintComponent.this.firePropertyChange("paint.image.modified", false, true);
                PaintComponent.this.firePropertyChange("paint.undo.possible", false, true);
            }            
        }

        //
        // Answers true if there was any painting
        //
        public boolean isModified() {
            return drawings.size()>0;
        }
        
        /**
         * Paints the background, the finished drawings, the selection mask and
         * the currently painting pencil one on top of the other.
         */
        @Override
        protected void paintComponent(Graphics g) {
            // Layers are drawn bottom-up: background, finished drawings, selection mask, then the
            // live pencil preview.
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;

            if (backgroudImage != null) {
                g.drawImage(backgroudImage, 0, 0, this);
            }
            for (int i = 0; i < drawings.size(); i++) {
                g.drawImage(drawings.get(i), 0, 0, this);
            }

            if (selectionMask!=null) {
                g.drawImage(selectionMask, 0, 0, this);
            }
            
            // In selection mode this is the dashed rectangle being dragged.
            if (pencil!=null) {
                pencil.paintComponent(g2);
            }
        }

        /**
         * Returns the preferred size as determined by the dimensions of the
         * background image, or, if no image is available, according to the
         * superclasses implementation.
         */
        @Override
        public Dimension getPreferredSize() {
            // Tracking the background size lets the scroll pane size its scrollbars to the image,
            // including after a zoom.
            if (backgroudImage != null) {
                int width = backgroudImage.getWidth();
                int height = backgroudImage.getHeight();
                return new Dimension(width, height);
            }
            return super.getPreferredSize();
        }

        public void mouseClicked(MouseEvent e) {
        }

        /**
         * Left button: in move or selection mode it records the anchor, and selection also drops
         * the old mask and starts the dashed rectangle; otherwise it starts a stroke if a pencil
         * exists. Middle button starts panning whatever the tool.
         */
        public void mousePressed(MouseEvent e) {
            if (e.getButton()==MouseEvent.BUTTON1) {
                if (moving || selecting) {
                    startPoint=e.getPoint();
                    if (selecting) {
                        clearSelection();
                        painting=true;
                        pencil.startPaint(this, e.getPoint());
                    }
                
                } else {
                    if (this.pencil==null)
                        return;
    
                    painting=true;
                    this.pencil.startPaint(this, e.getPoint());
                    
                    // invalidate redo stack
                    redo.clear();
                    // Starting any new stroke discards undone drawings, so redo is announced as
                    // impossible.
                    PaintComponent.this.firePropertyChange("paint.redo.possible", true, false);
                }
            } else if (e.getButton()==MouseEvent.BUTTON2)  {
                startPoint=e.getPoint();
                moving=true;
            }
        }
        
        /**
         * Left release in selection mode stores the pencil's image as the mask; in drawing mode it
         * appends the pencil's image unless it is null. Middle release ends panning.
         */
        public void mouseReleased(MouseEvent e) {
            if (e.getButton()==MouseEvent.BUTTON1) {
                if (moving || selecting) {
                    startPoint=null;
                    if (selecting) {
                        pencil.stopPaint(e.getPoint());
                        selectionMask=pencil.getDraw();
                        painting=false;
                    }
                
                } else {
                    if (painting) {
                        pencil.stopPaint(e.getPoint());
                        BufferedImage newImage = pencil.getDraw();
                        if (newImage!=null) {
                            addNewDrawing(newImage);
                        }
                        
                        painting=false;
                    }
                }
            
            } else if (e.getButton()==MouseEvent.BUTTON2) {
                if (moving) {
                    startPoint=null;
                    moving=false;
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * An active stroke takes priority over panning. Pan offset is anchor minus pointer, e.g.
         * pressing at x=100 and dragging to x=90 gives moveX=10, so the horizontal scrollbar value
         * rises by 10.
         */
        public void mouseDragged(MouseEvent e) {
            if (painting) {
                pencil.paint( e.getPoint());
            } else if (moving && startPoint != null) {
                int moveX = startPoint.x - e.getX();
                int moveY = startPoint.y - e.getY();
                
                getScrollPane().getHorizontalScrollBar().setValue(getScrollPane().getHorizontalScrollBar().getValue()+moveX);
                getScrollPane().getVerticalScrollBar().setValue(getScrollPane().getVerticalScrollBar().getValue()+moveY);
                
            }
        }

        private void setPencil(Pencil pencil) {
            // Ignored during a stroke so the pencil whose stroke is in progress cannot be swapped
            // out mid-drag.
            if (painting) {
                return;
            }
            this.pencil = pencil;
            // Any new pencil, null included, leaves move and selection modes and drops the mask.
            moving=false;
            clearSelection();
            selecting=false;
        }
        
        /**
         * Moves the newest drawing onto the redo stack; emptying the list turns modified and
         * undo-possible off, and the first entry on the stack turns redo-possible on.
         */
        private void undo() {
            if (drawings.size()>0) {
                // pop from the drawings and push to redo
                redo.push(drawings.remove(drawings.size()-1));
                
                if (drawings.size()==0) {
                    PaintComponent.this.firePropertyChange("paint.image.modified", true, false);
                    PaintComponent.this.firePropertyChange("paint.undo.possible", true, false);
                }

                if (redo.size()==1) {
                    PaintComponent.this.firePropertyChange("paint.redo.possible", false, true);
                }
                repaint();
            }
        }
        
        /**
         * Going through addNewDrawing means the modified and undo-possible events fire when the
         * list grows from zero to one; emptying the stack turns redo-possible off.
         */
        private void redo() {

            if (redo.isEmpty()==false) {
                //pop from redo and push to drawings
                
                addNewDrawing( redo.pop());
                repaint();
                if (redo.size()==0) {
                    PaintComponent.this.firePropertyChange("paint.redo.possible", true, false);
                }
            }
            
        }
        
        /**
         * Only the background is resampled, bilinearly by 1.25, so existing drawings keep their
         * size; e.g. 800x600 becomes 1000x750. Each zoom works on the already scaled image.
         */
        private void zoomIn() {
            BufferedImage before = backgroudImage;
            int w = before.getWidth();
            int h = before.getHeight();
            BufferedImage after = new BufferedImage((int) (w*1.25), (int) (h*1.25), BufferedImage.TYPE_INT_ARGB);
            
            AffineTransform at = new AffineTransform();
            at.scale(1.25, 1.25);
            AffineTransformOp scaleOp = 
               new AffineTransformOp(at, 
                                     AffineTransformOp.TYPE_BILINEAR);
            after = scaleOp.filter(before, after);
            backgroudImage=after;
            repaint();
        }
        
        /**
         * Scales the background by 0.75 with truncation, e.g. 800x600 becomes 600x450 and a width
         * of 101 becomes 75.
         */
        private void zoomOut() {
            BufferedImage before = backgroudImage;
            int w = before.getWidth();
            int h = before.getHeight();
            BufferedImage after = new BufferedImage((int) (w*0.75), (int) (h*0.75), BufferedImage.TYPE_INT_ARGB);
            
            AffineTransform at = new AffineTransform();
            at.scale(0.75, 0.75);
            AffineTransformOp scaleOp = 
               new AffineTransformOp(at, 
                                     AffineTransformOp.TYPE_BILINEAR);
            after = scaleOp.filter(before, after);
            backgroudImage=after;
            repaint();
        }
    } // painting layer
    


}
