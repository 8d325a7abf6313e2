package selrilin;

class OffsetBounds {
    /**
     * Offsets range from -5000 to 5000 and change in steps of 2000.
     */
    long minOffset, maxOffset, step;
    long offset, velocity, acceleration, target;

    public OffsetBounds() {
        this.offset = 0;
        this.velocity = 0;
        this.acceleration = 0;
        this.target = 0;
        this.minOffset = -5000;
        this.maxOffset = 5000;
        this.step = 2000;
    }




}
