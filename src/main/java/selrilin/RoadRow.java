/*
 * Holds one road row's edge and center positions, with last-edge and sign fields that start at
 * zero.
 */
package selrilin;

class RoadRow {
    long leftEdge, rightEdge, center;
    long lastRight, lastLeft, rightSign, leftSign;

    public RoadRow() {
        this.lastRight = 0;
        this.lastLeft = 0;
        this.rightSign = 0;
        this.leftSign = 0;
        // Edges start symmetric about 0 at -5000 and 5000, but the center starts at 2000, not
        // their midpoint.
        this.leftEdge = -5000;
        this.rightEdge = 5000;
        this.center = 2000;
    }




}
