package selrilin;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public class GameView extends Canvas {
    static final int MAX_ENTITIES = 11;
    public String productId = "000";        // Product id used by the registration protection
    public boolean registered = true;
    public boolean needsBackgroundClear = true; // Flag for screen background clearing
    public boolean textHidden = false;      // Flag for hiding text
    public long frameBudget;                 // Time budget used by the frame limiter
    public long frameStartTime;              // Variable for storing the current time
    public boolean drawEnabled;             // Flag to disable draw calls (muting graphics)
    
    Random random = new Random();           // Random number generator instance
    int cameraX = 0, cameraY = 0;
    int scrollX = 0, scrollY = 0;
    
    public Random shuffleRandom = new Random(); 
    String status = "";
    public int pointerX = -1, pointerY = -1; // Pointer variables
    public int pointerState = -1;
    public int prevPointerState = -1;
    public boolean hasPointer;              // The device has a pointer

    public boolean paused = false;
    public boolean gameOver = false;
    public Graphics offscreenGraphics;       // Offscreen graphics context
    public Image offscreenImage;             // Double buffering control variables
    public int cornerX;                      // These variables define the offscreen image size (width x height)
    public int cornerY;                      // and its position (cornerX, cornerY) in the screen.
    public int width;
    public int height;
    public int screenWidth;
    public int screenHeight;
    
    public int offsetX;                        // These variables define the clipping area for the offscreen image.
    public int rightX;
    public int offsetY;
    public int bottomY;
    
    private boolean[] keyDown = new boolean[100];
    private boolean[] softKeyDown = new boolean[100];

    public int frameCount = 0; 
    public long[] soundLevels = new long[11];
    public long[] lastTimes = new long[11];
    public int[] levels = new int[11];
    public long[] scores = new long[11];
    
    public boolean soundOn = true;

    public long timer = 0L;                      
    public int checkpointLevel = 0;             
    public int level = 1;                       
    
    public Image[] sprites = new Image[100];       // Image array
    public int maxSpriteIndex = 0;        
    public int spriteCount = 0;          
    int pendingIndex = 0;            



    public void initBuffer() {
        this.width = 128;
        this.height = 128;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();


        // the buffer never exceeds the screen size
        if (this.screenWidth <= this.width) this.width = this.screenWidth;
        if (this.screenHeight <= this.height) this.height = this.screenHeight;

        // Centres the buffer. For example, a 176-pixel-wide screen gives cornerX (176-128)/2 = 24.
        this.cornerX = (this.screenWidth - this.width) >> 1;
        this.cornerY = (this.screenHeight - this.height) >> 1;
        this.offsetX=0;
        this.rightX = this.width;
        this.offsetY = 0;
        this.bottomY = this.height;

        this.offscreenImage = Image.createImage(this.width, this.height);
        this.offscreenGraphics = this.offscreenImage.getGraphics();
        this.offscreenGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        System.out.println("MaxS:" + screenWidth + "," + screenHeight);
        System.out.println("Corners:" + cornerX + "," + cornerY);
        System.out.println("" + offsetX + "," + offsetY + "," + rightX + "," + bottomY);
        this.random.setSeed(System.currentTimeMillis());
    }




    public void drawText(int mode, int x, int y, String text, int anchor) {
        int anchorValue = 0;
        // Does nothing while drawing is disabled or text is hidden.
        if (!this.drawEnabled) return;
        if (this.textHidden) return;

        // 1 is left-aligned, 0 centred and -1 right-aligned. Any other value gives anchor 0, which
        // MIDP treats as top-left.
        if (anchor == 1) anchorValue = Graphics.TOP | Graphics.LEFT;
        if (anchor == 0) anchorValue = Graphics.TOP | Graphics.HCENTER;
        if (anchor == -1) anchorValue = Graphics.TOP | Graphics.RIGHT;
        
        // Mode 1 adds a black shadow one pixel down and to the right, under the white text.
        if ( mode == 1 ) {
            this.offscreenGraphics.setColor(0,0,0);
            this.offscreenGraphics.drawString(text, x+1, y+1, anchorValue);
        }
        this.offscreenGraphics.setColor(255,255,255);
        this.offscreenGraphics.drawString(text, x, y, anchorValue);
    }




  public void loadImage(int index, String name) {
        // Tracks the highest index loaded. Indexes of 100 or more throw before the load.
        if (index > this.maxSpriteIndex) {
            this.maxSpriteIndex = index;
            System.out.println(maxSpriteIndex);
        }
        // Tries .gif, then .png, then .jpg. If all fail, the slot is left as it was, and later
        // drawing or size calls on it may fail.
        try {
            this.sprites[index] = Image.createImage(name.toLowerCase() + ".gif");
        } catch (IOException e1) {
            try {
                this.sprites[index] = Image.createImage(name.toLowerCase() + ".png");
            } catch (IOException e2) {
                try {
                    this.sprites[index] = Image.createImage(name.toLowerCase() + ".jpg");
                } catch (IOException f) {
                    System.out.println("LoadBob Failed: " + name);
                }
            }
        }

    }





      public short imageHeight(int spriteId) {
        return (short) this.sprites[spriteId].getHeight();
    }

   
    public short imageWidth(int spriteId) {
        return (short) this.sprites[spriteId].getWidth();
    }

   
    public void drawImage(int spriteId, int x, int y) {
        if (this.drawEnabled) this.offscreenGraphics.drawImage(this.sprites[spriteId], x, y, Graphics.TOP | Graphics.LEFT);
    }

   
    public void drawSprite(int spriteId, int x, int y) {
        if (this.drawEnabled) this.offscreenGraphics.drawImage(this.sprites[spriteId], x, y, Graphics.VCENTER | Graphics.HCENTER);
    }




    protected void paint(Graphics g) {
        // Skips repaint on frames where the limiter disabled drawing, so the previous frame stays
        // on screen.
        if (!this.drawEnabled) return;
        // The area outside the buffer is painted black once. Set needsBackgroundClear again after
        // anything that may draw over it.
        if (this.needsBackgroundClear) {
            g.setColor(0,0,0);
            g.setClip(0,0,this.screenWidth,this.screenHeight);
            g.fillRect(0,0,this.screenWidth,this.screenHeight);
            this.needsBackgroundClear = false;
        }
        g.drawImage(this.offscreenImage, this.cornerX, this.cornerY, Graphics.LEFT | Graphics.TOP);
    }




  /**
     * Returns true or false depending on whether the specified key is held down or not.
     * @param keyCode The ASCII or soft key.
     * @return Boolean
     */
  public boolean isKeyDown(int keyCode) {
        if (keyCode >= 0) {
            // Codes from 0 to 99 index keyDown directly. Codes of 100 or more, or -100 and below,
            // throw ArrayIndexOutOfBoundsException.
            return this.keyDown[keyCode];
        } else {
            // Negative (soft key) codes are stored at their absolute value, so -5 uses
            // softKeyDown[5].
            return this.softKeyDown[-keyCode];
        }
    }

    /**
     * Marks the given key as released.
     * @param keyCode The ASCII or soft key.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode >= this.keyDown.length || -keyCode >= this.softKeyDown.length) return;
        if (keyCode >= 0) {
            this.keyDown[keyCode] = false;
        } else {
            this.softKeyDown[-keyCode] = false;
        }
    }

    /**
     * Marks the given key as pressed.
     * @param keyCode The ASCII code or soft key code
     */
    protected void keyPressed(int keyCode) {
        if (keyCode >= this.keyDown.length || -keyCode >= this.softKeyDown.length) return;
        if (keyCode >= 0) {
            this.keyDown[keyCode] = true;
        } else {
            this.softKeyDown[-keyCode] = true;
        }
    }

    /**
     * A loop waiting for a certain keyup 
     * @param keyCode The ASCII code or soft key code
     */
    public void waitForKeyRelease(int keyCode) {
        while (this.isKeyDown(keyCode)) Thread.yield();
    }

    /**
     * A loop waiting for a release of all keys
     */
    public void releaseAllKeys() {
        // Starts at -(softKeyDown.length - 1), which is -99, so every soft key slot except index 0
        // is checked along with every plain key 0..99.
        short SOFT_KEY_OFFSET = (short) (-softKeyDown.length + 1);
        short i = SOFT_KEY_OFFSET;

        while (i < keyDown.length) {
            while (this.isKeyDown(i)) Thread.yield();
            i++;
        }
    }

    /**
     * Releases a specific key (i.e. sets down to false)
     * @param keyCode The ASCII code or soft key code
     */
    public void releaseKey(int keyCode) {
        if (keyCode >= 0) {
            this.keyDown[keyCode] = false;
        } else {
            this.softKeyDown[-keyCode] = false;
        }
    }






    /**
     * Marks the current time as the initial frame time.
     */
    public void beginFrame() {
        this.frameStartTime = System.currentTimeMillis();
    }

    /**
    * Enforces the target frame rate by waiting if necessary.
    * This method should be called at the end of each game loop iteration.
    *
    * <p><b>Purpose</b>: Ensures the game runs at a consistent speed regardless
    * of device performance. If the frame completes faster than the target,
    * this method waits; if it completes slower, no waiting occurs and drawing is disabled.</p>
    *
    * <p><b>Time Budget Algorithm</b>:
    * <br>1. Calculate elapsed time since frame start
    * <br>2. Add target delay to the time budget
    * <br>3. If budget is positive, wait for remaining time
    * <br>4. Reset timer for next frame</p>
    *
    * @param targetDelay Desired time per frame in milliseconds.
    */
    public void pause(long targetDelay) {
        long processingTime = 0;
        final long startTime = System.currentTimeMillis() - this.frameStartTime;
        long elapsed = 0;

        // The budget carries over between frames: a slow frame leaves it negative, so the next
        // frames skip waiting and drawing until the deficit is repaid. For example, budget 0,
        // frame took 60 ms, target 40: the budget becomes -20 and nothing is drawn.
        this.frameBudget = this.frameBudget - startTime + targetDelay;
        long currentTime = System.currentTimeMillis();

        // Drawing stays off unless there is time left in the budget
        this.drawEnabled = false;

        // If the game is too fast, wait.
        if (this.frameBudget > 0) {
            // Busy-waits rather than sleeping. processingTime is measured from currentTime, taken
            // after the budget update, so the wait covers the whole positive budget.
            while ((this.frameBudget - processingTime) > 0) {
                processingTime = System.currentTimeMillis() - currentTime;
            }
            // Subtracts the time actually spent waiting, which may overshoot by a few
            // milliseconds. The overshoot is carried into the next frame.
            this.frameBudget -= processingTime;
            this.drawEnabled = true;
        }
        // The next frame's start is taken after waiting, so the waiting time is not counted
        // against the next frame.
        this.frameStartTime = System.currentTimeMillis();
    }

    /**
    * Repaints the screen immediately and waits for the repaint to complete.
    * This ensures the current frame is visible before game logic continues.
    *
    * <p><b>Note</b>: Calls repaint() then serviceRepaints() to force synchronous
    * rendering.</p>
    */
    public void endFrame() {
        // Repaint is skipped on frames without drawing; serviceRepaints waits until paint has run.
        if (!this.drawEnabled) return;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills the whole off-screen image with black.
     */
    public void clearScreen() {
        if (!this.drawEnabled) return;

        this.offscreenGraphics.setClip(0, 0, this.width, this.height);
        this.offscreenGraphics.setColor(0, 0, 0);
        this.offscreenGraphics.fillRect(0, 0, this.width, this.height);
    }


    protected void pointerPressed(int px, int py) {
        this.pointerX = px;
        this.pointerY = py;
        this.pointerState = 1;
    }

    protected void pointerReleased(int px, int py) {
        this.pointerX = px;
        this.pointerY = py;
        this.pointerState = 0;
    }




    /**
     * Sets the rectangle clip in the off-screen graphic buffer (the current region where painting can take place). 
     * @param   x and y represent the upper-left corner. 
     * @param   width and height represent the width and height.
     */
    public void setClip(int x, int y, int width, int height) {
        if (!this.drawEnabled) return;
        this.offscreenGraphics.setClip(x, y, width, height);
    }

    /**
     * Fills the rectangle with the current color.
     * @param   x and y represent the upper-left corner.
     * @param   width and height represent the width and height.
     */
    public void fillRect(int x, int y, int width, int height) {
        if (!this.drawEnabled) return;
        this.offscreenGraphics.fillRect(x, y, width, height);
    }

    /**
     * Draws the rectangle with the current color without filling it.
     * @param   x and y represent the upper-left corner.
     * @param   width and height represent the width and height.
     */
    public void drawRect(int x, int y, int width, int height) {
        if (!this.drawEnabled) return;
        this.offscreenGraphics.drawRect(x, y, width, height);
    }

    public GameView(MainPRG prg) { this.hasPointer = this.hasPointerEvents(); }


    public int sign( long value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public long randomLong(long maxValue) {
        long result = 0L;
        long mask = 2147483647L;
        long randomBits = (long)this.random.nextInt();
        // Negating Integer.MIN_VALUE as a long gives 2^31, so the result can reach slightly above
        // maxValue.
        if(randomBits < 0) randomBits = -randomBits;
        // Scales |nextInt()| into 0..maxValue. For example, maxValue 10 and randomBits 1073741823
        // give 4.
        result = maxValue * randomBits / mask;
        return result;
    }


    /**
     * Plays a tone for sound id while sound is on: soundLevels[id] x 10 ms x count long.
     */
    public void playSound(int id, int volume, int note, int count) {
        if (!this.soundOn) return;
        this.lastTimes[id] = System.currentTimeMillis();
        this.levels[id] = (int) (this.soundLevels[id] * 10 * count);
        try {
            Manager.playTone(note, this.levels[id], volume);
        } catch (MediaException e) {
            System.out.println("Sound Error: " + e.getMessage());
        }
    }

    /**
     * True while the last tone of sound id has not yet played out.
     */
    public boolean isSoundPlaying(int id) {
        return System.currentTimeMillis() - this.lastTimes[id] < this.levels[id];
    }


    public boolean isBlocked(int point) { return false; }


    public boolean canProceed(int x, long y, int minY, int maxY) { return true; }







    // Returns true if one of the confirm keys (-5, 5, space, enter, star) was pressed
    private boolean handleKeyInput() {
        if (this.isKeyDown(-5)) {
            this.releaseKey(-5);
            return true;
        }
        if (this.isKeyDown(5)) {
            this.releaseKey(5);
            return true;
        }
        if (this.isKeyDown(32)) {
            this.releaseKey(32);
            return true;
        }
        if (this.isKeyDown(13)) {
            this.releaseKey(13);
            return true;
        }
        if (this.isKeyDown(Canvas.KEY_STAR)) {
            // Star waits for the physical release instead of clearing the flag, so the press
            // cannot also be seen by the next prompt.
            this.waitForKeyRelease(Canvas.KEY_STAR);
            return true;
        }
        return false;
    }








    public void checkRegistration(String pId) {
        RecordStore regRms;
        RecordStore appCodeRms;  //RMS input..output
        this.productId = pId;
        System.out.println("Your product id is "+this.productId);

        try {
            // Opened with create=true only so that the store exists. isRegistered and
            // writeUnlockRecord open it without create and fail if it is missing.
            regRms = RecordStore.openRecordStore("PR"+this.productId, true);
        } catch (Exception e1) {
            System.out.println("Protection Error: Creating Program Registration RMS Data");
            return;
        }
        try {
            regRms.closeRecordStore();
        } catch (Exception e4) {
            System.out.println("Protection Error: Cannot close RMS data");
        }

        //Create AppCode
        try {
            appCodeRms = RecordStore.openRecordStore("PAC"+this.productId, true);
        } catch (Exception e7) {
            System.out.println("Protection Error: Creating AppCode RMS Data");
            return;
        }
        // The app code is generated only once per product id. Later calls keep the stored code, so
        // registration input stays valid across runs. countRecords returning -1 on error also
        // skips generation.
        if(countRecords(appCodeRms)==0) {
            //Let's generate the appcode
            String appCode = generateAppCode(this.productId);
            System.out.println("AppCode created ("+appCode+")");
            try {
                writeRecord(appCode,appCodeRms);
            } catch (Exception e5) {
                System.out.println("Protection Error: Cannot write AppCode");
                return;
            }
        }

        try {
            appCodeRms.closeRecordStore();
        } catch (Exception e8) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
    }



  
    private int countRecords(RecordStore rStore) {
        // -1 signals that the record count could not be read.
        int result=-1;
        try {
	        result = rStore.getNumRecords();
        } catch (Exception e2) {
            System.out.println("RMS error: Cannot check number of records");
        }

        return result;
    }

  
    private void writeRecord(String record, RecordStore rStore) throws Exception {
        // Only record.getBytes() is stored, in the platform default encoding.
        byte[] arrayByte = new byte[record.length()];
        byte[] arrayByteSource = record.getBytes();

        rStore.addRecord(arrayByteSource, 0 , arrayByteSource.length);
    }

  
    private String readRecord(RecordStore rStore) throws Exception {
        int cont=0;
        String finalRes = "";
        byte tempArray[]= new byte[150];
        // Reads the most recently added record, assuming no records were deleted.
        // getNextRecordID() - 1 is the last ID handed out.
        int recordId = rStore.getNextRecordID()-1;

        tempArray = rStore.getRecord(recordId);
        //Convert each byte of the last record to a char
        for(cont=0; cont < tempArray.length; cont++) {
            // Each byte becomes one char directly, which only holds for single-byte (ASCII) text
            // such as the digit codes.
            finalRes=finalRes+(char)tempArray[cont];
        }
        return finalRes;
    }

 
    private long scaleRandom(long value) {
        long result = 0L;
        long mask = 2147483647L;
        long randomBits = (long)this.random.nextInt();
        
        if(randomBits < 0) randomBits = -randomBits;
        result = value * randomBits / mask;
        return result;
    }

    private char byteToDigit(byte p)
    {
        // Only checks the upper bound; negative values still produce a character below '0'.
        if(p<=9)
            return (char)(p+48); //48='0'

        System.out.println("Conversion error: wrong bytecode");
        return '?';
    }


    private byte digitToByte(char c)
    {
        byte b = (byte)c;
        if(b>=48 && b<=57) //57='9',48='0'
            return (byte)(b-48);

        System.out.println("Conversion error: '"+c+"' is a wrong char");
        return -1;
    }

  
    /**
     * Builds a 7-character code: the 3-digit id, 3 random digits, then one check digit equal to
     * the sum of all six digits mod 10. For example, id 256 with random digits 1, 3, 4 gives sum
     * 21, check digit 1, and the code 2561341.
     */
    private String generateAppCode(String pID)
    {
        String res="";
        int genCount = 0;
        int sum=0;

        // Only logs the problem. A non-3-character id still produces a code of a different length,
        // and non-digit characters add -1 to the sum.
        if(pID.length() != 3)
            System.out.println("GenerateAppCode Error: invalid application id!!!");

        //#1.  The first three digits represent the ApplicationID (e.g.:256)
        res=pID;

        //#2.  The 4th, 5th and 6th represent a random set of number
        for(genCount=0; genCount<3; genCount++)
        {
            // scaleRandom(10) gives 0..10. The value 10 only occurs when nextInt() returns
            // Integer.MIN_VALUE or Integer.MAX_VALUE, and byteToDigit turns it into '?'.
            byte value=(byte)scaleRandom(10);
            sum+=value;
            res+= byteToDigit(value);
        }
        //#3.  The 7th represent Checksum (depends from the previous 6 numbers)
        char[] arrayChar = new char[pID.length()];

        //fill in the array of char with the chars from the string
        char[] arrayCharSource = pID.toCharArray();

        //add the application id digits to the sum
        for(genCount=0; genCount<arrayCharSource.length; genCount++)
            sum+= digitToByte(arrayCharSource[genCount]);

        // The sum can be negative when the id has non-digits. A negative remainder then makes
        // byteToDigit return the digit character minus 48 rather than '?'.
        byte checksum = (byte)(sum%10);
        res+= byteToDigit(checksum);

        return res;
    }


   
    public String readAppCode() throws Exception {
        RecordStore accessRms;

        // Opened without create, so this throws if checkRegistration has not run for this product
        // id.
        accessRms = RecordStore.openRecordStore("PAC"+productId, false);
        int recordId = accessRms.getNextRecordID();
        String result = readRecord(accessRms);
        accessRms.closeRecordStore();
        return result;
    }






    /**
     * Needs at least 12 box code characters and 7 app code characters; otherwise the literal
     * "NULL" is returned, which only matches a typed reg code of "NULL". Any non-digit character
     * becomes -1 through digitToByte.
     */
    private String computeRegCode(String BoxCode, String AppCode) {
        byte[] temp = new byte[ BoxCode.length() ];
        byte[] temp2 = new byte[ AppCode.length() ];
        byte[] temp3 = new byte[ 16 ];
        String codeKey="2754318209768193";
        byte[] temp4 = new byte[ 16 ];
        int i=0;
        int j;

        if(BoxCode.length()<12 || AppCode.length()<7)
            return "NULL";

        //Each group of four digits takes three box code digits
        //and one of the digits 4 to 7 of the app code.
        //The key is made of 16 digits (16 char)
        temp = ((BoxCode.toUpperCase()).getBytes());
        temp2 = AppCode.getBytes();
        temp4 = codeKey.getBytes();

        // Each of the 4 groups is built from box code digits 3i..3i+2 plus app code digit i+3. For
        // example, group 0 uses box digits 0, 1 and 2 and app digit 3. App digits 3 to 6 are the
        // random digits and the checksum.
        for(i=0; i<4; i++)
        {  //'0' = 48
            temp3[i*4] = digitToByte( (char)temp[i*3] );
            temp3[i*4+1] = digitToByte( (char)temp[i*3+1] );
            temp3[i*4+2] = digitToByte( (char)temp[i*3+2] );
            temp3[i*4+3] = digitToByte( (char)temp2[i+3] );
        }

        //Add the key to the array
        for(j=0; j<16; j++)
            temp3[j] = (byte)((  temp3[j] + digitToByte( (char)(temp4[j]) )  )%10);

        //The result has 8 digits, each the sum of a pair modulo 10
        String myString = "";
        // Folds the 16 digits into 8 output digits, each the sum of an adjacent pair mod 10. For
        // example, 7 and 5 give 2.
        for(i=0; i<8; i++)
            myString += byteToDigit((byte)(( temp3[2*i]+temp3[2*i+1] )%10));

        return myString;
    }

 
    public boolean isRegistered() {
        RecordStore regRms;  //RMS input..output

        try {
            regRms = RecordStore.openRecordStore("PR"+productId, false);
        } catch (Exception e1) {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return false;
        }
        // Any record at all counts as registered. If counting fails, the result is -1, which also
        // reads as registered.
        boolean result = !(countRecords(regRms)==0);
        System.out.println("Protection unlocked: "+ result);

        try {
            regRms.closeRecordStore();
        } catch (Exception e4) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
        return result;
    }


    private void writeUnlockRecord()
    {
        RecordStore regRms;  //RMS input..output

        try {
            regRms = RecordStore.openRecordStore("PR"+productId, false);
        } catch (Exception e1) {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return;
        }
        // Writes at most one unlock record; a second registration leaves the store unchanged.
        if(countRecords(regRms)==0) {
            try {
                writeRecord("Rosalind", regRms);
            } catch (Exception e5) {
                System.out.println("Protection Error: Cannot write ProtectionUnlock");
                return;
            }
        } else {
            System.out.println("Application has already been registered");
        }

        try {
            regRms.closeRecordStore();
        } catch (Exception e6) {
            System.out.println("Protection Error: Cannot close RMS data");
        }
    }



    private String showPrompt(String display, String extra, boolean flag) {
        int w = 5;
        int c = 2;
        String str = "";
        int count = 0;
        // Forces drawing on, because the frame limiter may have left it disabled and the prompt
        // would otherwise be invisible.
        this.drawEnabled = true;

        // Blocks the calling thread, which polls keys every pass. Digit, # and confirm keys are
        // released by hand so that one press counts once.
        while(true) {
            this.offscreenGraphics.setClip(0,0,this.width, this.height);
            this.offscreenGraphics.setColor(0,0,0);
            this.offscreenGraphics.fillRect(0, 0, this.width-1, this.height-1);

            this.offscreenGraphics.setColor(255,204,51);
            this.offscreenGraphics.fillRoundRect(0,0,width-1,height-1,10,10);

            if(flag) {
                this.offscreenGraphics.setColor(200,200,200);
                this.offscreenGraphics.fillRoundRect(0,0,width-1,20,10,10);
                this.offscreenGraphics.setColor(255,255,255);

                this.offscreenGraphics.drawLine(0,20,width,20);
                this.offscreenGraphics.drawLine(0,21,width,21);

                // Blinks the title about every 400 ms. Once it has been drawn more than 100 times
                // it stays visible.
                if((((System.currentTimeMillis()/400)%2) > 0 | count > 100)) {
                    count++;
                    this.offscreenGraphics.setColor(255,255,255);
                    this.drawText(1, this.width>>1, 6, display, 0);
                }

                this.offscreenGraphics.drawLine(0,20,width,20);
                this.offscreenGraphics.drawLine(0,22,width,22);

                this.offscreenGraphics.setColor(255,255,255);
                this.drawText(1, this.width>>1, (this.height>>1) - (this.height>>2) + 7, "#  TO DELETE", 0);
                this.drawText(1, this.width>>1, (this.height>>1) + 4, "*  TO CONFIRM", 0);
                this.drawText(1, this.width>>1, (this.height>>1) + (this.height>>2), str+"-", 0);
            } else {
                this.offscreenGraphics.setColor(255,255,255);
                this.drawText(1, this.width>>1, (this.height>>1) - (this.height>>2), display, 0);
                this.drawText(1, this.width>>1, (this.height>>1) + (this.height>>2), extra, 0);
            }

            this.offscreenGraphics.setColor(255,255,255);
            this.offscreenGraphics.drawRoundRect(0,0,width-1,height-1,10,10);
            this.endFrame();

            if(isKeyDown(KEY_NUM0)) { this.releaseKey(KEY_NUM0); str = str+"0"; }
            if(isKeyDown(KEY_NUM1)) { this.releaseKey(KEY_NUM1); str = str+"1"; }
            if(isKeyDown(KEY_NUM2)) { this.releaseKey(KEY_NUM2); str = str+"2"; }
            if(isKeyDown(KEY_NUM3)) { this.releaseKey(KEY_NUM3); str = str+"3"; }
            if(isKeyDown(KEY_NUM4)) { this.releaseKey(KEY_NUM4); str = str+"4"; }
            if(isKeyDown(KEY_NUM5)) { this.releaseKey(KEY_NUM5); str = str+"5"; }
            if(isKeyDown(KEY_NUM6)) { this.releaseKey(KEY_NUM6); str = str+"6"; }
            if(isKeyDown(KEY_NUM7)) { this.releaseKey(KEY_NUM7); str = str+"7"; }
            if(isKeyDown(KEY_NUM8)) { this.releaseKey(KEY_NUM8); str = str+"8"; }
            if(isKeyDown(KEY_NUM9)) { this.releaseKey(KEY_NUM9); str = str+"9"; }

            // A confirm key ends input. KEY_STAR is released inside handleKeyInput only after the
            // user lets go of the key.
            if(this.handleKeyInput() || this.isKeyDown(Canvas.KEY_STAR)) { this.releaseKey(KEY_STAR); break; }
            if(this.isKeyDown(Canvas.KEY_POUND)) {
                this.releaseKey(KEY_POUND);
                if(str.length()>0) str=str.substring(0,str.length()-1);
            }
        }

        return str;
    }

    private String promptInput(String display) {
        return this.showPrompt(display,"", true);
    }

    private void showMessage(String display, String extra) {
        this.showPrompt(display, extra, false);
    }


    public void showAppCode() {
        String appCode="";
        try {
            appCode = this.readAppCode();
        } catch (Exception e10) {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }

        showMessage("APP.CODE: "+appCode, "Press *");
    }


    public void runRegistration() {
        String boxCode = "????";
        String regKey;
        String appCode="";
        try {
            appCode = this.readAppCode();
        } catch (Exception e9) {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }

        showMessage("APP.CODE "+appCode, "PRESS *");
        boxCode = promptInput("ENTER BOX.CODE");
        System.out.println("BoxCode is "+boxCode);
        regKey = promptInput("ENTER REG.CODE");
        System.out.println("RegCode is "+regKey);

        // Only the typed reg code is upper-cased; the computed code contains digits only.
        if(this.computeRegCode(boxCode, appCode).equals(regKey.toUpperCase())) {
            //Write to RMS to unlock
            this.writeUnlockRecord();
            this.showMessage("APPLICATION", "REGISTERED");
            System.out.println("Application unlocked!");
        } else {
            this.showMessage("INVALID", "REGISTRATION");
            System.out.println("Wrong registration code!");
        }
    }

}
