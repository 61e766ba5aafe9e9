/*
 * Lays components out without keeping any state of its own, so adding or removing a component
 * needs no bookkeeping. preferredLayoutSize adds up the visible children's preferred heights and
 * takes the widest one, plus gaps and insets. layoutContainer calls it to find the spare height,
 * then places each visible child in turn. Both methods hold the container's tree lock while they
 * read the children.
 */
package com.valsalia.swingui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 *
 * Stacks the visible components from top to bottom at their preferred heights, each as wide as
 * the container. The align value places the stack: 0 at the top, 1 in the middle, 2 at the
 * bottom.
 *
 */
public class VerticalFlowLayout implements LayoutManager {

    private final int align;
    private final int hgap;
    private final int vgap;

    public VerticalFlowLayout(int align, int hgap, int vgap) {
        this.align = align;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            // The height starts at vgap for the gap above the first child; each child then adds
            // its own height plus the gap below it.
            Dimension size = new Dimension(0, vgap);
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();
                    size.width = Math.max(size.width, d.width);
                    size.height += d.height + vgap;
                }
            }
            // hgap is counted on both sides, matching the left offset and the width used in
            // layoutContainer.
            size.width += insets.left + insets.right + 2 * hgap;
            size.height += insets.top + insets.bottom;
            return size;
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
            // With insets 0, vgap 5, a height of 300 and children 40 and 60 high, the preferred
            // height is 5 + 45 + 65 = 115, so free is 185.
            int free = parent.getHeight() - preferredLayoutSize(parent).height;
            // For that example, align 1 puts the first child at 5 + 92 = 97. A negative free space
            // is clamped to 0, so a stack that is too tall starts at the top and runs past the
            // bottom.
            int y = insets.top + vgap + Math.max(0, align == 1 ? free / 2 : align == 2 ? free : 0);
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    int height = c.getPreferredSize().height;
                    c.setBounds(insets.left + hgap, y, width, height);
                    y += height + vgap;
                }
            }
        }
    }
}
