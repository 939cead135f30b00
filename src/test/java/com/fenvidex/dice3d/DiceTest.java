/*
 * Robolectric tests that start the Dice activity and drive its GL renderer by hand, checking
 * physics, scoring, input, settings and lifecycle from the state they leave behind. launch() must
 * run before any frame is drawn: it registers the two sensors, builds the activity, polls the main
 * looper until glView exists, then calls onSurfaceCreated and onSurfaceChanged. After that,
 * settle() and frames() step the world by calling onDrawFrame on the GL proxy that recordingGl
 * builds, and tests inspect glCalls, the Bullet bodies or the overlay. Settings are committed to
 * the default SharedPreferences before launch, so the activity reads them when it starts. Private
 * renderer methods are reached by reflection.
 */
package com.fenvidex.dice3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import device.StandInGL;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.siprop.bullet.RigidBody;
import org.siprop.bullet.shape.BoxShape;
import org.siprop.bullet.util.Point3;

/**
 * The Robolectric runner supplies the Android framework classes and the shadows that shadowOf
 * returns, so the activity, sensors, sound pool and vibrator all run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DiceTest {

    /**
     * Kept from the last launch() so tests can pause, resume or stop that same instance; a second
     * launch() replaces both fields.
     */
    ActivityController<Dice> controller;
    Dice dice;
    /** Every GL call the renderer makes, with its arguments. */
    final List<Object[]> glCalls = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty glCalls list and
     * a GL whose texture names count up from scratch.
     */
    final GL10 gl = recordingGl(glCalls);

    /**
     * The proxy implements GL10, GL11 and GL11Ext, so renderer code that casts the GL to GL11Ext
     * (for glDrawTexiOES, for example) still works. Each call is stored as its method name and its
     * argument array, which is null for methods without arguments, and is then forwarded by
     * reflection to StandInGL.create()'s GL, whose return value it passes back.
     */
    static GL10 recordingGl(List<Object[]> calls) {
        GL10 standIn = StandInGL.create();
        return (GL10) Proxy.newProxyInstance(DiceTest.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, args) -> {
                    calls.add(new Object[] { method.getName(), args });
                    return method.invoke(standIn, args);
                });
    }

    /**
     * faceValueToIndex is private, so it is looked up and made accessible on each call; the result
     * is 1-based, as the lookups textures[... - 1] and marks[... - 1] show.
     */
    int faceValueToIndex(int diceValue) throws Exception {
        Method method = DiceRenderer.class.getDeclaredMethod("faceValueToIndex", int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(dice.renderer, diceValue);
    }

    /** The engine's number of the face along v: local +x 1, +y 2, +z 3, -z 4, -y 5, -x 6. */
    static int faceNumber(float... v) {
        // The axis with the largest absolute component wins; because the test is a strict >, a tie
        // keeps the lower axis. This is the same rule as Bullet.faceUp, so the two numberings
        // agree.
        int axis = 0;
        for (int a = 1; a < 3; a++) {
            axis = Math.abs(v[a]) > Math.abs(v[axis]) ? a : axis;
        }
        // For example, v = (0.1, -0.9, 0.2) picks axis 1, which is negative, so the result is 6 -
        // 1 = 5 (-y); v = (0, 0, 0.5) gives 2 + 1 = 3 (+z).
        return v[axis] > 0 ? axis + 1 : 6 - axis;
    }

    /**
     * This is the store that the tests write settings into before launch and read saved values
     * back from.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    }

    /** Starts Dice as Android does, waits for its set-up thread, then starts the GL surface. */
    void launch() throws Exception {
        // Both sensors must exist before the activity starts, so it can register for them
        // (asserted at 317) and so sense() can find them with getDefaultSensor.
        shadowOf(sensors()).addSensor(SensorBuilder.newBuilder()
            .setType(Sensor.TYPE_ACCELEROMETER).build());
        shadowOf(sensors()).addSensor(SensorBuilder.newBuilder()
            .setType(Sensor.TYPE_ORIENTATION).build());
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(Dice.class).setup();
        dice = controller.get();
        // The wait is bounded at 2000 polls of 10 ms, about 20 s. Each poll idles the main looper
        // so that work posted by the set-up thread runs.
        for (int i = 0; dice.glView == null && i < 2000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted at the same time as glView was set.
        shadowOf(Looper.getMainLooper()).idle();
        // The surface callbacks are called in the order GLSurfaceView uses, created before
        // changed, with the activity's own screen size.
        dice.renderer.onSurfaceCreated(gl, null);
        dice.renderer.onSurfaceChanged(gl, dice.getScreenWidth(), dice.getScreenHeight());
    }

    /** Draws frames until the world stops. */
    void settle() {
        // The i > 0 guard makes sure at least one frame is drawn even if stopped is still true
        // from an earlier step. After 2000 frames the loop gives up and the assertion below fails.
        for (int i = 0; i < 2000 && !(i > 0 && dice.bullet.stopped); i++) {
            dice.renderer.onDrawFrame(gl);
        }
        assertTrue(dice.bullet.stopped);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            dice.renderer.onDrawFrame(gl);
        }
    }

    /**
     * Bullet.doSimulation copies this position after each step, so it reflects the last frame
     * drawn.
     */
    Point3 board() {
        return dice.boardBody.motionState.resultSimulation.originPoint;
    }

    /**
     * Only dice have a BoxShape; the board and the ground plane are not counted, which is what the
     * test at 320 relies on.
     */
    int dieCount() {
        int count = 0;
        for (RigidBody body : dice.bullet.rigidBodies.values()) {
            count += body.geometry.shape instanceof BoxShape ? 1 : 0;
        }
        return count;
    }

    /**
     * Sleeping first puts at least 60 ms between the timestamps of consecutive events. The event
     * reaches every listener registered for the default sensor of that type.
     */
    void sense(int type, float... values) throws Exception {
        Thread.sleep(60);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors().getDefaultSensor(type)).setValues(values)
            .setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void launchSetsUpTheGameAndItsViews() throws Exception {
        launch();
        // Right after launch, before any frame, the progress dialog is still up;
        // framesRollTheDiceAndShowTheScore shows it is gone once the dice settle.
        assertTrue(Dice.progressDialog.isShowing());
        ViewGroup content = dice.findViewById(android.R.id.content);
        // The GL view is child 0 and the overlay is child 1, so the overlay draws above the dice.
        assertEquals(dice.glView, content.getChildAt(0));
        assertEquals(Dice.overlayView, content.getChildAt(1));
        assertTrue(shadowOf(sensors()).hasListener(dice));
        // The ground plane, the board, and diceCount + 1 dice.
        assertEquals(2 + dice.diceCount + 1, dice.bullet.rigidBodies.size());
        assertEquals(dice.diceCount + 1, dieCount());
        // Launch writes the default maximum impulse force as the string "800.0" even though
        // nothing set it.
        assertEquals("800.0", prefs().getString("maxImpulseForceV6", null));
    }

    @Test
    public void framesRollTheDiceAndShowTheScore() throws Exception {
        launch();
        settle();
        assertFalse(Dice.progressDialog.isShowing());
        int sum = 0;
        for (RigidBody die : dice.bullet.selectedDice) {
            // Empty slots add 0. The score is the sum of the texture indices of the up faces, not
            // of the raw face numbers.
            sum += die == null ? 0 : faceValueToIndex(die.motionState.resultSimulation.diceValue);
        }
        // A sum above 0 proves that at least one die was counted.
        assertTrue(sum > 0);
        assertEquals(sum, Dice.overlayView.score);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        Dice.overlayView.draw(canvas);
        // The canvas is reused, so its text events pile up. Taking event 2 as the second draw's
        // score text assumes the first draw made two text events.
        assertEquals("Score: " + sum, shadowOf(canvas).getDrawnTextEvent(0).text);
        // Setting the field directly shows that draw prints the stored score rather than computing
        // it again.
        Dice.overlayView.score = 1000;
        Dice.overlayView.draw(canvas);
        assertEquals("Score: 1000", shadowOf(canvas).getDrawnTextEvent(2).text);
    }

    @Test
    public void scoreIsNotUpdatedWithShowScoreOff() throws Exception {
        // commit() writes synchronously, so the value is in place when launch reads it.
        prefs().edit().putBoolean("showScoreV6", false).commit();
        launch();
        settle();
        assertEquals(0, Dice.overlayView.score);
    }

    /** Whether a roll sound played; each plays at the sound volume, 5 of 10 by default. */
    boolean rollSoundPlayed() {
        boolean played = false;
        // SoundPlayer.play sets both channels to volume / 10f, so the default volume of 5 gives
        // exactly 0.5, which is why the delta is 0. Any playback at another volume fails at once.
        for (int sound : new int[] { R.raw.roll1, R.raw.roll2, R.raw.roll3, R.raw.roll4,
                                     R.raw.roll5, R.raw.roll6 }) {
            for (ShadowSoundPool.Playback playback : shadowOf(dice.soundPlayer.soundPool)
                .getResourcePlaybacks(sound)) {
                assertEquals(0.5f, playback.leftVolume, 0f);
                assertEquals(0.5f, playback.rightVolume, 0f);
                played = true;
            }
        }
        return played;
    }

    @Test
    public void aStrikingDieBuzzesAndPlaysARollSoundButRestingDiceDoNot() throws Exception {
        launch();
        settle();
        Vibrator vibrator = dice.getSystemService(Vibrator.class);
        // After the first settle, a strike must have asked the vibrator for 15 ms.
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        assertTrue(rollSoundPlayed());

        // Clearing the playbacks means only sounds from the frames below are counted.
        shadowOf(dice.soundPlayer.soundPool).clearPlayed();
        // Wakes the world without a push: the dice lie still, and nothing strikes.
        dice.applyFlickImpulse(0f, 0f, 0f);
        // Thirty frames give the woken dice time to strike something, if they were going to.
        frames(30);
        assertFalse(rollSoundPlayed());
    }

    @Test
    public void noBuzzWithVibrateOff() throws Exception {
        prefs().edit().putBoolean("pref_vibrateV6", false).commit();
        launch();
        settle();
        // With vibrate off, the vibrator must never be asked, so its recorded duration stays 0.
        assertEquals(0, shadowOf(dice.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void shakingPushesTheBoardButSmallChangesAreIgnored() throws Exception {
        launch();
        settle();
        float x = board().x;
        // No frame is drawn before this check, so it shows only that handling the small reading
        // left stopped set.
        sense(Sensor.TYPE_ACCELEROMETER, 0.3f, -0.4f, 9.8f);
        assertTrue(dice.bullet.stopped);
        sense(Sensor.TYPE_ACCELEROMETER, 8.3f, -0.4f, 9.8f);
        // Ten frames let the push move the board; it must end more than 1 unit toward -x.
        frames(10);
        // A change of 8 at sensitivity 50 pushes the board by -400 along x.
        assertTrue(board().x < x - 1f);
    }

    @Test
    public void tiltSetsGravityWithinNinetyDegrees() throws Exception {
        prefs().edit().putBoolean("gravityV6", true).commit();
        launch();
        // Orientation values are (azimuth, pitch, roll); only the pitch changes here.
        sense(Sensor.TYPE_ORIENTATION, 0f, 30f, 0f);
        assertEquals(-5f, dice.physicsWorld.gravity.z, 0.01f);
        // cos 30° ≈ 0.866, so y is expected near -5 × 1.866 ≈ -9.33, while z stays at -5.
        assertEquals(-5f * (float) (Math.cos(Math.toRadians(30)) + 1), dice.physicsWorld.gravity.y,
                     0.01f);
        sense(Sensor.TYPE_ORIENTATION, 0f, 120f, 0f);
        // At 120 degrees only z is checked, and it must still be -5.
        assertEquals(-5f, dice.physicsWorld.gravity.z, 0.01f);
    }

    @Test
    public void tapPushesTheBoardAndTheCornerOpensPreferences() throws Exception {
        launch();
        settle();
        // A fixed seed makes the direction of the tap's push the same on every run.
        dice.random = new Random(3);
        float x = board().x;
        float z = board().z;
        dice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 400f, 0));
        frames(10);
        // The push direction is random, so the test adds the movement along x and z and needs the
        // total to exceed 1.
        assertTrue(Math.abs(board().x - x) + Math.abs(board().z - z) > 1f);

        // A tap at (4, 4), in the top-left corner, starts DicePrefActivity instead of pushing the
        // board.
        dice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4f, 4f, 0));
        assertEquals(DicePrefActivity.class.getName(),
                     shadowOf(dice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dpadRightPushesTheBoardTowardPlusX() throws Exception {
        launch();
        settle();
        float x = board().x;
        dice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        frames(10);
        assertTrue(board().x > x + 1f);
    }

    /** Opens the options menu with the Menu key, through the window, and presses an item. */
    void pressMenuItem(String title) {
        View decor = dice.getWindow().getDecorView();
        // A down and an up of the Menu key are sent to the decor view, as a device key press would
        // be.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Idling lets the menu panel window be created before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> items = new ArrayList<>();
        // The menu panel is a window of its own, so every root view known to WindowManagerGlobal
        // is searched for the title.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            windows.getRootView(window).findViewsWithText(items, title, View.FIND_VIEWS_WITH_TEXT);
        }
        // Exactly one match is required, so the click below cannot hit the wrong item.
        assertEquals(1, items.size());
        assertTrue(items.get(0).performClick());
        // This idle runs the work the click posts, which is what starts the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensPreferencesAndAbout() throws Exception {
        // Android 15 shows a closed icon menu again only once the menu is rebuilt, so each item
        // is chosen in a fresh start.
        for (Class<?> screen : new Class<?>[] { DicePrefActivity.class, AboutActivity.class }) {
            // Each pass starts a fresh activity, which replaces controller and dice.
            launch();
            pressMenuItem(screen == AboutActivity.class ? "About" : "Preferences");
            assertEquals(screen.getName(), shadowOf(dice)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void settingsApplyOnReturnFromPreferences() throws Exception {
        launch();
        // By default there are two dice bodies.
        assertEquals(2, dieCount());
        // Each step is {diceCountV6, diceSizeV6, expected dice}. The expected count is always the
        // setting + 1, and each half extent is size / 8: count 0 at size 10 gives one die of half
        // extent 1.25, and size 16 gives 2.
        int[][] steps = { { 0, 10, 1 }, { 3, 10, 4 }, { 3, 16, 4 } };
        for (int[] step : steps) {
            // Menu item 0 opens the preferences for a result; its intent is kept so the result can
            // be delivered for it later.
            shadowOf(dice).clickMenuItem(0);
            Intent opened = shadowOf(dice).getNextStartedActivityForResult().intent;
            controller.pause();
            // The settings are written straight to the store that the preferences screen uses.
            prefs().edit().putInt("diceCountV6", step[0]).putInt("diceSizeV6", step[1]).commit();
            DicePrefActivity prefs = Robolectric.buildActivity(DicePrefActivity.class).setup().get();
            // Back on a real DicePrefActivity finishes it and shows its static progress dialog
            // (see ScreensTest).
            prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                                                                KeyEvent.KEYCODE_BACK));
            shadowOf(dice).receiveResult(opened, 0, null);
            // When the result is delivered, that progress dialog must already be dismissed.
            assertFalse(DicePrefActivity.progressDialog.isShowing());
            // The new count and size must be applied by resume, which the checks below confirm.
            controller.resume();
            assertEquals(step[2], dieCount());
            int slots = 0;
            for (RigidBody die : dice.bullet.selectedDice) {
                if (die != null) {
                    slots++;
                    // The delta is 0 because size / 8 is exact for these sizes.
                    assertEquals(step[1] / 8f,
                                 ((BoxShape) die.geometry.shape).boxHalfExtents.x, 0f);
                }
            }
            assertEquals(step[2], slots);
        }
    }

    @Test
    public void flickImpulseClampsAndKeepsToTheForceBudget() throws Exception {
        prefs().edit().putString("maxForceV6", "5000").commit();
        launch();
        dice.applyFlickImpulse(3000f, 0f, -3000f);
        // Both components are clamped to ±800 even though maxForceV6 is 5000.
        assertEquals(800, dice.accumulatedX);
        assertEquals(-800, dice.accumulatedZ);
        // The bounds and running totals are set directly so that the budget check below starts
        // from known numbers.
        dice.maxForce = 800f;
        dice.minForce = -800f;
        dice.accumulatedX = 600;
        dice.accumulatedZ = 0;
        // 600 + 300 passes 800, so x is dropped; z is inside the budget.
        dice.applyFlickImpulse(300f, 0f, 300f);
        assertEquals(600, dice.accumulatedX);
        assertEquals(300, dice.accumulatedZ);
        dice.onFrame();
        // One onFrame takes accumulatedX from 600 to 400, a drop of 200.
        assertEquals(400, dice.accumulatedX);
    }

    @Test
    public void diceComeToRestInsideTheWallsWithTheFaceOnTop() throws Exception {
        // With a setting of 4 there are five dice, enough for them to strike each other.
        prefs().edit().putInt("diceCountV6", 4).commit();
        launch();
        settle();
        for (RigidBody die : dice.bullet.selectedDice) {
            if (die == null) {
                continue;
            }
            Point3 at = die.motionState.resultSimulation.originPoint;
            assertTrue(Math.abs(at.x - board().x) < dice.boardWidth);
            assertTrue(Math.abs(at.z - board().z) < dice.boardDepth);
            // The die must be above the board and less than 5 × diceScale above it.
            assertTrue(at.y > board().y && at.y - board().y < 2 * dice.diceScale * 2.5f);
            // Column c of the matrix is local axis c; its y tells which face points up.
            float[] m = die.motionState.resultSimulation.openGl;
            // getOpenGLMatrix fills the array column-major, so element (row 1, column c) is at
            // index 4c + 1.
            assertEquals(faceNumber(m[1], m[5], m[9]), die.motionState.resultSimulation.diceValue);
        }
    }

    @Test
    public void eachFaceFacingUpShowsTheTextureTheScoreCounts() throws Exception {
        launch();
        List<Object[]> calls = new ArrayList<>();
        // Distinct names 10 to 15 let the bound name identify which slot of textures a face used.
        int[] textures = { 10, 11, 12, 13, 14, 15 };
        // Drawing into its own list keeps these calls apart from the renderer's.
        new DieMesh(dice.getResources()).draw(recordingGl(calls), textures);
        FloatBuffer vertices = null;
        int bound = 0;
        int faces = 0;
        for (Object[] call : calls) {
            Object[] args = (Object[]) call[1];
            if (call[0].equals("glVertexPointer")) {
                // glVertexPointer's arguments are (size, type, stride, pointer), so index 3 is the
                // vertex buffer. Absolute get() leaves its position alone.
                vertices = (FloatBuffer) args[3];
            } else if (call[0].equals("glBindTexture")) {
                bound = (Integer) args[1];
            } else if (call[0].equals("glDrawArrays")) {
                float[][] corner = new float[4][3];
                float[] centre = new float[3];
                for (int v = 0; v < 4; v++) {
                    for (int a = 0; a < 3; a++) {
                        // args[1] of glDrawArrays is the first vertex, and each vertex has three
                        // floats.
                        corner[v][a] = vertices.get(3 * ((Integer) args[1] + v) + a);
                        // The centre of a face lies on its axis at ±0.5, so faceNumber(centre)
                        // names that face; for example, +z gives (0, 0, 0.5) and face 3.
                        centre[a] += corner[v][a] / 4;
                    }
                }
                // Counter-clockwise seen from outside: (c1 - c0) x (c2 - c0) points outward.
                float[] e1 = new float[3];
                float[] e2 = new float[3];
                for (int a = 0; a < 3; a++) {
                    e1[a] = corner[1][a] - corner[0][a];
                    e2[a] = corner[2][a] - corner[0][a];
                }
                // This is the dot product of the centre with e1 × e2. Because the cube is centred
                // on the origin, the centre points outward, so a positive value means the face
                // winds counter-clockwise seen from outside.
                assertTrue(centre[0] * (e1[1] * e2[2] - e1[2] * e2[1])
                    + centre[1] * (e1[2] * e2[0] - e1[0] * e2[2])
                    + centre[2] * (e1[0] * e2[1] - e1[1] * e2[0]) > 0);
                // The texture last bound before the draw must be the one whose 1-based index
                // faceValueToIndex gives for this face's engine number.
                assertEquals(textures[faceValueToIndex(faceNumber(centre)) - 1], bound);
                faces++;
            }
        }
        // The mesh must make exactly one fan draw for each of the six faces.
        assertEquals(6, faces);
    }

    @Test
    public void lifecycleHoldsTheWakeLockAndSavesDisplayChoices() throws Exception {
        // Paused while its progress dialog is still up, before set-up has made the view.
        Robolectric.buildActivity(Dice.class).create().start().resume().pause();
        launch();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        assertFalse(shadowOf(sensors()).hasListener(dice));
        controller.resume();
        // Resume must take a new wake lock object and hold it, not re-hold the old one.
        assertNotEquals(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensors()).hasListener(dice));
        // These static display choices must be written to preferences, under the same names, once
        // the activity is paused and stopped.
        DiceRenderer.currentDiceFg = 7;
        DiceRenderer.currentDiceBg = 8;
        DiceRenderer.currentOverlay = 9;
        DiceRenderer.currentBg = 2;
        controller.pause().stop();
        assertEquals(7, prefs().getInt("currentDiceFg", 0));
        assertEquals(8, prefs().getInt("currentDiceBg", 0));
        assertEquals(9, prefs().getInt("currentOverlay", 0));
        assertEquals(2, prefs().getInt("currentBg", 0));
    }

    @Test
    public void backgroundImageAndSeeThroughDrawBehindBlendedDice() throws Exception {
        prefs().edit().putBoolean("showBgImageV6", true).putBoolean("seeThroughV6", true).commit();
        // Resetting the static field means the assertion below sees a texture made during this
        // launch.
        DiceRenderer.backgroundTexture = 0;
        launch();
        dice.renderer.onDrawFrame(gl);
        assertTrue(DiceRenderer.backgroundTexture != 0);
        List<String> names = new ArrayList<>();
        for (Object[] call : glCalls) {
            names.add((String) call[0]);
        }
        assertTrue(names.contains("glBlendFunc"));
        // glDrawTexiOES comes from GL11Ext, so the background draw only works because the proxy
        // implements that interface. It must come before the last glDrawArrays, which draws the
        // dice.
        int background = names.indexOf("glDrawTexiOES");
        // glCalls also holds the calls made while the surface was created, so these indexes cover
        // the whole run.
        assertTrue(background >= 0 && background < names.lastIndexOf("glDrawArrays"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windowedModeFollowsTheScreenTablesAndDrawsTheFrame() throws Exception {
        prefs().edit().putBoolean("fullScreenV6", false).commit();
        launch();
        assertEquals(402, dice.getViewWidth());
        assertEquals(443, dice.getViewHeight());
        // The board width follows the view's aspect ratio: 8 × 402 / 443 ≈ 7.26.
        assertEquals(8f * 402 / 443, dice.boardWidth, 0.001f);
        boolean viewport = false;
        for (Object[] call : glCalls) {
            viewport |= call[0].equals("glViewport")
                && Arrays.equals((Object[]) call[1], new Object[] { -5, 140, 493, 493 });
        }
        assertTrue(viewport);
        settle();
        Bitmap shown = Bitmap.createBitmap(Dice.overlayView.getWidth(),
                                           Dice.overlayView.getHeight(), Bitmap.Config.ARGB_8888);
        Dice.overlayView.draw(new Canvas(shown));
        assertEquals(Color.rgb(120, 70, 20), shown.getPixel(300, 2));
        int[] marks = { Color.WHITE, Color.rgb(255, 230, 0), Color.rgb(0, 230, 255), Color.GREEN,
                        Color.rgb(40, 60, 255), Color.BLACK };
        for (int i = 0; i < 10; i++) {
            // There are ten slots 46 px apart starting at x 14. For i = 2, x is 106, so red is
            // checked at (107, 770) and the mark colour at (120, 782).
            int x = 14 + 46 * i;
            assertEquals(Color.rgb(200, 20, 20), shown.getPixel(x + 1, 770));
            RigidBody die = dice.bullet.selectedDice[i];
            if (die != null) {
                // The mark colour of an occupied slot follows its die's 1-based texture index, as
                // in the marks array.
                assertEquals(marks[faceValueToIndex(die.value) - 1], shown.getPixel(x + 14, 782));
            }
        }
    }
}
