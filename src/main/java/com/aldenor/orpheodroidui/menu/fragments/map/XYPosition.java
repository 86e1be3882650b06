package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * Pixel position on the map image: x from the left edge, y from the top edge.
 */
public class XYPosition {

    public double x;
    public double y;

    public XYPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }
}
