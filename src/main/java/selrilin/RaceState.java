package selrilin;

/**
 * RaceState - Road Fighter race session state.
 */
class RaceState {

    /**
     * Times and distances are kept as longs.
     */
    long timeLeft, lastTime;
    long coinsCollected;
    long startTime, elapsedTime, totalTime, bestTime;
    long nextThreshold;
    long distance;
    long fuel, bonus;
    int lives, speedLevel;               // Player lives and current speed setting
    long maxDistance;  
    long lapTime;
    
    int gearIndex, stageIndex;
    long timerStart;
    int checkpoint, laps;
    int maxSpeed;
    boolean ended;
    boolean paused;
    boolean collided = false;

    public RaceState() {
         startTime = 0;
         elapsedTime = 0;
         totalTime = 0;
         this.bestTime = 0;
         // Distance-like values appear to use a fixed-point scale, for example a maxDistance of
         // 400000.
         this.nextThreshold = 50000;
        this.fuel = 0;
        this.bonus = 0;
            this.lives = 0;
            this.speedLevel = 1;
            this.maxDistance = 400000;
        this.gearIndex = 0;
        this.stageIndex = 0;
        this.timerStart = 0;
        this.checkpoint = 0;
        this.paused = false;   
            this.maxSpeed = 50;
    }




}
