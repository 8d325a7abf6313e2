package selrilin;

/**
 * CarState - the state of one car in a race.
 */
class CarState {

    /**
     * Times and distances are kept as longs.
     */
    long x, y;
    long score;
    long lateralSpeed, skid, speed, trackPos;
    long prevZ;
    long targetSpeed;
    long fuel, prevX;
    int rank, kind;               // Race rank and car image kind
    long z;  
    long prevY;
    
    int flash, spinTimer;
    long crashTimer;
    int crashStage, lastRank;
    int hits;
    boolean finished;
    boolean passed;
    boolean active = false;

    public CarState() {
         lateralSpeed = 0;
         skid = 0;
         speed = 0;
         this.trackPos = 0;
         // Distance-like values appear to use a fixed-point scale, for example a z of
         // 400000.
         this.prevZ = 50000;
        this.fuel = 0;
        this.prevX = 0;
            this.rank = 0;
            this.kind = 1;
            this.z = 400000;
        this.flash = 0;
        this.spinTimer = 0;
        this.crashTimer = 0;
        this.crashStage = 0;
        this.passed = false;   
            this.hits = 50;
    }




}
