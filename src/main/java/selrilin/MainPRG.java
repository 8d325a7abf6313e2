/*
 * Runs a top-down road racing game as a MIDlet on one background thread: startApp builds a
 * GameView canvas and starts run, which loads assets and loops over a menu, and pressing 0 calls
 * setupStage, which plays stage after stage through runRace until the game ends. Each runRace
 * frame scrolls a stack of road rows (drawRoad, refilled by updateRoadRow), moves and draws up to
 * six cars with updateCar, resolves collisions, draws the HUD and reads input. All state lives in
 * shared fields: cars is indexed from 1 with car 1 as the player, roadRows has row 0 as the
 * newest, topmost row, and pauseRequested is set by pauseApp and polled by each loop. World x
 * values and road edges are in hundredths of a screen pixel, divided by 100 when drawn.
 */
package selrilin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {

    /**
     * Set only on the first startApp call.
     */
    private Display display;
    /**
     * Canvas wrapper through which every image, text, key, pointer and sound call in this class
     * goes.
     */
    public GameView view;
    /**
     * Counts startApp calls; only the first one builds the view and starts the game thread.
     */
    public int startCount=0;
    public int centerX=0;
    public int centerY=0;
    /**
     * Set by pauseApp and by any later startApp; the menu, race and results loops poll it and run
     * pauseLoop, which clears it.
     */
    boolean pauseRequested=false;
    /**
     * Recomputed each frame by updateHeadlights; while true, updateCar makes a car close in front
     * of the player move aside.
     */
    boolean headlightsOn=true;
    /**
     * True once the player is within 30000 of stageLength; the camera and road scroll stop and
     * steerPlayer accelerates by itself.
     */
    boolean lapEnding=false;
    /**
     * In fog drawRoadObjects blacks out all but the headlight cone and updates the player itself,
     * so updateAllCars skips car 1.
     */
    boolean fogged=false;
    /**
     * Wet levels draw rain drops each frame; snow levels draw the drifting flakes kept in
     * sparkX/sparkY.
     */
    boolean wetRoad=false;
    boolean snowRoad=false;
    /**
     * Set to 15 by a headlight flash and lowered by 3 a frame to -15; steerPlayer allows a new
     * flash only below -10.
     */
    int headlightTimer=0;
    /**
     * Snowflake positions; initSparks fills indices 1 to 10 and drawWeather moves and draws 1 to
     * 5.
     */
    int[] sparkX=new int[52];
    int[] sparkY=new int[52];
    /**
     * The loading bar fills loadProgress/loadTotal of its width, one step per drawLoadingBar call.
     */
    int loadTotal=0;
    int loadProgress=0;
    /**
     * Fuel cars spawned this stage; the next one comes once the player passes (fuelCarCount+1)
     * quarters of stageLength.
     */
    int fuelCarCount=0;
    /**
     * A rival (kind 6) spawns once the player passes (overtakeLimit+1) sevenths of stageLength;
     * each spawn raises it by one and each rival left far behind... ahead of the player lowers it.
     */
    int overtakeLimit=0;
    /**
     * Stage 0 to 4; picks the road images and the ground colour and wraps back to 0 after stage 5.
     */
    int stageIndex=0;
    /**
     * Level 0 to 14; sets traffic variety, weather and stage length in setupStage.
     */
    int level=0;

    /**
     * Nonzero ends the game after the current stage; set when fuel runs out, when # quits a race,
     * and after the last or demo stage.
     */
    int outOfFuel=0;
    /**
     * Rises by 3 on blink frames while out of fuel; runRace stops once it passes 50.
     */
    int outOfFuelTimer=0;
    /**
     * Number of visible frames the rank message stays on the HUD after a rank change.
     */
    int rankTimer=0;
    /**
     * Replaced in setupStage by 750000 + 25000 * level.
     */
    long stageLength=0x493e0L; // 300000
    /**
     * World z the screen is drawn from; follows the player until lapEnding, and every car's screen
     * depth is cameraDistance - z - view.height.
     */
    long cameraDistance=0;
    /**
     * Edges of the newest row saved when a curve segment starts; updateRoadRow compares the
     * current newest row with them to pick the warning sign.
     */
    long targetLeft=0;
    long targetRight=0;
    long targetCenter=0;
    /**
     * Counts 55 per race frame, in the milliseconds formatTime expects, whatever the real frame
     * time.
     */
    long lapTime=0;
    /**
     * Menu frame counter running 0 to 200: below 100 the start prompt blinks, above it the key
     * legend shows.
     */
    long frameTick=0;
    /**
     * Blink phase; the menu and pause loops step it 0 to 10 by 2, while runRace resets it above 5
     * so draw calls see 0, 2 and 4.
     */
    int animFrame=0;
    /**
     * Rows left until the next right-hand sign may be placed; spawnCounterB does the same for the
     * left.
     */
    int spawnCounterA=0;
    int spawnCounterB=0;
    /**
     * Rises by 2 a frame to 70 before raceActive is set, so cars stand still for 35 frames.
     */
    int startupTicks=0;
    int raceActive=0;
    /**
     * Road shape 0 to 4 chosen at random for each segment; 0 is straight.
     */
    long curveMode=0;
    /**
     * Rows left in the current curve segment, lowered by 2 per new row; segmentEnd keeps its
     * starting value.
     */
    long segmentTimer=50;
    long segmentEnd=0;
    /**
     * 0 for none, 1 left edge moved inward, 2 right edge moved inward, 3 both; drawRoadWarning
     * draws sprite spriteBase + alertKind.
     */
    int alertKind=0;
    // image indices (asset base numbering)
    int roadTileBase=40;
    /**
     * Car kind k is drawn from image carTileBase + 2*(k-1), filled in playGame.
     */
    int carTileBase=70;
    int spriteBase=10;

    /**
     * Random traffic kinds come from randomLong(maxCars-1)+2; setupStage sets it to 4 + level,
     * capped at 13.
     */
    int maxCars=0;
    /**
     * Only recycled cars with an index up to this value stay active.
     */
    int maxRivals=0;

    /**
     * playGame creates rows 0 to 13; drawRoad shows rows 0 to 8 top to bottom and shifts each row
     * one index down as the road scrolls.
     */
    RoadRow[] roadRows=new RoadRow[15];
    /**
     * Car 1 is the player, cars 2 to 6 race on the road, and playGame creates entries 1 to 13.
     */
    CarState[] cars=new CarState[15];

    // a second start means the midlet resumes after a pause
    public void startApp() {
        startCount++;
        // A later call only asks for the pause screen, so the running game thread picks it up and
        // waits for #.
        if(startCount<2){
            display = Display.getDisplay(this);
            view = new GameView(this);
            view.checkRegistration("002");

            // A failure to show the canvas is ignored and the game thread starts anyway.
            try {
                display.setCurrent(view);
                view.status="";
            } catch (Exception e) {
            }
            // The game runs on its own thread so startApp can return to the platform.
            new Thread(this).start();
        }else{
            pauseRequested=true;
        }
    }

    // the main loop
    public void run() {
        // playGame holds the entire game; it returns only after notifyDestroyed.
        playGame();
    }

    // called if the user leaves the midlet (takes a call, press HOME etc..)
    public void pauseApp() {
        view.status = "pauseapp";
        pauseRequested=true;
        // Only flags the pause here; the game thread shows the pause screen when it next polls
        // pauseRequested.
        notifyPaused();
    }

    // pause screen, waits for # to resume
    public void pauseLoop() {
        view.clearScreen();
        // Sound is switched off for the pause and restored to its former setting afterwards.
        boolean soundState=view.soundOn;
        view.soundOn=false;
        boolean done=false;
        // Clears a # press already held so it does not end the pause on the first frame.
        view.releaseKey(Canvas.KEY_POUND);
        while(done==false){
            view.beginFrame();
            animFrame=animFrame+2;
            if(animFrame>10){
                animFrame=0;
            }
            // Draws the menu picture aligned to the bottom of the screen behind the pause text.
            view.drawImage(spriteBase+0, 0, view.bottomY - view.sprites[spriteBase+0].getHeight());
            view.drawText(1, view.width>>1, (view.height>>1)+25, "pause", 0);
            if( view.isKeyDown(Canvas.KEY_POUND)){
                done=true;
                view.releaseKey(Canvas.KEY_POUND);
            }
            view.endFrame();
            view.pause(170);
        }
        // Fades to black so the loop that called pauseLoop resumes from a cleared screen.
        fadeScreen(0,0,0);
        view.clearScreen();
        view.soundOn=soundState;
        pauseRequested=false;
    }

    public void destroyApp(boolean unconditional) {
    }

    // game main routine
    public void playGame() {
        int i;
        boolean menuDone=false;

        // Rows need objects before resetRoadRows and drawRoad write their fields.
        for(i=0;i<=13;i++){
            roadRows[i]=new RoadRow();
        }
        cars[0]=new CarState();

        view.initBuffer();
        centerX=view.width>>1;
        centerY=view.height>>1;

        view.loadImage(2, "/pics/Acc/loading");
        // drawLoadingBar is called exactly 12 times below, so the bar ends full.
        loadTotal=12;
        loadProgress=0;
        drawLoadingBar();

        view.timer=0;
        view.checkpointLevel=0;
        view.level=1;
        drawLoadingBar();

        view.soundLevels[1]=(long)20;
        view.soundLevels[2]=(long)25;
        view.soundLevels[3]=(long)15;
        view.soundLevels[4]=(long)40;
        view.soundLevels[5]=(long)30;
        view.soundLevels[6]=(long)10;
        view.soundLevels[7]=(long)5;
        view.soundLevels[9]=(long)5;
        view.soundLevels[10]=(long)5;

        targetLeft=roadRows[1].leftEdge;
        targetRight=roadRows[1].rightEdge;
        targetCenter=roadRows[1].center;
        // 13 here makes the loop below load all car images; setupStage later sets it per level.
        maxCars=13;
        maxRivals=3;

        drawLoadingBar();
        view.loadImage(spriteBase+0, "/pics/Acc/menu_01"); //0
        drawLoadingBar();
        view.loadImage(spriteBase+1, "/pics/Acc/CartR_01");
        view.loadImage(spriteBase+2, "/pics/Acc/CartL_01");
        drawLoadingBar();
        view.loadImage(spriteBase+3, "/pics/Acc/CartS_01");
        view.loadImage(spriteBase+4, "/pics/Acc/Distance");
        drawLoadingBar();
        view.loadImage(spriteBase+7, "/pics/Acc/RoadSign");  //007
        view.loadImage(spriteBase+9, "/pics/Acc/fari");   //009
        drawLoadingBar();
        view.loadImage(spriteBase+10, "/pics/cars/cars_01_crash"); //010
        view.loadImage(spriteBase+11, "/pics/cars/cars_01_R30"); //011
        drawLoadingBar();
        view.loadImage(spriteBase+18, "/pics/cars/cars_01_R330"); //018
        drawLoadingBar();
        view.loadImage(spriteBase+20, "/pics/Acc/goccia"); //020
        view.loadImage(spriteBase+21, "/pics/Acc/fiocco"); //021
        drawLoadingBar();
        view.loadImage(spriteBase+22, "/pics/Acc/fari2"); //022
        view.loadImage(spriteBase+23, "/pics/Acc/Flag");   //023
        drawLoadingBar();
        view.loadImage(spriteBase+24, "/pics/Acc/final");  //024
        drawLoadingBar();
        initSparks();

        // The loading picture in slot 2 is no longer drawn once loading ends, so it is released
        // for garbage collection.
        view.sprites[2]=null;
        System.gc();

        // Cars
        for(i=1;i<=this.maxCars;i++){
            // Kind i is loaded into slot carTileBase + 2*(i-1) from a two-digit name: i = 3 loads
            // "/pics/cars/cars_03" into slot 74.
            cars[i]=new CarState();
            if(i< 10){
                view.loadImage(carTileBase+0+(i-1)*2, ("/pics/cars/cars_0" + i + ""));
            }else{
                view.loadImage(carTileBase+0+(i-1)*2, ("/pics/cars/cars_" + i + ""));
            }
            cars[i].kind=i;
        }

        // Checking user registration:
        boolean checked=true;
        // With checked true the expression reduces to view.isRegistered().
        view.registered= !checked | checked & view.isRegistered();
        if(view.registered==false){
            view.showAppCode();
        }
        fadeScreen(0,0,0);
        view.clearScreen();

        // Menu Loop:
        while(menuDone==false){
            // Runs until # is pressed; pressing 0 plays one full game inside setupStage and comes
            // back here.
            view.beginFrame();
            animFrame=animFrame+2;
            if(animFrame>10){
                animFrame=0;
            }
            view.drawSprite(spriteBase+0, view.width >> 1, view.height >> 1);
            frameTick=frameTick+1;
            // Prompt on frames 0 to 99, legend on 100 to 200, then frameTick resets and the prompt
            // returns.
            if(frameTick< 100){
                if( animFrame>5 ){
                     view.drawText(1, view.offsetX+(view.width>>1), view.offsetY+(view.height>>1), "press 0 to start", 0);
                    }
            }else{
                // Legend column at one eighth of the width: key names at i, their actions 20
                // pixels right, rows 10 pixels apart.
                i=(view.width>>3) +view.offsetX;
                int pad=(view.height>>1) + view.offsetY;
                view.drawText(1, i+ 0, -40 + pad, "0", 1);
                view.drawText(1, i+ 0, -30 + pad, "4", 1);
                view.drawText(1, i+ 0, -20 + pad, "5", 1);
                view.drawText(1, i+ 0, -10 + pad, "6", 1);
                view.drawText(1, i+ 0, 0 + pad, "7", 1);
                view.drawText(1, i+ 0, 10 + pad, "9", 1);
                if(view.registered==false){
                    view.drawText(1, i+ 0, 20 + pad, "*", 1);
                }
                 view.drawText(1, i+ 0, 30 + pad, "#", 1);
                 view.drawText(1, i+ 20, -40 + pad, "start", 1);
                 view.drawText(1, i+ 20, -30 + pad, "gas", 1);
                 view.drawText(1, i+ 20, -20 + pad, "left", 1);
                 view.drawText(1, i+ 20, -10 + pad, "right", 1);
                 view.drawText(1, i+ 20, 0 + pad, "headlights", 1);
                 view.drawText(1, i+ 20, 10 + pad, "sound on-off", 1);
                if(((animFrame>5) & (view.registered==false))){
                     view.drawText(1, i+ 20, 20 + pad, "registration", 1);
                    }
                 view.drawText(1, i+ 20, 30 + pad, "exit", 1);
            }
            if(frameTick>200){
                frameTick=0;
            }
            if( view.isKeyDown(42) ){ // 42 -> *
                view.releaseKey(42);
                // After the registration screen returns, status is read again and keys and drawing
                // are reset so the menu redraws cleanly.
                view.runRegistration();
                view.registered=view.isRegistered();
                view.releaseAllKeys();
                view.clearScreen();
                view.drawEnabled=true;
            }
            if( view.isKeyDown(Canvas.KEY_NUM9) ){
                view.soundOn=!view.soundOn;
                view.releaseKey(Canvas.KEY_NUM9);
            }
            if(  view.isKeyDown(Canvas.KEY_NUM0) ){
                view.playSound(4, 100, 50, 1);
                view.releaseKey(Canvas.KEY_NUM0);
                // Blocks until the whole game ends, then fades back to the menu.
                setupStage();
                fadeScreen(0,0,0);
                view.clearScreen();
            }
            view.endFrame();
            view.pause(125);
            if(pauseRequested){
                pauseLoop();
            }
            if( view.isKeyDown(Canvas.KEY_POUND) ){
                menuDone=true;
                view.releaseKey(Canvas.KEY_POUND);
            }
        }
        // # leaves the menu: a fade to white, then the MIDlet ends.
        fadeScreen(0xff,0xff,0xff);
        notifyDestroyed();
    }

    /**
     * Splits millis into minutes, seconds and hundredths, each padded to two digits: 83456 gives
     * 1, 23 and 45, shown as "01:23:45".
     */
    public String formatTime(long millis) {
        long minutes = millis / 60000;
        long rest = millis - minutes * 60000;
        long seconds = rest / 1000;
        long hundredths = (rest - seconds * 1000) / 10;

        String minText;
        if (minutes < 10) {
            minText = "0" + String.valueOf(minutes);
        } else {
            minText = "" + String.valueOf(minutes);
        }

        String secText;
        if (seconds < 10) {
            secText = "0" + String.valueOf(seconds);
        } else {
            secText = "" + String.valueOf(seconds);
        }

        String hundText;
        if (hundredths < 10) {
            hundText= "0" + String.valueOf(hundredths);
        } else {
            hundText= "" + String.valueOf(hundredths);
        }
        return new StringBuffer().append(minText).append(":").append(secText).append(":").append(hundText).toString();
    }

    /**
     * Scale-out effect + score table display. Used both after completing a
     * stage and on "GAME OVER".
     */
    public void showResults() {
        // The player car sprite climbs the progress table from its stage row by one pixel a frame,
        // then the flag, result text, score and rank appear in turn; the loop waits for # or 5.
        int i;
        long scrollEnd;
        long scroll;
        long tick=0;
        boolean done=false;
        // The car climbs 20 pixels per whole stage: stageIndex 1 at half the stage starts scroll
        // at 6000 and stops at 5000, so the sprite goes from y 65 to 55 over 10 frames.
        scrollEnd=8000-(2000 * stageIndex)-(2000 * cars[1].z/stageLength);
        scroll=8000-(2000 * stageIndex);
        fadeScreen(0,0,0);
        view.clearScreen();
        while(done==false){
            view.beginFrame();
            view.drawSprite(spriteBase+24, view.width>>1, view.height>>1);
            i=(int)scroll;
            view.drawSprite(carTileBase+0, centerX, (i/100)+5);

            // Scrolling and the text timeline do not overlap; tick only counts once the car has
            // stopped.
            if(scroll>scrollEnd){
                scroll=scroll-100;
            }else{
                tick=tick+1;
                animFrame=animFrame+2;
                if(animFrame>10){
                    animFrame=0;
                }
                view.drawSprite(spriteBase+23, centerX, centerY);
                // After 10 ticks a game or demo end is shown when outOfFuel is set, otherwise the
                // lap time.
                if(tick>10){
                    if(outOfFuel>0){
                        if( animFrame>5 ){
                            if(view.registered==true){
                                view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-25, "game over", 0);
                            }else{
                                view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-25, "demo over", 0);
                            }
                        }
                    }else{
                        view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-25, "lap: " + formatTime(lapTime), 0);
                    }
                }
                // Score appears after 50 ticks and rank after 100, so the texts come in one by
                // one.
                if(tick>50){
                    view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-10, ("score: " + cars[1].score), 0);
                }
                // After a finished stage the rank blinks; otherwise it is shown steady as the
                // final rank.
                if(tick>100){
                    if(cars[1].finished==true){
                        if( animFrame>5 ){
                            view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)+25, ("rank:" + cars[1].rank), 0);
                        }
                    }else{
                        view.drawText(1,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)+25, ("final rank: " + cars[1].rank), 0);
                    }
                }
            }
            view.drawText(1,  view.offsetX+3,  view.offsetY+3, "Progress Table", 1);
            drawTableHeader();
            view.endFrame();
            view.pause(170);
            if(pauseRequested){
                pauseLoop();
            }
            // Both keys are released so the press does not also act on the next screen.
            if(view.isKeyDown(Canvas.KEY_POUND) | view.isKeyDown(Canvas.KEY_NUM5)){
                done=true;
                view.releaseKey(Canvas.KEY_POUND);
                view.releaseKey(Canvas.KEY_NUM5);
            }
        }
    }

    private void drawTableHeader() {
        int s;
        // One heading a stage, at the height showResults gives that stage's row.
        for(s=0;s<5;s++){
            // Stage 1 heads y 85 and stage 5 y 5, matching the car height showResults starts from
            // for each stage.
            view.drawText(1, view.rightX, ((8000-(2000*s))/100)+5, ""+(s+1), -1);
        }
    }

    /**
     * Resets the road rows to a straight road.
     */
    public void resetRoadRows() {
        // Sets rows 0 to 12 to the same edges as curve mode 0, so a new stage starts on a straight
        // road.
        int i;
        for(i=12;i>=0;i--){
            roadRows[i].leftEdge=-2500;
            roadRows[i].rightEdge=2500;
            roadRows[i].center=-1800;
            roadRows[i].lastRight=0;
            roadRows[i].lastLeft=0;
            roadRows[i].rightSign=0;
            roadRows[i].leftSign=0;
        }
    }

    /**
     * Setup and Loop of a stage.
     */
    public boolean setupStage() {
        // Plays one game: each pass loads the stage images, sets up the grid and level options,
        // runs a race and shows results, until the game ends; it then returns true.
        boolean stageDone=false;
        outOfFuel=0;
        outOfFuelTimer=0;
        stageIndex=0;
        level=0;
        // Rank and score are set only here and survive resetCar, so they carry from stage to
        // stage.
        cars[1].rank=30;
        cars[1].score=0;
        while(stageDone==false){
            // Image names end in the stage digit and 1: stageIndex 2 loads "/pics/road/Road_21".
            view.loadImage(roadTileBase+0, ("/pics/road/Road_" + stageIndex + "1"));
            view.loadImage(roadTileBase+1, ("/pics/road/GrsR_" + stageIndex + "1"));
            view.loadImage(roadTileBase+2, ("/pics/road/GrsL_" + stageIndex + "1"));
            // A sign value s is drawn from slot roadTileBase+9+s, so sign values 1 and 2 use these
            // two images.
            view.loadImage(roadTileBase+10, ("/pics/road/obj_" + stageIndex + "1"));
            view.loadImage(roadTileBase+11, ("/pics/road/obj_" + stageIndex + "2"));
            // Starting grid: the player at x 1250, z 0, and rivals (kind 6) in alternate lanes in
            // rows at z 0, 3000 and 6000, with target speeds rising from 2800 to 3000.
            resetCar(1);
                cars[1].x=1250;
                cars[1].z=0;
                cars[1].targetSpeed=2600;
                cars[1].kind=1;
                cars[1].active=true;
            resetCar(2);
                cars[2].x=-1250;
                cars[2].z=0;
                cars[2].targetSpeed=2800;
                cars[2].kind=6;
                cars[2].active=true;
            resetCar(3);
                cars[3].x=1250;
                cars[3].z=3000;
                cars[3].targetSpeed=2800;
                cars[3].kind=6;
                cars[3].active=true;
            resetCar(4);
                cars[4].x=-1250;
                cars[4].z=3000;
                cars[4].targetSpeed=2900;
                cars[4].kind=6;
                cars[4].active=true;
            resetCar(5);
                cars[5].x=1250;
                cars[5].z=6000;
                cars[5].targetSpeed=2900;
                cars[5].kind=6;
                cars[5].active=true;
            resetCar(6);
                cars[6].x=-1250;
                cars[6].z=6000;
                cars[6].targetSpeed=3000;
                cars[6].kind=6;
                cars[6].active=true;

            startupTicks=0;
            raceActive=0;
            fuelCarCount=0;
            // At 5 the first rival respawn needs the player past 6/7 of the stage, unless rivals
            // left ahead lower it first.
            overtakeLimit=5;
            rankTimer=20;
            // Settings based on level:
            maxCars=4+level;
            if(maxCars>13){
                maxCars=13;
            }
            // Cars 4 to 6 start active but drop out once recycled, since only indices up to
            // maxRivals stay active.
            maxRivals=3;
            if(maxRivals>6){
                maxRivals=6;
            }
            // Weather per level: snow on 3 and 13, fog on 4, 7 and 11, rain on 2, 5 and 14.
            snowRoad= (level==3) | (level==13);
            fogged= (level==4) | (level==7) | (level==11);
            wetRoad= (level==2) | (level==5) | (level==14);
            // Level 0 runs 750000 units and each level adds 25000, so level 14 runs 1100000.
            stageLength=((15*50)*1000)+level*25000;
            lapEnding=false;
            resetRoadRows();
            // Stage Loop
            runRace();
            // runRace has returned; running out of fuel or quitting with # ends the game after the
            // results.
            if(outOfFuel>0){
                showResults();
                stageDone=true;
            }
            // A finished stage shows results and moves to the next level and stage.
            if(cars[1].finished==true){
                showResults();
                level=level + 1;
                // past level 14, or in the demo, the game ends:
                if( (level>14) | (view.registered==false)){
                    // outOfFuel is set so this second results screen shows the game or demo end
                    // text, and the loop stops.
                    outOfFuel=1;
                    showResults();
                    stageDone=true;
                }
                // After stage 5 play returns to stage 1 with rank reset to 30, while the level
                // keeps rising.
                stageIndex=stageIndex+1;
                if(stageIndex>4){
                    stageIndex=0;
                    cars[1].rank=30;
                }
            }
        }
        return true;
    }

    /**
     * Puts a car back to defaults: standing still, z 50000, a full tank of 480000, no crash, skid
     * or spin, and active; score, rank and trackPos are left as they are.
     */
    public void resetCar(int carIndex) {
        cars[carIndex].x=0;
        cars[carIndex].y=0;
        cars[carIndex].speed=0;
        cars[carIndex].lateralSpeed=0;
        cars[carIndex].z=50000;
        cars[carIndex].lastRank=0;
        cars[carIndex].hits=0;
        cars[carIndex].kind=1;
        cars[carIndex].fuel=480000;
        cars[carIndex].crashStage=0;
        cars[carIndex].crashTimer=0;
        cars[carIndex].skid=0;
        cars[carIndex].spinTimer=0;
        cars[carIndex].finished=false;
        cars[carIndex].active=true;
    }

    /**
     * Picks the curvature and signs of the newest road row.
     */
    public void updateRoadRow() {
        // Called by drawRoad each time a new row enters at the top; it sets the warning, may start
        // a new curve segment, moves row 0's edges one step toward the current shape and places
        // its signs.
        long targetLeft2=0;
        long targetRight2=0;
        long targetCenter2=0;
        // Each new row takes 2 off the segment, so a segment of 55 lasts 28 rows.
        segmentTimer=segmentTimer-2;
        alertKind=0;

        // Warning is only set on the first 7 rows of a segment (timer 2 to 14 below its start),
        // comparing with the edges saved when it began.
        if(segmentTimer>(segmentEnd-15)){
            if( ((targetLeft < roadRows[0].leftEdge)) ){
                alertKind=1;
            }
            if( ((targetRight > roadRows[0].rightEdge)) ){
                alertKind=2;
            }
            if( (((targetLeft < roadRows[0].leftEdge)) & ((targetRight > roadRows[0].rightEdge)) ) ){
                alertKind=3;
            }
        }
        // Segment over: save the current edges for the next warning and pick a new shape and a
        // length of 55 plus a random amount.
        if(segmentTimer<=0){
            targetLeft=roadRows[0].leftEdge;
            targetRight=roadRows[0].rightEdge;
            targetCenter=roadRows[0].center;
            curveMode=view.randomLong(5);
            segmentTimer=55+view.randomLong(25);
            segmentEnd=segmentTimer;
        }
        // The last 100000 units of a stage are always straight.
        if(cars[1].z>stageLength-100000){
            curveMode=0;
        }
        // Target left edge, right edge and tile centre for each shape; mode 3 narrows the road
        // from the left and mode 4 from the right.
        if(curveMode==0) {
            targetLeft2 = -2500;
            targetRight2 = 2500;
            targetCenter2 = -1800;
        }

        if(curveMode==1) {
            targetLeft2 = -3200;
            targetRight2 = 3500;
            targetCenter2 = -700;
        }

        if(curveMode==2) {
            targetLeft2 = -3500;
            targetRight2 = 3200;
            targetCenter2 = -1000;
        }

        if(curveMode==3) {
            targetLeft2 = -700;
            targetRight2 = 2500;
            targetCenter2 = -1800;
        }

        if(curveMode==4) {
            targetLeft2 = -2500;
            targetRight2 = 700;
            targetCenter2 = -3600;
        }

        // Each edge moves 100 units per row toward its target by view.sign of the gap, so bends
        // form gradually; with a unit sign, mode 3's left edge takes 18 rows to go from -2500 to
        // -700.
        roadRows[0].leftEdge=roadRows[0].leftEdge+100*view.sign(targetLeft2-roadRows[0].leftEdge);
        roadRows[0].rightEdge=roadRows[0].rightEdge+100*view.sign(targetRight2-roadRows[0].rightEdge);
        roadRows[0].center=roadRows[0].center+100*view.sign(targetCenter2-roadRows[0].center);
        System.out.println("" + curveMode);
        roadRows[0].rightSign=0;
        // When the counter runs out the row gets a random sign value and the counter restarts a
        // random number of rows plus 2 later.
        if(spawnCounterA<=0){
            roadRows[0].rightSign=view.randomLong(3);
            spawnCounterA=(int) view.randomLong(3);
            spawnCounterA=spawnCounterA+2;
        }else{
            spawnCounterA=spawnCounterA-1;
        }
        roadRows[0].leftSign=0;
        if(spawnCounterB<=0){
            roadRows[0].leftSign=view.randomLong(3);
            spawnCounterB=(int) view.randomLong(3);
            spawnCounterB=spawnCounterB+2;
        }else{
            spawnCounterB=spawnCounterB-1;
        }
        // Copies of the edges that travel down with the row and set where drawRoadObjects places
        // its signs.
        roadRows[0].lastRight=roadRows[0].rightEdge;
        roadRows[0].lastLeft=roadRows[0].leftEdge;
    }

    /**
     * Blinks the curve warning in the middle of the screen; in a race animFrame is 0, 2 or 4, so
     * it shows one frame in three.
     */
    public void drawRoadWarning() {
        if(view.drawEnabled==false){
            return;
        }
        if( ((alertKind!=0) & (animFrame > 2)) ){
            view.drawSprite(spriteBase + alertKind, centerX, centerY);
        }
    }

    /**
     * Scatters flakes 1 to 10 over the whole screen.
     */
    public void initSparks() {
        int i;
        for(i=1;i<=10;i++){
            sparkX[i]=(int) view.randomLong(view.width);
            sparkY[i]=(int) view.randomLong(view.height);
        }
    }

    /**
     * Rain is redrawn at new random spots each frame; snow keeps positions so the flakes drift.
     */
    public void drawWeather() {
        if(view.drawEnabled==false){
            return;
        }
        int i;
        if(wetRoad==true){
            for(i=1; i<=5;i++){
                view.drawSprite(spriteBase+20, view.offsetX+(int) view.randomLong(view.width), view.offsetY+(int) view.randomLong(view.height));
            }
        }
        if(snowRoad==true){
            for(i=1; i<=5;i++){
                sparkX[i]=sparkX[i]+(int)view.randomLong(3);
                // Flakes fall faster with player speed: speed 2560 adds 10 pixels a frame.
                sparkY[i]=sparkY[i]+(int)view.randomLong(3)+((int)cars[1].speed>>8);
                // A flake past the right or bottom edge wraps back to 0 on that axis.
                if(sparkX[i]>view.width){
                    sparkX[i]=0;
                }
                if(sparkY[i]>view.height){
                    sparkY[i]=0;
                }
                view.drawSprite(spriteBase+21, view.offsetX+sparkX[i], view.offsetY+sparkY[i]);
            }
        }
    }

    /**
     * Draws signs on rows 1 to 8 at the road tile row height less 12 pixels, then applies fog.
     */
    public void drawRoadObjects() {
        int i;
        if(view.drawEnabled==false){
            return;
        }
        for(i=1; i<=8;i++){
            if(roadRows[i].rightSign!=0){
                // A right sign goes at the row's lastLeft edge, moved left by half its width; a
                // left sign goes at lastRight, moved right by half its width.
                int t = roadTileBase+9+(int)roadRows[i].rightSign;
                view.drawSprite(t,
                                centerX+(int)(roadRows[i].lastLeft/100) - (view.imageWidth(t) >>1),
                                (i*11)+(int)(cars[1].trackPos>>7)-35 );
            }
            if(roadRows[i].leftSign!=0){
                int t = roadTileBase+9+(int)roadRows[i].leftSign;
                view.drawSprite(t,
                                centerX+(int)(roadRows[i].lastRight/100)+(view.imageWidth(t) >>1),
                                (i*11)+(int)(cars[1].trackPos>>7)-35 );
            }
        }
        int fx,fy, fx1, fy1, fx2, fy2;
        if( fogged ){
            // player car position:
            fx = (int)(cars[1].x/100);
            // The cone is placed on the player's screen position, 20 pixels below the car's world
            // y.
            fy = (int)(cars[1].y/100);
            if( cars[1].spinTimer<5 ) {
                // black out everything around the headlight cone
                fx1 = fx+centerX-(view.imageWidth(spriteBase + 9) >>1);
                // fx1..fy2 is the cone image's box; the four rectangles below fill the screen
                // outside it, so only the cone area stays visible.
                fy1 = fy+20-(view.imageHeight(spriteBase + 9) >>1);
                fx2 = fx + centerX + (view.imageWidth(spriteBase + 9) >>1);
                fy2 = fy + 20 + (view.imageHeight(spriteBase + 9) >>1);
                i = spriteBase + 9;
                view.drawSprite( i, fx + centerX, fy + 20);
                view.offscreenGraphics.setColor(0,0,0);
                view.fillRect(0,0, view.width, fy1);
                view.fillRect(0,fy2, view.width, view.height-fy2);
                view.fillRect(0,fy1, fx1, fy2-fy1);
                view.fillRect(fx2,fy1, view.width-fx2, fy2-fy1);
            }else{
                // While spinning (spinTimer 5 or more) the whole play area goes black.
                view.offscreenGraphics.setColor(0,0,0);
                view.fillRect(0,0, view.width, view.height);
            }
            // The player is updated and drawn after the blackout so it stays visible; this is why
            // updateAllCars skips car 1 in fog.
            updateCar(1);
        }
    }

    public void updateHeadlights() {
        // headlightTimer, set to 15, falls by 3 a frame down to -15, so headlightsOn holds for
        // 5 frames and a new flash, which needs below -10, is possible 9 frames
        // after the last.
        headlightsOn = headlightTimer>0;
        if(headlightTimer>-15){
            headlightTimer=headlightTimer-3;
        }
        if(headlightsOn){
            boolean visible = headlightTimer>=-7;
            if( (cars[1].spinTimer<5) & visible ){
                // Draws the beam ahead of the player's car, hidden while it spins.
                view.drawSprite(spriteBase+22, (int)(cars[1].x/100+centerX), (int)(cars[1].y/100+35));
            }
        }
    }

    public void drawRoad() {
        int i;
        // One row is 1408 units of trackPos, and trackPos>>7 gives the row's pixel offset, so rows
        // slide 0 to 11 pixels (1408/128 = 11) before shifting; the loop handles several rows in
        // one frame.
        while(cars[1].trackPos>1408){
            cars[1].trackPos=cars[1].trackPos-1408;
            // shift every row one step down
            for(i=8;i>=0;i--){
                // Copying from row 8 down to row 0 moves each row before it is overwritten; row 0
                // is then refilled by updateRoadRow.
                roadRows[i+1].leftEdge=roadRows[i].leftEdge;
                roadRows[i+1].rightEdge=roadRows[i].rightEdge;
                roadRows[i+1].center=roadRows[i].center;
                roadRows[i+1].lastRight=roadRows[i].lastRight;
                roadRows[i+1].lastLeft=roadRows[i].lastLeft;
                roadRows[i+1].rightSign=roadRows[i].rightSign;
                roadRows[i+1].leftSign=roadRows[i].leftSign;
            }
            updateRoadRow();
        }
        int baseX=centerX;
        int tileX=0; //   center tile
        int rowY=0; //   row screen y
        int leftX=0; //   road left pos
        int prevRightX=0; //   road right pos of the previous row

        // Scrolling above runs even when drawing is off.
        if(view.drawEnabled==false){
            return;
        }

        // Rows are drawn top to bottom 11 pixels apart, each clipped from its own left edge to the
        // right edge of the row above.
        for(i=0; i<=8;i++){
            tileX=baseX+(int)(roadRows[i].center/100)-10;
            rowY=(i*11)+(int)(cars[1].trackPos>>7)-23;
            leftX=baseX+(int)(roadRows[i].leftEdge/100);
            view.offscreenGraphics.setClip(leftX,0, prevRightX-leftX, view.height-5);
            // Road tiles are 19 pixels apart and added leftward only while they still reach past
            // the left edge: with leftX 63 and tileX 60, tiles go at 79 and 60 but not 41.
            if( tileX+38>leftX ){
                view.drawImage(roadTileBase+0, tileX+19, rowY);
                if( tileX+19>leftX ){
                    view.drawImage(roadTileBase+0, tileX+0, rowY);
                    if( tileX-0>leftX ){
                        view.drawImage(roadTileBase+0, tileX-19, rowY);
                        if( tileX-19>leftX ){
                            view.drawImage(roadTileBase+0, tileX-38, rowY);
                        }
                    }
                }
            }
            // The right edge is saved for the next row's clip before the rightmost tile is drawn.
            prevRightX=baseX+(int)(roadRows[i].rightEdge/100);
            view.drawImage(roadTileBase+0, tileX+38, rowY);
        }
        // Back to the play area without its bottom 5 pixels.
        view.offscreenGraphics.setClip(0,0,view.width, view.height-5);
    }

    /**
     * Fuel is reduced by twice the amount: at speed 2500 the player uses (500 + 100) * 2 = 1200 a
     * frame, so a full 480000 lasts 400 frames.
     */
    public void consumeFuel( int carIndex, int amount ){
        cars[carIndex].fuel=cars[carIndex].fuel - (amount << 1);
    }

    /**
     * True when another active car among 2 to 6 is to this car's right by under 5000 in x and
     * within 6000 in z.
     */
    public boolean isCarAhead(int carIndex){
        int i;
        for(i=2;i<=6;i++){
            if((i!=carIndex) & (cars[i].active==true) & ((cars[i].x > cars[carIndex].x) & (cars[i].x < cars[carIndex].x+5000)) &
                    (cars[i].z > cars[carIndex].z-6000) & (cars[i].z < cars[carIndex].z+6000) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of isCarAhead: true when another active car is to the left by under 5000 within 6000
     * in z.
     */
    public boolean isCarBehind( int carIndex ){
        int i;
        for(i=2;i<=6;i++){
            if((i!=carIndex) & (cars[i].active==true) & ((cars[i].x < cars[carIndex].x) & (cars[i].x > cars[carIndex].x-5000)) &
                    (cars[i].z > cars[carIndex].z-6000) & (cars[i].z < cars[carIndex].z+6000) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one car for a frame: scores and advances it, reacts to headlights, steers traffic from
     * the rails, runs a crash sequence, respawns traffic that left the view window and draws it;
     * for car 1 it also moves the camera, applies drag and burns fuel.
     */
    public void updateCar(int carIndex){

        // Speed is never below 0 when the car moves.
        if(cars[carIndex].speed<0){
            cars[carIndex].speed=0;
        }
        cars[carIndex].prevZ=cars[carIndex].z;
        cars[carIndex].prevY=cars[carIndex].y;
        cars[carIndex].prevX=cars[carIndex].x;
        // y is screen depth from the camera: the player gives -view.height. The road row is 9 +
        // y/2000, truncated toward zero, so with a height of 208 the player is on row 9 and a car
        // 11000 ahead on row 4.
        cars[carIndex].y=cameraDistance-cars[carIndex].z-view.height;
        // road row the car is on
        long row=9+(cars[carIndex].y/2000);
        // Nothing moves or scores during the starting countdown.
        if(raceActive>0){
            // Score grows with speed squared: speed 2500 adds 125 a frame.
            cars[carIndex].score=cars[carIndex].score+((cars[carIndex].speed*cars[carIndex].speed)/50000);
            cars[carIndex].z=cars[carIndex].z+(cars[carIndex].speed>>1);
            lapEnding=false;
            // Road scroll stops in the last 30000 units, and lapEnding is then set for every car's
            // update.
            if(cars[1].z<stageLength-30000){
                cars[carIndex].trackPos=cars[carIndex].trackPos+(cars[carIndex].speed>>1);
            }else{
                lapEnding=true;
            }

            // overtake
            if( headlightsOn &
                (cars[carIndex].passed==false) &&
                (cars[carIndex].x>cars[1].x-700) & (cars[carIndex].x<cars[1].x+700) &
                (cars[carIndex].y<cars[1].y) & (cars[carIndex].y>cars[1].y-6500) &
                (row>0) & (row<12) ){
                // Reacts once per spawn: moves right unless within 1500 of the right edge, but if
                // that side is taken it speeds up by 600 instead.
                cars[carIndex].passed=true;
                if(cars[carIndex].x<roadRows[(int)row].rightEdge-1500){
                    cars[carIndex].lateralSpeed=800;
                }else{
                    cars[carIndex].lateralSpeed=-800;
                }
                if(cars[carIndex].lateralSpeed>0 & isCarAhead(carIndex)){
                    cars[carIndex].targetSpeed=cars[carIndex].targetSpeed+600;
                    cars[carIndex].lateralSpeed=0;
                }
                if(cars[carIndex].lateralSpeed<0 & isCarBehind(carIndex)){
                    cars[carIndex].targetSpeed=cars[carIndex].targetSpeed+600;
                    cars[carIndex].lateralSpeed=0;
                }
            }

            // Skid adds a steady sideways drift on top of the damped lateral speed.
            cars[carIndex].x=cars[carIndex].x+cars[carIndex].lateralSpeed+cars[carIndex].skid;
            // Traffic closes one twentieth of the gap to its target each frame: 2000 toward 2800
            // adds 40.
            if (carIndex!=1){
                // traffic
                cars[carIndex].speed=cars[carIndex].speed+(cars[carIndex].targetSpeed-cars[carIndex].speed)/20;
            }
        }

        if(carIndex==1){
             // player camera and speed:
            if(lapEnding==false){
                // Freezing the camera during lapEnding lets the player drive down the screen to
                // the finish.
                cameraDistance=cars[1].z;
            }
            // Drag of one twentieth against steerPlayer's +100 a frame holds top speed near 2000,
            // shown on the HUD as 250.
            if(cars[carIndex].skid==0){
                cars[carIndex].speed=cars[carIndex].speed-(cars[carIndex].speed/20);
            }
            // With an empty tank outOfFuel is set; steerPlayer then ignores input and drag stops
            // the car.
            if( cars[carIndex].fuel>0 ){
                consumeFuel(carIndex,(int) cars[carIndex].speed/5+100);
            }else{
                outOfFuel=1;
            }
        }

        // check collisions with guardrails, and other dangers:
        if( (row>0) & (row<12) ){
            // guardrails:
            if(cars[carIndex].x>roadRows[(int)row].rightEdge-1000){
                // Traffic within 1000 of the right edge is pushed back left in proportion: at
                // rightEdge-1000 lateral speed becomes -100.
                if(carIndex!=1){
                    cars[carIndex].lateralSpeed=-(cars[carIndex].x+2000-roadRows[(int)row].rightEdge)/10;
                }
            }
            // Past the edge a car loses a tenth of its speed and wobbles at random if still above
            // 500.
            if(cars[carIndex].x>roadRows[(int)row].rightEdge ){
                cars[carIndex].speed=cars[carIndex].speed-(cars[carIndex].speed/10);
                if (cars[carIndex].speed>500) {
                    cars[carIndex].lateralSpeed=cars[carIndex].lateralSpeed + view.randomLong(300)-100;
                }
                // More than 250 past the edge the car is held there; the player bounces back,
                // loses 2*(20000 + 5000*stageIndex) fuel, 40000 on stage 1, and starts a crash.
                if(cars[carIndex].x>roadRows[(int)row].rightEdge+250){
                    cars[carIndex].x=roadRows[(int)row].rightEdge+250;
                    if(carIndex==1){
                        cars[carIndex].lateralSpeed=-cars[carIndex].lateralSpeed;
                        consumeFuel(carIndex,(stageIndex*5000)+20000  );
                        cars[carIndex].crashStage=1;
                        view.playSound(1, 100, 50, 1);
                    }
                }
            }

            // Mirror of the right rail: at leftEdge+1000 traffic gets lateral speed +100 back
            // toward the road.
            if(cars[carIndex].x<roadRows[(int)row].leftEdge+1000){
                if (carIndex!=1) {
                    cars[carIndex].lateralSpeed=(roadRows[(int)row].leftEdge-(cars[carIndex].x-2000))/10;
                }
            }
            if(cars[carIndex].x<roadRows[(int)row].leftEdge ){
                cars[carIndex].speed=cars[carIndex].speed-(cars[carIndex].speed/10);
                if (cars[carIndex].speed> 500) {
                    cars[carIndex].lateralSpeed=cars[carIndex].lateralSpeed + view.randomLong(300)-100;
                }
                if(cars[carIndex].x<roadRows[(int)row].leftEdge-250){
                    cars[carIndex].x=roadRows[(int)row].leftEdge-250;
                    if(carIndex==1){
                        cars[carIndex].lateralSpeed=-cars[carIndex].lateralSpeed + 0;
                        // crash with guardrail:
                        consumeFuel(carIndex,  (stageIndex*5000)+20000  );
                        cars[carIndex].crashStage=1;
                        view.playSound(1, 100, 50, 1);
                    }
                }
            }
            // During a crash speed and lateral speed halve each frame; steerPlayer takes no input
            // until crashStage is 0 again.
            if(cars[carIndex].crashStage>0){
                cars[carIndex].skid=0;
                cars[carIndex].spinTimer=0;
                cars[carIndex].crashTimer=cars[carIndex].crashTimer+1;
                cars[carIndex].lateralSpeed = cars[carIndex].lateralSpeed - ( cars[carIndex].lateralSpeed>>1);
                cars[carIndex].speed=cars[carIndex].speed-(cars[carIndex].speed>>1);
                // After 40 frames the car goes to the middle of its row, as shifts bind after the
                // plus, and stage 10 shows it blinking until frame 71 ends the crash.
                if(cars[carIndex].crashTimer>40){
                    cars[carIndex].crashStage=10;
                    cars[carIndex].x = roadRows[(int)row].leftEdge + roadRows[(int)row].rightEdge >> 1;
                }
                if(cars[carIndex].crashTimer>70){
                    cars[carIndex].crashStage=0;
                    cars[carIndex].crashTimer=0;
                }
            }
        }

        // Last adjustments and car respawn:
        cars[carIndex].lateralSpeed = cars[carIndex].lateralSpeed - ( cars[carIndex].lateralSpeed>>1);
        // Traffic more than 11500 ahead or 5000 behind the player is respawned at the top.
        if(carIndex!=1){
            if((cars[carIndex].z>cars[1].z+11500) | (cars[carIndex].z<cars[1].z-5000) ){
                // A rival lost far ahead lowers overtakeLimit so the next rival spawns sooner.
                if(cars[carIndex].z>cars[1].z+7500 & cars[carIndex].kind==6){
                    overtakeLimit=overtakeLimit-1;
                }
                // A rival left behind gains the player a rank, never above 1, and shows it for 20
                // frames.
                if(cars[carIndex].z<cars[1].z-5000 & cars[carIndex].kind==6){
                    view.playSound(6, 100, 50, 1);
                    if(cars[1].rank>1){
                        cars[1].rank=cars[1].rank-1;
                    }
                    rankTimer=20;
                }
                // Draws kinds until one is neither the fuel car (13) nor a rival (6).
                cars[carIndex].kind=13;
                while( ((cars[carIndex].kind==13) | (cars[carIndex].kind==6)) ){
                    cars[carIndex].kind=(int) view.randomLong(maxCars-1) + 2;
                }

                // Fuel cars come at each quarter: with stageLength 750000 at 187500, 375000,
                // 562500 and 750000.
                if(cars[1].z>((fuelCarCount+1)*stageLength/4) ){
                   cars[carIndex].kind=13;
                   fuelCarCount=fuelCarCount + 1;
                }else{
                   // A rival spawns only while the player is not yet first.
                   if( (cars[1].z>((overtakeLimit+1)*stageLength/7)) & (cars[1].rank>1) ){
                      cars[carIndex].kind=6;
                      overtakeLimit=overtakeLimit + 1;
                   }
                }

                /* Recycle car near the player,
                   change color and cancel overtake status: */
                cars[carIndex].x=roadRows[1].center+600+((view.randomLong(6) - 3)*1750)+(carIndex*100);
                // New x is row 1's centre plus 600, a random lane step of 1750 and 100 per car
                // index, kept 875 inside row 1's edges.
                if(cars[carIndex].x<roadRows[1].leftEdge+875){
                    cars[carIndex].x=roadRows[1].leftEdge+875;
                }
                if(cars[carIndex].x>roadRows[1].rightEdge-875){
                    cars[carIndex].x=roadRows[1].rightEdge-875;
                }
                // 11000 ahead of the player, just inside the 11500 respawn window.
                cars[carIndex].z=cars[1].z+11000;
                // For random draws a and b, speed is playerSpeed*(a+3)/10 + 400 + 20b: a player at
                // 2000 with a 1 and b 5 gives 800 + 400 + 100 = 1300.
                cars[carIndex].targetSpeed=(cars[1].speed*(view.randomLong(4) +3))/10 + 400 + (view.randomLong(10)*20);
                cars[carIndex].speed=cars[carIndex].targetSpeed;
                // Cars with an index above maxRivals stop being updated and collided once they
                // reach here.
                cars[carIndex].active=carIndex<=maxRivals;
                // Lets the new car react to the player's headlights again.
                cars[carIndex].passed=false;
            }
        }

        // car drawing:
        if( ((cars[carIndex].crashStage==0) | (cars[carIndex].crashStage==10)) ){
            // Car 1 blinks while recovering from a crash and before the start; a rival far ahead
            // that is slower than the player blinks too.
            int drawFlag=1;
            if(carIndex==1){
                if( ((cars[carIndex].crashStage==10) & (animFrame<2)) ){
                    drawFlag=0;
                }
                if( ((raceActive==0) & (animFrame<2)) ){
                    drawFlag=0;
                }
            }else{
                if( ((cars[carIndex].kind==6) & (animFrame<2) & (cars[carIndex].y<-8000) & (cars[carIndex].speed<cars[1].speed)) ){
                    drawFlag=0;
                }
            }
            if( drawFlag!=0 ){
                if( cars[carIndex].skid==0 ){
                    // The minus binds before the shift, so kind 6 is drawn from carTileBase + 10,
                    // slot 80.
                    view.drawSprite(  carTileBase +  (cars[carIndex].kind-1<<1) ,
                            (int)(cars[carIndex].x / 100+centerX),
                            (int)(cars[carIndex].y/100)+65);
                    // Fuel cars carry a blinking "fuel" label.
                    if( (cars[carIndex].kind==13) & (animFrame>2) ){
                        view.drawText(0, (int)(cars[carIndex].x / 100+centerX), (int)(cars[carIndex].y/100)+65, "fuel", 0);
                    }
                }else{
                    // A skidding car shows a fixed image chosen by skid direction instead of its
                    // own.
                    if (cars[carIndex].skid < 0) {
                        view.drawSprite(spriteBase + 11, (int) (cars[carIndex].x / 100 + centerX), (int) (cars[carIndex].y / 100 + 65));
                    } else {
                        view.drawSprite(spriteBase + 18, (int) (cars[carIndex].x / 100 + centerX), (int) (cars[carIndex].y / 100 + 65));
                    }
                    // After 10 skid frames, or at once when steerPlayer sets flash to 11, the car
                    // spins: flash climbs to 15 and spinTimer gains flash-10 each frame (1 to 5),
                    // wrapping to 0 above 70.
                    if (cars[carIndex].flash > 10) {
                        if( view.isSoundPlaying(3)==false ){
                            view.playSound(3, 100, 50, 1);
                        }
                        if(cars[carIndex].flash<15){
                            cars[carIndex].flash=cars[carIndex].flash+1;
                        }
                        cars[carIndex].spinTimer=(cars[carIndex].spinTimer-10)+cars[carIndex].flash;
                        if(cars[carIndex].spinTimer>70){
                            cars[carIndex].spinTimer=0;
                        }
                    } else {
                        cars[carIndex].flash=cars[carIndex].flash+1;
                    }
                }
            }
        }else{
            // Crash stages 1 to 9 show the crash image.
            view.drawSprite( spriteBase + 10,(int)(cars[carIndex].x/100+centerX), (int)(cars[carIndex].y/100)+65);
        }
    }

    /**
     * Tests each pair of active cars among 1 to 6 once, the lower index first, so the player is
     * always car1 in its pairs.
     */
    public void checkCollisions(){
        int i;
        int i2;
        // The lower index runs to 5 because 6 only appears as the second car.
        for(i=1; i<6;i++){
            if(cars[i].active==true){
                for(i2=i+1; i2<=6; i2++){
                    if(cars[i2].active==true){
                        collideCars(i, i2, true);
                    }
                }
            }
        }
    }

    /**
     * Cars touch when z differs by under 2500 and x by under 800. The player touching a fuel car
     * refuels; any other contact swaps speeds once, pushes both apart, and may start a player
     * skid.
     */
    public void collideCars(int car1,int car2, boolean first){
        long val1=0;
        if( (cars[car1].z>cars[car2].z-2500) & (cars[car1].z<cars[car2].z+2500) &
            (cars[car1].x>cars[car2].x-800) & (cars[car1].x<cars[car2].x+800)){
            // The fuel car is moved 50000 ahead, beyond the 11500 window, so updateCar respawns
            // it; fuel gains 200000 up to the 480000 full tank.
            if( (cars[car2].kind==13) & (car1==1)){ // fuel
                view.playSound(4, 100, 50, 1);
                cars[car2].z=cars[car1].z+50000;
                cars[car1].fuel=cars[car1].fuel+200000;
                if(cars[car1].fuel>480000){
                    cars[car1].fuel=480000;
                }
            }else{

                /* Speed swap: */
                if(first==true){
                    // Swapping speeds slows the faster car and speeds up the slower one, like a
                    // bump.
                    val1=cars[car1].speed;
                    cars[car1].speed=cars[car2].speed;
                    cars[car2].speed=val1;
                    if( (car1==1) |(car2==1) ){
                        view.playSound(2, 100, 50, 1);
                    }
                }

                // Each car moves 250 away from the other in x and z; the +1 splits equal
                // positions: both at x 0 puts car1 at +250, then car2 sees -249 and goes to -250.
                cars[car1].x=cars[car1].x+(view.sign(cars[car1].x-cars[car2].x+1)*250);
                cars[car2].x=cars[car2].x+(view.sign(cars[car2].x-cars[car1].x+1)*250);
                cars[car1].lateralSpeed = view.sign(cars[car1].x-cars[car2].x) * 250;
                cars[car2].lateralSpeed = view.sign(cars[car2].x-cars[car1].x) * 250;

                cars[car1].z=cars[car1].z+(view.sign(cars[car1].z-cars[car2].z+1)*250);
                cars[car2].z=cars[car2].z+(view.sign(cars[car2].z-cars[car1].z+1)*250);

                // Repeats the push without a second speed swap while the two still overlap.
                collideCars(car1,car2,false);

                // Car 1 + speed > 500 -> skid
                if( (car1==1) & (cars[car1].speed>500 ) ){
                    // A player still above 500 after the swap starts a skid at half the push
                    // speed, 125 either way, replacing normal steering.
                    cars[car1].skid=cars[car1].lateralSpeed / 2;
                    cars[car1].lateralSpeed=0;
                    cars[car1].spinTimer=0;
                    cars[car1].flash=0;
                }
            }
        }
    }

    /**
     * Traffic is moved first, against the camera set by the player's update on the previous frame;
     * in fog the player is moved later by drawRoadObjects.
     */
    public void updateAllCars(){
        int i;
        for(i=2; i<=6;i++){
            if(cars[i].active==true){
                updateCar(i);
            }
        }
        if((cars[1].active==true) & (fogged==false)){
            updateCar(1);
        }
    }

    // helpers for touch / key input
    public boolean isActionPressed(){
        // True only on the frame the pointer goes from state 1 to 0 while hasPointer; reading it
        // updates prevPointerState.
        boolean res= ((view.pointerState==0) & (view.hasPointer==true) & (view.prevPointerState==1));
        view.prevPointerState=view.pointerState;
        return res;
    }
    /**
     * Gas by touch: a press anywhere above the bottom 5 pixels.
     */
    public boolean isDownHeld(){
        return  (view.hasPointer) & (view.pointerY<view.bottomY-5) & (view.pointerState==1);
    }
    /**
     * Right by touch beyond x 93 and left below x 83; a press between them only gives gas.
     */
    public boolean isRightHeld(){
        return (view.hasPointer) & (view.pointerX>93) & (view.pointerState==1);
    }
    public boolean isLeftHeld(){
        return (view.hasPointer) & (view.pointerX<83) & (view.pointerState==1);

    }

    /**
     * Applies player input for one frame: headlights, gas, steering and skid recovery while there
     * is fuel and no crash, then the sound toggle and engine sound.
     */
    public void steerPlayer( int carIndex ){
        boolean accel=false;
        if( (outOfFuel==0) & (cars[carIndex].crashStage==0) ){
            // headlights:
            if( (view.isKeyDown(2) | view.isKeyDown(Canvas.KEY_NUM7) | isActionPressed() ) & (headlightTimer<-10) ){
                // The flash sound only starts when it is not already playing; the timer then
                // blocks new flashes until it falls below -10.
                if( view.isSoundPlaying(5)==false ){
                    view.playSound(5, 100, 50, 1);
                }
                headlightTimer=15;
            }
            // acelerar:
            accel=false;
            // lapEnding holds the gas on so the car reaches the finish on its own; no gas while
            // skidding.
            if( (cars[1].skid==0) && ( (view.isKeyDown(1) | view.isKeyDown(Canvas.KEY_NUM4) | isDownHeld()) | lapEnding) ){
                cars[1].speed=cars[1].speed + 100;
                accel=true;
            }
            // Steering needs speed above 50; each frame adds 150 of lateral speed, halved again by
            // updateCar.
            if(cars[1].speed>50){
                if (view.isKeyDown(4) | view.isKeyDown(Canvas.KEY_NUM6) | isRightHeld()) {
                    // right
                    if(cars[1].skid==0){
                        cars[1].lateralSpeed=cars[1].lateralSpeed + 150;
                    }else{
                        // In a skid and before spinTimer reaches 30, steering the same way as the
                        // skid ends it, while steering against it sets flash to 11 and starts a
                        // spin at once.
                        if(cars[1].spinTimer<30){
                            if(cars[1].skid>0){
                                cars[1].skid=0;
                                cars[1].spinTimer=0;
                            }else
                            if(cars[1].skid<0){
                                cars[1].flash=11;
                            }
                        }
                    }
                }
                if (view.isKeyDown(3) | view.isKeyDown(Canvas.KEY_NUM5) | isLeftHeld()) {
                    // izquierda:
                    if(cars[1].skid==0){
                        cars[1].lateralSpeed=cars[1].lateralSpeed - 150;
                    }else{
                        if(cars[1].spinTimer<30){
                            if(cars[1].skid<0){
                                cars[1].skid=0;
                                cars[1].spinTimer=0;
                            }else
                            if(cars[1].skid>0){
                                cars[1].flash=11;
                            }
                        }
                    }
                }
            }
        }

        //enable sound:
        if( (view.isKeyDown(Canvas.KEY_NUM9)) ){
            view.soundOn=!view.soundOn;
            view.releaseKey(Canvas.KEY_NUM9);
        }

        // engine sound:
        if(accel){
            // Gas and idle engine loops replace each other only when the wanted one is not
            // playing.
            if( view.isSoundPlaying(10)==false ){
                view.playSound(10, 100, 50, 50);
            }
        }else{
            if( view.isSoundPlaying(9)==false ){
                view.playSound(9, 100, 50, 50);
            }
        }
    }

    /**
     * Draws speed, fuel, distance and start text while drawing is on; the end-of-stage,
     * out-of-fuel and rank messages are drawn in all cases.
     */
    public void drawHud() {
        int i;
        if(view.drawEnabled==true){
            // Fuel bar height in pixels: a full 480000 gives 48 inside the 50-pixel frame.
            i=(int)( cars[1].fuel/10000);
            // Speed in km/h
            view.drawText(0,  view.offsetX+1,  view.bottomY-15, "kmh", 1);
            view.drawText(0,  view.offsetX+23,  view.bottomY-15, "" + (cars[1].speed>>3), 1);

            // Bar fuel:
            view.offscreenGraphics.setColor(255,15,0);
            view.fillRect(view.rightX-10,  view.bottomY-i-15, 8, i);
            view.offscreenGraphics.setColor(0,0,0);
            view.drawRect(view.rightX-10,  view.bottomY-65, 8, 50);
            view.drawText(0,  view.rightX-10,  view.bottomY-15, "Fuel", 0);

            // Distance:
            view.drawSprite(spriteBase+4, centerX, view.offsetY+6);
            // Marker moves 64 pixels across the distance bar: (z << 6) / stageLength goes 0 to 64
            // over the stage.
            view.drawSprite(spriteBase+7, centerX-(view.imageWidth(spriteBase+4)>>1)+15+(int)((cars[1].z<<6)/stageLength), view.offsetY+8);

            // before the race starts:
            if(raceActive==0){
                // Shown level counts five game levels per number: levels 0 to 4 show 1.
                view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-10, "level: " + ((level/5)+1), 0);
                view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)+10, "stage: " + (stageIndex+1), 0);
            }
        }
        if(cars[1].finished==true){
            view.drawSprite(spriteBase+23, centerX, centerY);
            view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-10, "end of stage " + (stageIndex+1), 0);
            if( animFrame > 2 ){
                view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)+10, "rank: " + cars[1].rank, 0);
            }
        }else{
            if(outOfFuel==1){
                if( animFrame > 2 ){
                    // In a race only animFrame 4 passes the test, so the timer rises on one frame
                    // in three and passes 50 after about 51 frames.
                    outOfFuelTimer=outOfFuelTimer+3;
                    view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-25, "out of fuel", 0);
                }
            }else{
                if( (rankTimer>0) && (animFrame > 2)){
                    // Counts down only on visible frames, so 20 lasts about 60 race frames.
                    rankTimer=rankTimer-1;
                    view.drawText(0,  view.offsetX+(view.width>>1),  view.offsetY+(view.height>>1)-25, "rank: "+cars[1].rank, 0);
                }
            }
        }
    }

    /**
     * Runs one stage a frame at a time until the player quits, stays out of fuel long enough or
     * passes stageLength; it always returns true.
     */
    public boolean runRace() {
        boolean raceOver=false;
        fadeScreen(0,0,0);
        view.clearScreen();
        lapTime=0;
        while( raceOver==false ){
            // Ground colour per stage, filled over the play area before the road.
            if(view.drawEnabled==true){
                if(stageIndex==0){
                    view.offscreenGraphics.setColor(103,120,80);
                }else
                if(stageIndex==1){
                    view.offscreenGraphics.setColor(142,128,80);
                }else
                if(stageIndex==2){
                    view.offscreenGraphics.setColor(71,127,159);
                }else
                if(stageIndex==3){
                    view.offscreenGraphics.setColor(201,201,203);
                }else
                if(stageIndex==4){
                    view.offscreenGraphics.setColor(120,115,80);
                }
                view.fillRect(0,0, view.width, view.height-5);
            }
            // Road, cars, signs and weather are clipped above the bottom 5 pixels; the HUD gets
            // the whole screen.
            view.offscreenGraphics.setClip(0,0, view.width, view.height-5);
            drawRoad();
            updateHeadlights();
            updateAllCars();
            drawRoadObjects();
            drawWeather();
            drawRoadWarning();

            view.offscreenGraphics.setClip(0,0, view.width, view.height );
            drawHud();
            // Collisions run after drawing, so their pushes show on the next frame.
            checkCollisions();
            if(startupTicks< 70){
                startupTicks=startupTicks+2;
            }else{
                // Once raceActive is set it stays set for this stage; only then do the lap clock
                // and player input run.
                raceActive=1;
            }
            if(raceActive>0){
                lapTime=lapTime+55;
                steerPlayer(1);
            }
            animFrame=animFrame+2;
            if(animFrame > 5){
                animFrame=0;
            }
            if(pauseRequested){
                pauseLoop();
            }
            if(view.isKeyDown(Canvas.KEY_POUND)==true){
               // # quits the race and counts as out of fuel, so the game ends after the results.
               outOfFuel=1;
               raceOver=true;
               view.releaseKey(Canvas.KEY_POUND);
            }
            if(outOfFuelTimer>50){
                raceOver=true;
            }
            if(cars[1].z>stageLength){
                cars[1].finished=true;
                raceOver=true;
            }
            view.endFrame();
            view.pause(160);
        }
        return raceOver;
    }

    /**
     * Draws the loading screen and advances the progress bar.
     */
    private void drawLoadingBar() {
        // Each call redraws the whole loading screen and advances one step: at width 176, 3 of 12
        // steps fill 39 pixels.
        view.drawEnabled=true;
        view.beginFrame();
        view.offscreenGraphics.setColor(0, 0, 0);
        view.fillRect(view.offsetX, view.offsetY, view.width,  view.height );
        view.drawSprite(2, view.offsetX+(view.width>>1), view.offsetY+(view.height>>1));
        view.offscreenGraphics.setColor(250, 170, 0);
        view.drawRect(5+view.offsetX,  5+view.offsetY,  view.width-10,  view.height-10);
        loadProgress = loadProgress + 1;
        if(loadProgress>loadTotal){
            loadProgress=loadTotal;
        }
        view.setClip( 10+view.offsetX,  view.bottomY-30,  (((view.width - 20) * loadProgress) / loadTotal),  20);
        view.offscreenGraphics.setColor(250, 0, 0);
        view.fillRect( 10+view.offsetX,  view.bottomY-20,  (((view.width - 20) * loadProgress) / loadTotal),  10);

        view.setClip(view.offsetX, view.offsetY, view.width,  view.height);
        view.offscreenGraphics.setColor(200, 200, 200);
        view.drawRect( 10+view.offsetX,  view.bottomY-20,  view.width - 20,  10);
        view.endFrame();
   }

   /**
    * Fade-in/out effect changing screen color.
    */
   private void fadeScreen(int r,int g,int b) {
        // Covers the screen in four passes, each drawing every fourth line from offset 0 to 3,
        // flushing and pausing 200 between passes, then clears it with drawing on.
        view.clearScreen();
        view.drawEnabled=true;
        int y=0;
        int i=0;
        for(i=0;i<=3;i++){
            view.offscreenGraphics.setColor(r,g,b);
            y=i;
            while(y<=view.height){
                view.offscreenGraphics.drawLine(0,y,view.width-1,y);
                y=y+4;
            }
            view.endFrame();
            view.pause(200);
        }
        view.clearScreen();
        view.drawEnabled=true;
   }
}
