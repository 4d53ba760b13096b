/*
 * Popup menu that shows at most maximumVisibleRows entries and scrolls the rest with a vertical
 * scroll bar held as its first child. addImpl and remove switch the bar on or off as the number of
 * entries changes. show then measures the entries and sets the bar's range and the popup height.
 * The nested layout places the bar at the right edge and shifts all entries up by the bar's value.
 * Wheel and bar scrolling change that value, and the bar's adjustment listener lays out and
 * repaints the menu again.
 */
package de.renvofen.commons.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Container;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * Popup-Menü, das bei vielen Einträgen nur {@link #getMaximumVisibleRows()} Zeilen zeigt und mit Mausrad bzw.
 * Bildlaufleiste blättert
 */
public class JScrollPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	private int maximumVisibleRows = 20;

	private JScrollBar scrollBar;

	public JScrollPopupMenu() {
		this(null);
	}

	public JScrollPopupMenu(String label) {
		super(label);
		setLayout(new ScrollPopupMenuLayout());
		// The bar is added first, through super.add, so it becomes component 0; remove depends on
		// that index.
		super.add(getScrollBar());
		addMouseWheelListener((MouseWheelEvent e) -> {
			JScrollBar bar = getScrollBar();
			// Unit scrolling moves by the wheel units times the row height set in show, and block
			// scrolling moves one page per notch in the wheel's direction. JScrollBar.setValue
			// clamps the sum to the bar's range, and consuming the event keeps it from reaching
			// other listeners.
			int amount = e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL
					? e.getUnitsToScroll() * bar.getUnitIncrement()
					: (e.getWheelRotation() < 0 ? -1 : 1) * bar.getBlockIncrement();
			bar.setValue(bar.getValue() + amount);
			e.consume();
		});
	}

	protected JScrollBar getScrollBar() {
		if (scrollBar == null) {
			scrollBar = new JScrollBar(JScrollBar.VERTICAL);
			scrollBar.addAdjustmentListener(e -> {
				// The layout reads the bar's value, so every change has to lay the entries out
				// again at the new offset.
				doLayout();
				repaint();
			});
			scrollBar.setVisible(false);
		}
		return scrollBar;
	}

	public int getMaximumVisibleRows() {
		return maximumVisibleRows;
	}

	public void setMaximumVisibleRows(int maximumVisibleRows) {
		this.maximumVisibleRows = maximumVisibleRows;
	}

	@Override
	public void paintChildren(java.awt.Graphics g) {
		Insets insets = getInsets();
		// Clips to the space between the top and bottom insets, so entries shifted above or below
		// the visible area do not paint over the border.
		g.clipRect(insets.left, insets.top, getWidth(), getHeight() - insets.top - insets.bottom);
		super.paintChildren(g);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		// The count includes the bar, so the bar appears once there are more entries than the
		// limit: with a limit of 20 it shows when the 21st entry (the 22nd component) is added.
		if (maximumVisibleRows < getComponentCount() - 1)
			getScrollBar().setVisible(true);
	}

	@Override
	public void remove(int index) {
		// die Bildlaufleiste ist Komponente 0
		index++;
		super.remove(index);
		// Hides the bar again once the entries fit, for example when 20 entries remain with a
		// limit of 20.
		if (maximumVisibleRows >= getComponentCount() - 1)
			getScrollBar().setVisible(false);
	}

	@Override
	public void show(Component invoker, int x, int y) {
		JScrollBar bar = getScrollBar();
		if (bar.isVisible()) {
			// The popup is only measured while the bar is visible; otherwise it keeps its normal
			// size.
			int extent = 0, max = 0, i = 0, unit = -1, width = 0;
			for (Component comp : getComponents()) {
				if (!(comp instanceof JScrollBar)) {
					Dimension preferredSize = comp.getPreferredSize();
					width = Math.max(width, preferredSize.width);
					// The first entry's height becomes the wheel's unit step.
					if (unit < 0)
						unit = preferredSize.height;
					// extent adds up the heights of the first maximumVisibleRows entries and max
					// adds up all of them; for example, 30 entries of 20 px with a limit of 20
					// give extent 400 and max 600.
					if (i++ < maximumVisibleRows)
						extent += preferredSize.height;
					max += preferredSize.height;
				}
			}
			Insets insets = getInsets();
			int widthMargin = insets.left + insets.right;
			int heightMargin = insets.top + insets.bottom;
			bar.setUnitIncrement(unit);
			bar.setBlockIncrement(extent);
			// The value 0 starts at the top. Extent and maximum include the vertical insets, so
			// preferredLayoutSize, which caps the height at the bar's visible amount, matches the
			// popup height set below.
			bar.setValues(0, heightMargin + extent, 0, heightMargin + max);
			// The popup width is the widest entry plus the bar and the left and right insets.
			width += bar.getPreferredSize().width + widthMargin;
			int height = heightMargin + extent;
			setPopupSize(new Dimension(width, height));
		}
		super.show(invoker, x, y);
	}

	/**
	 * Stacks the entries vertically at full width and keeps the preferred width of a visible bar
	 * free at the right edge.
	 */
	protected static class ScrollPopupMenuLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// Without a visible bar the height is not capped; with one it is limited to the bar's
			// visible amount, which show sets to the insets plus the visible rows.
			int visibleAmount = Integer.MAX_VALUE;
			Dimension dim = new Dimension();
			for (Component comp : parent.getComponents()) {
				if (comp.isVisible()) {
					if (comp instanceof JScrollBar) {
						visibleAmount = ((JScrollBar) comp).getVisibleAmount();
					} else {
						Dimension pref = comp.getPreferredSize();
						dim.width = Math.max(dim.width, pref.width);
						dim.height += pref.height;
					}
				}
			}
			Insets insets = parent.getInsets();
			dim.height = Math.min(dim.height + insets.top + insets.bottom, visibleAmount);
			return dim;
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			int x = insets.left;
			int y = insets.top;
			int position = 0;
			for (Component comp : parent.getComponents()) {
				if ((comp instanceof JScrollBar) && comp.isVisible()) {
					JScrollBar bar = (JScrollBar) comp;
					Dimension dim = bar.getPreferredSize();
					bar.setBounds(x + width - dim.width, y, dim.width, height);
					width -= dim.width;
					position = bar.getValue();
				}
			}
			// The bar's value is the scroll offset in pixels. Starting y that far up scrolls the
			// entries; the ones above the visible area get a negative y and are clipped in
			// paintChildren.
			y -= position;
			for (Component comp : parent.getComponents()) {
				if (!(comp instanceof JScrollBar) && comp.isVisible()) {
					Dimension pref = comp.getPreferredSize();
					comp.setBounds(x, y, width, pref.height);
					y += pref.height;
				}
			}
		}
	}
}
