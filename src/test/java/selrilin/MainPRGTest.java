/*
 * Boots the MainPRG MIDlet once in MicroEmulator's headless launcher and keeps it and its GameView
 * in static fields that every test shares. The tests learn where the game is by reading the game
 * thread's stack: screen() names the innermost screen loop, at() checks for any method, and seen()
 * polls a condition until it holds or times out. The job tests feed input through the view and
 * depend on their order, since each one starts where the previous one left the game, mostly at the
 * menu. The rule tests sort after them, so they run once the game thread is gone and set fields on
 * game directly before calling single methods.
 */
package selrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainPRG in MicroEmulator's headless launcher, as the phone does, and plays it through
 * GameView's own key and pointer handlers. The jobs run in name order, the last one ends the
 * MIDlet; the rules after them call MainPRG's methods with no game thread left running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainPRGTest {
    /**
     * The order of this list does not matter, because screen() picks whichever name appears first
     * on the stack.
     */
    static final List<String> SCREENS = Arrays.asList("showPrompt", "pauseLoop", "showResults", "runRace", "setupStage", "playGame");
    static MainPRG game;
    static GameView view;

    @BeforeClass
    public static void startPhone() throws Exception {
        // With the system class loader, MainPRG comes from the same loader as this test, which
        // lets the cast on the next line succeed.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "selrilin.MainPRG"});
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        view = game.view;
    }

    /**
     * Returns the first live thread with MainPRG.run on its stack, or null when there is none,
     * which is how the tests detect that the MIDlet has ended.
     */
    static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("selrilin.MainPRG") && e.getMethodName().equals("run")) return t;
            }
        }
        return null;
    }

    /** The innermost screen loop the game thread is in, "playGame" being the menu. */
    static String screen() {
        Thread t = gameThread();
        if (t == null) return "ended";
        // A stack trace lists the innermost frame first. If runRace was called from playGame,
        // "runRace" matches first and is returned. "starting" means the thread exists but has not
        // yet entered any listed loop.
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("selrilin.") && SCREENS.contains(e.getMethodName())) return e.getMethodName();
        }
        return "starting";
    }

    /**
     * Matches on the method name alone, in any class and at any depth, and gives false when no
     * game thread exists.
     */
    static boolean at(String method) {
        Thread t = gameThread();
        for (StackTraceElement e : t == null ? new StackTraceElement[0] : t.getStackTrace()) {
            if (e.getMethodName().equals(method)) return true;
        }
        return false;
    }

    /**
     * The do-while checks the condition at least once, even when ms is 0. A timeout returns false
     * rather than failing, so assertFalse(seen(...)) means the condition stayed false for the
     * whole period.
     */
    static boolean seen(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            if (condition.call()) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void await(final String screen) throws Exception {
        assertTrue("never reached " + screen + ", at " + screen(), seen(() -> screen().equals(screen), 30000));
    }

    /** Presses a key until the game takes it (releases it, or waits for its release), then lets go. */
    static void press(int key) throws Exception {
        view.keyPressed(key);
        // The result is ignored, so after 5 s the key is released whether or not the game took it.
        seen(() -> !view.isKeyDown(key) || at("waitForKeyRelease"), 5000);
        view.keyReleased(key);
        Thread.sleep(50);
    }

    /**
     * Reads a w×h block of the off-screen buffer and reports whether any pixel's red channel, bits
     * 16 to 23 of the ARGB int, is above 100. For example, 0xFFC00000 has red 192 and counts as
     * lit.
     */
    static boolean lit(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        view.offscreenImage.getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb) if ((c >> 16 & 0xFF) > 100) return true;
        return false;
    }

    static void type(String digits) throws Exception {
        // Each char is sent as its code, so '1' is 49, the MIDP key code for the 1 key.
        for (char c : digits.toCharArray()) press(c);
    }

    static void startRace() throws Exception {
        await("playGame");
        press('0');
        await("runRace");
        // Entering runRace is not enough to start driving; the test also waits for raceActive to
        // become 1.
        assertTrue(seen(() -> game.raceActive == 1, 15000));
    }

    static void backToMenu() throws Exception {
        await("showResults");
        press('#');
        await("playGame");
    }

    @Test
    public void job1Start() throws Exception {
        await("showPrompt");
        assertTrue(at("showAppCode"));
        // Loading has to be complete before the app-code prompt appears.
        assertEquals(game.loadTotal, game.loadProgress);
        int[] slots = {10, 11, 12, 13, 14, 17, 19, 20, 21, 28, 30, 31, 32, 33, 34};
        for (int slot : slots) assertNotNull("slot " + slot, view.sprites[slot]);
        // Car sprites take every second slot from carTileBase, so car 3 is at carTileBase + 4.
        for (int i = 1; i <= 13; i++) assertNotNull("car " + i, view.sprites[game.carTileBase + (i - 1) * 2]);
        String appCode = view.readAppCode();
        assertTrue(appCode, appCode.matches("002[0-9]{4}"));
        int sum = 0;
        // The seventh digit is the sum of the first six mod 10. For "002123" the sum is 8, which
        // gives "0021238".
        for (int i = 0; i < 6; i++) sum += appCode.charAt(i) - '0';
        assertEquals(sum % 10, appCode.charAt(6) - '0');
        assertFalse(view.registered);
        press('*');
        await("playGame");
        // A rising frameTick shows that the menu loop is running.
        assertTrue(seen(() -> game.frameTick > 0, 5000));
    }

    @Test
    public void job2Registration() throws Exception {
        // Presses '*' at the menu to open registration, where it enters a 13-digit number and an
        // 8-digit code. The made-up code must leave the game unregistered, both in the field and
        // in isRegistered().
        press('*');
        await("showPrompt");
        assertTrue(at("runRegistration"));
        press('*');
        type("1234567890123");
        press('#');
        press('*');
        type("87654321");
        press('*');
        press('*');
        await("playGame");
        assertFalse(view.registered);
        assertFalse(view.isRegistered());
        press('*');
        await("showPrompt");
        // Registration is opened again and left through four '*' presses without any code entered.
        press('*');
        press('*');
        press('*');
        press('*');
        await("playGame");
        assertFalse(view.isRegistered());
    }

    @Test
    public void job3Race() throws Exception {
        startRace();
        CarState car = game.cars[1];
        long z = car.z, fuel = car.fuel;
        for (int key : new int[] {'z', -100}) { view.keyPressed(key); view.keyReleased(key); }
        view.keyPressed('4');
        Thread.sleep(1500);
        // Holding '4' for 1.5 s must raise speed above 500.
        assertTrue(car.speed > 500);
        long x = car.x;
        view.keyPressed('5');
        // '5' moves the car toward lower x and '6' toward higher x, each by more than 300 within 3
        // s.
        assertTrue(seen(() -> car.x < x - 300, 3000));
        view.keyReleased('5');
        long left = car.x;
        view.keyPressed('6');
        assertTrue(seen(() -> car.x > left + 300, 3000));
        view.keyReleased('6');
        view.keyReleased('4');
        assertTrue(car.z > z);
        assertTrue(car.fuel < fuel);
        view.keyPressed('7');
        // '7' turns the headlights on, which shows as a positive headlightTimer.
        assertTrue(seen(() -> game.headlightTimer > 0, 3000));
        view.keyReleased('7');
        press('#');
        await("showResults");
        // Pressing '#' during a race goes to the results screen without finishing.
        assertFalse(car.finished);
        for (int s = 0; s < 5; s++) {
            // For s = 0 to 4, y is 85, 65, 45, 25 and 5. Each 8×8 block just left of rightX must
            // show red.
            int y = (8000 - 2000 * s) / 100 + 5;
            assertTrue("heading " + (s + 1), seen(() -> lit(view.rightX - 8, y, 8, 8), 3000));
        }
        backToMenu();
    }

    @Test
    public void job4FinishInDemo() throws Exception {
        startRace();
        assertTrue(seen(() -> {
            // The jump is reapplied on every poll whenever the car is more than 30000 short of the
            // end, so it holds even if the game moves z back.
            if (game.cars[1].z < game.stageLength - 30000) game.cars[1].z = game.stageLength - 2000;
            return game.cars[1].finished;
        }, 10000));
        await("showResults");
        assertEquals(0, game.outOfFuel);
        press('#');
        // After the finish, '#' leads to a second results screen with outOfFuel set to 1 and level
        // set to 1.
        assertTrue(seen(() -> game.outOfFuel == 1 && screen().equals("showResults"), 10000));
        assertEquals(1, game.level);
        backToMenu();
    }

    @Test
    public void job5OutOfFuel() throws Exception {
        startRace();
        assertTrue(seen(() -> {
            // Fuel is zeroed on each poll until the game raises outOfFuel.
            game.cars[1].fuel = 0;
            return game.outOfFuel == 1;
        }, 5000));
        await("showResults");
        assertTrue(game.outOfFuelTimer > 50);
        assertFalse(game.cars[1].finished);
        backToMenu();
    }

    @Test
    public void job6Sound() throws Exception {
        // The first press turns sound off, so sound starts out on. The race then has to keep
        // sounds 9 and 10 silent for the full 2 s.
        press('9');
        assertFalse(view.soundOn);
        startRace();
        assertFalse(seen(() -> view.isSoundPlaying(9) || view.isSoundPlaying(10), 2000));
        press('9');
        assertTrue(view.soundOn);
        assertTrue(seen(() -> view.isSoundPlaying(9) || view.isSoundPlaying(10), 2000));
        press('#');
        backToMenu();
        press('9');
        assertFalse(view.soundOn);
        press('9');
        assertTrue(view.soundOn);
    }

    @Test
    public void job7Touch() throws Exception {
        startRace();
        CarState car = game.cars[1];
        assertTrue(view.hasPointer);
        // Touching at x 88 accelerates, x 120 steers toward higher x, and x 40 steers toward lower
        // x.
        view.pointerPressed(88, 40);
        assertTrue(seen(() -> car.speed > 500, 3000));
        long x = car.x;
        view.pointerPressed(120, 40);
        assertTrue(seen(() -> car.x > x + 300, 3000));
        long right = car.x;
        view.pointerPressed(40, 40);
        assertTrue(seen(() -> car.x < right - 300, 3000));
        view.pointerPressed(88, view.bottomY - 2);
        // A touch just above bottomY drives headlightTimer below -10 while it is held. Releasing
        // it makes the timer positive.
        assertTrue(seen(() -> game.headlightTimer < -10 && view.prevPointerState == 1, 3000));
        view.pointerReleased(88, view.bottomY - 2);
        assertTrue(seen(() -> game.headlightTimer > 0, 2000));
        press('#');
        backToMenu();
    }

    @Test
    public void job8Pause() throws Exception {
        await("playGame");
        // The pause is a pauseApp followed by startApp on the MIDlet itself, and the game then
        // waits in pauseLoop until '#' is pressed.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        await("pauseLoop");
        press('#');
        await("playGame");
    }

    @Test
    public void job9Exit() throws Exception {
        await("playGame");
        // '#' at the menu ends the MIDlet, after which no thread runs MainPRG.run.
        press('#');
        await("ended");
        assertNull(gameThread());
    }

    @Test
    public void ruleCollisions() throws Exception {
        CarState player = game.cars[1], rival = game.cars[2], other = game.cars[3];
        player.z = rival.z = 100000;
        player.x = 0;
        rival.x = 400;
        player.speed = 300;
        rival.speed = 1200;
        rival.kind = 2;
        // The rival is 400 to the side at the same z. The cars swap speeds (300 and 1200) and end
        // at least 800 apart in x or 2500 apart in z. The slower player skids, and its lateral
        // speed is cleared.
        game.collideCars(1, 2, true);
        assertEquals(1200, player.speed);
        assertEquals(300, rival.speed);
        assertTrue(Math.abs(player.x - rival.x) >= 800 || Math.abs(player.z - rival.z) >= 2500);
        assertTrue(player.skid != 0);
        assertEquals(0, player.lateralSpeed);

        player.x = rival.x - 400;
        player.skid = 0;
        // The player now arrives at 1200 against the rival's 300, so the speeds swap back and the
        // player does not skid.
        game.collideCars(1, 2, true);
        assertEquals(300, player.speed);
        assertEquals(0, player.skid);

        rival.kind = 13;
        rival.x = player.x;
        rival.z = player.z;
        player.fuel = 400000;
        // Touching a kind-13 car adds 80000 to the player's fuel (400000 to 480000), moves that
        // car 50000 ahead, and leaves the player's speed at 300.
        game.collideCars(1, 2, true);
        assertEquals(480000, player.fuel);
        assertEquals(player.z + 50000, rival.z);
        assertEquals(300, player.speed);

        other.kind = 13;
        other.x = rival.x;
        other.z = rival.z;
        other.speed = 0;
        rival.fuel = 100000;
        // When car 2 meets the kind-13 car 3, no fuel is added. Car 3 takes car 2's speed of 1200
        // instead.
        game.collideCars(2, 3, true);
        assertEquals(100000, rival.fuel);
        assertEquals(1200, other.speed);
    }

    @Test
    public void ruleFormatTime() {
        // The input is in milliseconds and the last field is in hundredths: 125430 is 2 min, 5 s
        // and 430 ms, giving 43. Minutes do not roll over into hours, so 6000500 shows 100
        // minutes.
        assertEquals("02:05:43", game.formatTime(125430));
        assertEquals("00:00:00", game.formatTime(0));
        assertEquals("100:00:50", game.formatTime(6000500));
    }

    @Test
    public void ruleFrameLimiter() throws Exception {
        // With a zero budget, the 100 ms sleep overruns the frame and drawing is turned off. The
        // following 40 ms frames have to pay back the overrun in 2 to 9 frames.
        view.frameBudget = 0;
        view.beginFrame();
        Thread.sleep(100);
        view.pause(40);
        assertFalse(view.drawEnabled);
        int frames = 0;
        while (!view.drawEnabled && frames < 10) {
            view.beginFrame();
            view.pause(40);
            frames++;
        }
        assertTrue(view.drawEnabled);
        assertTrue("repaid in " + frames, frames >= 2 && frames < 10);
    }

    @Test
    public void ruleGuardrailCrash() {
        CarState car = game.cars[1];
        game.resetRoadRows();
        game.raceActive = 1;
        game.stageIndex = 4;
        game.resetCar(1);
        game.cameraDistance = car.z;
        // Putting the car 1000 past row 9's right edge costs 200 fuel for the frame plus 80000 for
        // the crash, taken from the 480000 that resetCar gives.
        car.x = game.roadRows[9].rightEdge + 1000;
        game.updateCar(1);
        assertEquals(480000 - 200 - 80000, car.fuel);
        assertEquals(1, car.crashStage);
        int frames = 0;
        while (car.crashStage != 0 && frames < 200) {
            game.updateCar(1);
            frames++;
            // At crash stage 10 the car is put back at the middle of row 9, and the whole crash
            // takes 70 updates.
            if (car.crashStage == 10) assertEquals((game.roadRows[9].leftEdge + game.roadRows[9].rightEdge) / 2, car.x);
        }
        assertEquals(70, frames);
    }

    @Test
    public void ruleRank() {
        CarState player = game.cars[1], rival = game.cars[2];
        game.raceActive = 1;
        game.cameraDistance = player.z = 200000;
        player.rank = 5;
        rival.speed = 0;
        rival.kind = 6;
        // A stopped kind-6 rival 6000 behind the player improves the player's rank from 5 to 4,
        // but rank 1 stays at 1.
        rival.z = player.z - 6000;
        game.updateCar(2);
        assertEquals(4, player.rank);
        player.rank = 1;
        rival.speed = 0;
        rival.kind = 6;
        rival.z = player.z - 6000;
        game.updateCar(2);
        assertEquals(1, player.rank);
    }

    @Test
    public void ruleRegCode() throws Exception {
        // computeRegCode is private, so it is called through reflection.
        Method regCode = GameView.class.getDeclaredMethod("computeRegCode", String.class, String.class);
        regCode.setAccessible(true);
        // The result is "NULL" for an 11-digit number with a 7-digit code, and for a 12-digit
        // number with a 6-digit code.
        assertEquals("NULL", regCode.invoke(view, "12345678901", "0021234"));
        assertEquals("NULL", regCode.invoke(view, "123456789012", "002123"));
    }

    @Test
    public void ruleRoadRows() {
        // The row is fetched before resetRoadRows and checked after it, so the test relies on the
        // reset keeping the same RoadRow objects in roadRows.
        RoadRow row = game.roadRows[0];
        game.resetRoadRows();
        game.segmentTimer = 1000;
        game.stageLength = 750000;
        game.cars[1].z = 0;
        game.curveMode = 1;
        game.updateRoadRow();
        // After one update with curveMode 1, the edges are at ±2600 and the center is at -1700.
        assertEquals(-2600, row.leftEdge);
        assertEquals(2600, row.rightEdge);
        assertEquals(-1700, row.center);
        for (int i = 0; i < 20; i++) game.updateRoadRow();
        assertEquals(-3200, row.leftEdge);
        assertEquals(3500, row.rightEdge);
        assertEquals(-700, row.center);
        game.cars[1].z = game.stageLength - 50000;
        // Within 50000 of the stage end, curveMode drops to 0 and the left edge moves back by 100,
        // from -3200 to -3100.
        game.updateRoadRow();
        assertEquals(0, game.curveMode);
        assertEquals(-3100, row.leftEdge);
    }
}
