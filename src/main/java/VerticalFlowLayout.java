/*
 * Lays out a container's children in one column, top to bottom. preferredLayoutSize takes the
 * widest preferred width and adds up the preferred heights, with a gap between neighbours.
 * layoutContainer places each child at its preferred height, stretched across the inner width.
 * Minimum size is the same as preferred size.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components from top to bottom, each at its preferred height across the width of
 * the container.
 */
public class VerticalFlowLayout implements LayoutManager {
  private int gap = 5;

  public void addLayoutComponent(String name, Component comp) {}
  public void removeLayoutComponent(Component comp) {}

  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    Dimension d = new Dimension(0, 0);
    Component[] comp = parent.getComponents();
    for(int i=0; i<comp.length; i++) {
      Dimension p = comp[i].getPreferredSize();
      d.width = Math.max(d.width, p.width);
      // The gap goes only between children, so three children 20 high give 20+25+25 = 70 before
      // insets.
      d.height += p.height+(i>0 ? gap : 0);
    }
    d.width += insets.left+insets.right;
    d.height += insets.top+insets.bottom;
    return d;
  }
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int y = insets.top;
    Component[] comp = parent.getComponents();
    for(int i=0; i<comp.length; i++) {
      int height = comp[i].getPreferredSize().height;
      // A child's preferred width is ignored here, and a child is given its full height even past
      // the container's bottom.
      comp[i].setBounds(insets.left, y, parent.getWidth()-insets.left-insets.right, height);
      y += height+gap;
    }
  }
}
