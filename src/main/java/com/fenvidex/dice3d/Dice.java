/*
 * Runs a dice-rolling screen in which Bullet physics drives dice inside a movable box, drawn by a
 * GL view with a score overlay on top. onCreate shows a progress dialog and starts a worker thread
 * whose run loads preferences, builds the world (ground plane, six-part compound board, dice),
 * loads sounds and signals the handler. Accelerometer shakes, touches and D-pad keys become
 * horizontal impulses on the board body through applyFlickImpulse, limited per push and by a
 * running budget that onFrame shrinks each frame. The bullet object is the lock shared by the
 * frame, sensor and UI callers, and its stopped flag gates simulation stepping. onResume re-reads
 * preferences and rebuilds, adds or removes dice to match.
 */
package com.fenvidex.dice3d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Random;

import org.siprop.bullet.Bullet;
import org.siprop.bullet.Geometry;
import org.siprop.bullet.MotionState;
import org.siprop.bullet.PhysicsWorld;
import org.siprop.bullet.RigidBody;
import org.siprop.bullet.Transform;
import org.siprop.bullet.shape.BoxShape;
import org.siprop.bullet.shape.CompoundShape;
import org.siprop.bullet.shape.StaticPlaneShape;
import org.siprop.bullet.util.Point3;
import org.siprop.bullet.util.Vector3;

import com.util.timing.Stopwatch;

/**
 * Also serves as the Runnable for the start-up thread and as the FrameListener whose onFrame steps
 * the simulation.
 */
public class Dice extends Activity implements SensorEventListener,
		FrameListener, Runnable {

	private static final String TAG = Dice.class.getSimpleName();

	public static boolean soundEnabled = true;
	/**
	 * Overwritten by loadPreferences and checked by vibrate before each buzz.
	 */
	public static boolean vibrateEnabled = true;
	/**
	 * When true, the board and view size methods skip their per-resolution tables and use the full
	 * display.
	 */
	public static boolean fullScreen = true;
	/**
	 * Created in setupView and handed to the renderer; onFrame clears its needsRedraw flag and
	 * invalidates it.
	 */
	public static ScoreView overlayView = null;

	private static Vibrator vibrator;
	/**
	 * Shown in onCreate and closed by dismissProgress; static, so it is shared across instances.
	 */
	static ProgressDialog progressDialog;

	/**
	 * Set before the dialog is shown so dismissProgress dismisses it once and then ignores later
	 * calls.
	 */
	private boolean progressShowing = false;
	
	/**
	 * Per-push impulse limits; loadPreferences sets the minimums to the negated maximums, so each
	 * range is symmetric around zero.
	 */
	float minImpulse;
	float maxImpulse;
	/**
	 * Bounds on the accumulated budget that applyFlickImpulse checks before accepting a component.
	 */
	float maxForce;
	float minForce;

	/**
	 * A new lock is acquired on every onResume and released in onPause or onDestroy if held.
	 */
	protected PowerManager.WakeLock wakeLock;

	/**
	 * Half-extents of the board interior; the walls are offset so their inner faces sit at plus or
	 * minus these values.
	 */
	public float boardDepth;
	public float boardWidth;

	GLSurfaceView glView;
	DiceRenderer renderer;

	int diceCount;
	int diceSize;
	int shakeSensitivity;
	int vibrateStrength;
	int soundVolume;

	/**
	 * Null until the start-up thread runs createPhysicsWorld; onFrame skips all work while it is
	 * null.
	 */
	PhysicsWorld physicsWorld = null;
	/**
	 * Besides wrapping the native calls, this instance is the monitor every simulation change and
	 * budget update synchronizes on.
	 */
	public Bullet bullet = new Bullet();

	int defaultDiceCount = 1;
	int defaultDiceSize = 10;
	int defaultShakeSensitivity = 50;
	int defaultVibrateStrength = 15;
	int defaultSoundVolume = 5;
	/**
	 * These defaults are replaced by loadPreferences, whose own fallbacks differ for gravity and
	 * background image (false there).
	 */
	boolean gravityEnabled = true;
	boolean showBgImage = true;
	boolean tapEnabled = true;
	boolean seeThrough = false;
	boolean showScore = true;

	/**
	 * loadPreferences recomputes this as diceSize / 8, so the default size of 10 gives 1.25.
	 */
	float diceScale = 1.7f; // depends on size preference

	/**
	 * Every die and the board body are added here; the ground plane is not.
	 */
	protected ArrayList bodies = new ArrayList();
	/**
	 * Dice only; removeDie sets entries to null instead of shrinking the list, so later code skips
	 * nulls.
	 */
	protected ArrayList selectedBodies = new ArrayList();
	RigidBody boardBody = null;

	/**
	 * Both start at -1 so the first sensor event of each kind always passes the 50 ms throttle.
	 */
	private long lastAccelTime = -1L;
	private long lastGravityTime = -1L;
	/**
	 * Start at 0, so the first accelerometer delta equals that reading itself.
	 */
	private float lastAccelX;
	private float lastAccelY;

	/**
	 * Restarted on every elapsedMicros call so each simulation step uses the time since the
	 * previous step.
	 */
	protected Stopwatch stopwatch = new Stopwatch();

	/**
	 * Ints, so each accepted float push is truncated when added and each decay in onFrame
	 * truncates again.
	 */
	int accumulatedX = 0;
	int accumulatedY = 0;
	int accumulatedZ = 0;

	private String appName = "DICE";

	MediaPlayer mediaPlayer = null;
	SoundPlayer soundPlayer = null;

	/**
	 * Seeded with the clock, so dice placement, taps and sound choices differ between runs.
	 */
	Random random = new Random(System.currentTimeMillis());

	/**
	 * Set by addDie and cleared by onFrame, which then invalidates the overlay.
	 */
	public boolean redrawPending = false;

	/**
	 * Builds one cube body with half-extent scale and adds it to both lists. Inertia uses the
	 * solid-box formula m/12 times the sum of the other two squared edge lengths; for scale 1.25
	 * and mass 1 each edge is 2.5 and each axis gets (6.25 + 6.25) / 12, about 1.04. The third
	 * createGeometry argument is fixed at 0.5 for every die.
	 */
	private void createDie(float scale, float mass, float restitution,
			float x, float y, float z) {

		BoxShape die = new BoxShape(new Vector3(scale, scale, scale));

		Vector3 localInertia = new Vector3(0f, 0f, 0f);

		float lx, ly, lz;
		// Edge lengths are twice the half-extents stored on the shape.
		lx = 2f * die.boxHalfExtents.x;
		ly = 2f * die.boxHalfExtents.y;
		lz = 2f * die.boxHalfExtents.z;
		localInertia.x = ((mass / 12f) * ((ly * ly) + (lz * lz)));
		localInertia.y = ((mass / 12f) * ((lz * lz) + (lx * lx)));
		localInertia.z = ((mass / 12f) * ((lx * lx) + (ly * ly)));

		Geometry dieGeometry = bullet.createGeometry(die, mass,
				0.5f, restitution, localInertia);

		// The body starts at the given world point.
		MotionState dieMotionState = new MotionState();
		dieMotionState.worldTransform = new Transform(new Point3(x, y, z));

		RigidBody dieRigidBody = bullet.createAndAddRigidBody(dieGeometry,
				dieMotionState);
		bodies.add(dieRigidBody);

		// Listing the die here as well is what lets resetDice and removeDie find it later.
		selectedBodies.add(dieRigidBody);
	}

	/**
	 * Both sensors report to onSensorChanged at UI rate. The context comes from glView, so this
	 * works only after setupView has created it.
	 */
	private void registerSensors() {

		SensorManager sensorMgr = (SensorManager) glView.getContext()
				.getSystemService(Context.SENSOR_SERVICE);

		sensorMgr.registerListener(this,
				sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		sensorMgr.registerListener(this,
				sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);

	}

	private void unregisterSensors() {

		SensorManager sensorMgr = (SensorManager) glView.getContext()
				.getSystemService(Context.SENSOR_SERVICE);

		// Removes this listener from every sensor it was registered for.
		sensorMgr.unregisterListener(this);
	}

	/**
	 * Builds the board as one dynamic compound body: two side walls, front and back walls, a thin
	 * floor and a ceiling, each given mass 20. Wall height is diceScale * 2.5, e.g. 3.125 for the
	 * default scale of 1.25, and the ceiling caps the walls so dice stay inside.
	 */
	private void createBoard() {

		boardDepth = getBoardDepth();
		boardWidth = getBoardWidth();

		float wallHeight = this.diceScale * 2.5f;

		// Side walls are 10 thick in half-extent and run the full depth plus both 10-unit corners
		// (2 * 10 + boardDepth).
		BoxShape vleftWall = new BoxShape(new Vector3(10f, wallHeight,
				2f * 10f + boardDepth));
		BoxShape vrightWall = new BoxShape(new Vector3(10f, wallHeight,
				2f * 10f + boardDepth));
		BoxShape vfrontWall = new BoxShape(new Vector3(boardWidth, wallHeight,
				10f));
		BoxShape vbackWall = new BoxShape(new Vector3(boardWidth, wallHeight,
				10f));
		// The floor is only 0.1 high in half-extent but spans the whole footprint, corners
		// included.
		BoxShape vfloor = new BoxShape(new Vector3(2f * 10f + boardWidth,
				0.1f, 2f * 10f + boardDepth));

		BoxShape vceiling = new BoxShape(new Vector3(2f * 10f + boardWidth,
				10f, 2f * 10f + boardDepth));

		// combined board
		CompoundShape board = new CompoundShape();

		// add to geometry
		Vector3 localInertiax1 = new Vector3(0f, 0f, 0f);
		// Each child's inertia is computed the same way as in createDie, with mass 20.
		float vx, vy, vz;
		vx = 2f * vleftWall.boxHalfExtents.x;
		vy = 2f * vleftWall.boxHalfExtents.y;
		vz = 2f * vleftWall.boxHalfExtents.z;
		localInertiax1.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax1.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax1.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry vleftWallGeometry = bullet.createGeometry(vleftWall,
				20f, 3f, 0.1f, localInertiax1);

		Vector3 localInertiax2 = new Vector3(0f, 0f, 0f);

		vx = 2f * vrightWall.boxHalfExtents.x;
		vy = 2f * vrightWall.boxHalfExtents.y;
		vz = 2f * vrightWall.boxHalfExtents.z;
		localInertiax2.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax2.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax2.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry vrightWallGeometry = bullet.createGeometry(vrightWall,
				20f, 3f, 0.1f, localInertiax2);

		Vector3 localInertiax3 = new Vector3(0f, 0f, 0f);

		vx = 2f * vfrontWall.boxHalfExtents.x;
		vy = 2f * vfrontWall.boxHalfExtents.y;
		vz = 2f * vfrontWall.boxHalfExtents.z;
		localInertiax3.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax3.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax3.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry vfrontWallGeometry = bullet.createGeometry(vfrontWall,
				20f, 3f, 0.1f, localInertiax3);

		Vector3 localInertiax4 = new Vector3(0f, 0f, 0f);

		vx = 2f * vbackWall.boxHalfExtents.x;
		vy = 2f * vbackWall.boxHalfExtents.y;
		vz = 2f * vbackWall.boxHalfExtents.z;
		localInertiax4.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax4.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax4.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry vbackWallGeometry = bullet.createGeometry(vbackWall,
				20f, 3f, 0.1f, localInertiax4);

		Vector3 localInertiax5 = new Vector3(0f, 0f, 0f);

		vx = 2f * vfloor.boxHalfExtents.x;
		vy = 2f * vfloor.boxHalfExtents.y;
		vz = 2f * vfloor.boxHalfExtents.z;
		localInertiax5.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax5.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax5.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry floorGeometry = bullet.createGeometry(vfloor, 20f,
				3f, 0.1f, localInertiax5);

		Vector3 localInertiax6 = new Vector3(0f, 0f, 0f);

		vx = 2f * vceiling.boxHalfExtents.x;
		vy = 2f * vceiling.boxHalfExtents.y;
		vz = 2f * vceiling.boxHalfExtents.z;
		localInertiax6.x = ((20f / 12f) * ((vy * vy) + (vz * vz)));
		localInertiax6.y = ((20f / 12f) * ((vz * vz) + (vx * vx)));
		localInertiax6.z = ((20f / 12f) * ((vx * vx) + (vy * vy)));

		Geometry ceilingGeometry = bullet.createGeometry(vceiling, 20f,
				3f, 0.1f, localInertiax6);

		board.childShape1 = vleftWall;
		board.childShape2 = vrightWall;
		board.childShape3 = vfrontWall;
		board.childShape4 = vbackWall;
		board.childShape5 = vfloor;
		board.childShape6 = vceiling;

		// child offsets within the compound
		Vector3 offset1 = new Vector3(-(boardWidth + 10f), wallHeight, 0f);

		Vector3 offset2 = new Vector3(boardWidth + 10f, wallHeight, 0f);

		Vector3 offset3 = new Vector3(0f, wallHeight, boardDepth + 10f);

		Vector3 offset4 = new Vector3(0f, wallHeight, -(boardDepth + 10f));

		// A floor centred at 0.1 with half-height 0.1 has its underside at y = 0, on the ground
		// plane.
		Vector3 offset5 = new Vector3(0f, 0.1f, 0f);

		// The ceiling's half-height is 10, so a centre at 2 * wallHeight + 10 puts its underside
		// at 2 * wallHeight, the top of the walls.
		Vector3 offset6 = new Vector3(0f, 2f * wallHeight + 10f, 0f);

		// Child geometry ids and offsets pair up by position: the first id goes with offset1, and
		// so on through the ceiling with offset6.
		Geometry boardGeometry = bullet.createCompoundGeometry(board,
				20f, 3f, 0.1f, new Vector3(
						0f, 0f, 0f), vleftWallGeometry.id,
				vrightWallGeometry.id, vfrontWallGeometry.id,
				vbackWallGeometry.id, floorGeometry.id, ceilingGeometry.id,
				offset1, offset2, offset3, offset4, offset5, offset6);

		MotionState boardMotionState = new MotionState();
		boardMotionState.worldTransform = new Transform(new Point3(0f, 0f, 0f));

		boardBody = bullet.createAndAddRigidBody(boardGeometry,
				boardMotionState);

		// Kept out of selectedBodies, so dice resets and removals never touch the board.
		bodies.add(boardBody);

	}

	/**
	 * Creates diceCount + 1 dice. Each offset is 3 - nextInt(6), an integer from -2 to 3, added to
	 * a point shifted 1.5 * diceScale in +x and -x... in -z from the board's current simulated
	 * origin and 10 units above it; at scale 1.25 that shift is 1.875.
	 */
	private void spawnDice() {

		for (int i = 0; i < diceCount + 1; i++) {

			float offX = 3.0f - random.nextInt(6);
			float offZ = 3.0f - random.nextInt(6);

			createDie(this.diceScale,
					1f,
					0.5f,
					boardBody.motionState.resultSimulation.originPoint.x
							+ (this.diceScale * 1.5f) + offX,
					boardBody.motionState.resultSimulation.originPoint.y + 10f,
					boardBody.motionState.resultSimulation.originPoint.z
							+ (-this.diceScale * 1.5f) + offZ);
		}
	}

	/**
	 * Replaces every die: under the lock it sets stopped so onFrame stops stepping, removes the
	 * listed bodies natively, clears the native selection array and the list, spawns a fresh set
	 * and then restarts stepping.
	 */
	private void resetDice() {

		synchronized (bullet) {

			bullet.stopped = true;

			int ids[] = new int[selectedBodies.size()];
			for (int ii = 0; ii < selectedBodies.size(); ii++) {
				// Slots nulled by removeDie leave 0 in the id array.
				if (selectedBodies.get(ii) != null) {
					ids[ii] = ((RigidBody) (selectedBodies.get(ii))).id;
				}
			}

			bullet.removeObjectsAndUpdateModel(physicsWorld.id, ids,
					boardBody.id, 0f, 3f, 0f);

			for (int ii = 0; ii < bullet.selectedDice.length; ii++) {
				bullet.selectedDice[ii] = null;
			}

			selectedBodies.clear();

			spawnDice();

			bullet.stopped = false;

		}

	}

	/**
	 * Reads each setting with a fallback and writes all of them straight back, so every key exists
	 * after the first launch. The two force limits are stored as strings and parsed with
	 * Float.parseFloat, which throws on non-numeric text; they are written back as float text such
	 * as "800.0".
	 */
	private void loadPreferences() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		maxImpulse = Float
				.parseFloat(prefs.getString("maxImpulseForceV6", "800"));
		minImpulse = -maxImpulse;
		maxForce = Float.parseFloat(prefs.getString("maxForceV6", "800"));
		minForce = -maxForce;

		diceCount = prefs.getInt("diceCountV6", defaultDiceCount);
		diceSize = prefs.getInt("diceSizeV6", defaultDiceSize);
		shakeSensitivity = prefs.getInt("shakeSensitivityV6",
				defaultShakeSensitivity);
		vibrateStrength = prefs
				.getInt("vibrateStrengthV6", defaultVibrateStrength);
		soundVolume = prefs.getInt("soundVolumeV6", defaultSoundVolume);
		vibrateEnabled = prefs.getBoolean("pref_vibrateV6", true);
		fullScreen = prefs.getBoolean("fullScreenV6", true);
		gravityEnabled = prefs.getBoolean("gravityV6", false);
		showBgImage = prefs.getBoolean("showBgImageV6", false);
		tapEnabled = prefs.getBoolean("tapV6", true);
		seeThrough = prefs.getBoolean("seeThroughV6", false);
		showScore = prefs.getBoolean("showScoreV6", true);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("maxImpulseForceV6", "" + maxImpulse);
		editor.putString("maxForceV6", "" + maxForce);

		editor.putInt("diceCountV6", diceCount);
		editor.putInt("diceSizeV6", diceSize);
		editor.putInt("shakeSensitivityV6", shakeSensitivity);
		editor.putInt("vibrateStrengthV6", vibrateStrength);
		editor.putInt("soundVolumeV6", soundVolume);
		editor.putBoolean("pref_vibrateV6", vibrateEnabled);
		editor.putBoolean("fullScreenV6", fullScreen);
		editor.putBoolean("gravityV6", gravityEnabled);
		editor.putBoolean("showBgImageV6", showBgImage);
		editor.putBoolean("tapV6", tapEnabled);
		editor.putBoolean("seeThroughV6", seeThrough);
		editor.putBoolean("showScoreV6", showScore);

		// fg dice
		DiceRenderer.currentDiceFg = prefs.getInt("currentDiceFg", 3);
		// bg dice
		DiceRenderer.currentDiceBg = prefs.getInt("currentDiceBg", 4);
		// overlay
		DiceRenderer.currentOverlay = prefs.getInt("currentOverlay", 1);
		// background
		DiceRenderer.currentBg = prefs.getInt("currentBg", 3);

		editor.putInt("currentDiceFg", DiceRenderer.currentDiceFg);
		editor.putInt("currentDiceBg", DiceRenderer.currentDiceBg);
		editor.putInt("currentOverlay", DiceRenderer.currentOverlay);
		editor.putInt("currentBg", DiceRenderer.currentBg);

		editor.commit();

		// Must come after diceSize is read; size 16 gives a scale of 2.
		diceScale = diceSize / 8f;
	}

	/**
	 * Runs on the start-up thread. Preferences are loaded first because createBoard and spawnDice
	 * read diceScale and fullScreen; the handler message is sent last, once the world and sounds
	 * exist.
	 */
	private void initGame() {

		loadPreferences();

		createPhysicsWorld();

		soundPlayer = new SoundPlayer(this);
		soundPlayer.load();

		handler.sendEmptyMessage(0);
	}

	/**
	 * Constructed along with the activity, before onCreate starts the worker thread.
	 */
	private Handler handler = new DiceHandler(this);

	/**
	 * Stacks the score overlay over the GL view, both filling the window. Sensors are registered
	 * only now because registerSensors reads glView's context; the vibrator is fetched here too,
	 * so vibrate depends on this having run.
	 */
	final void setupView() {

		overlayView = new ScoreView(this, DiceRenderer.currentOverlay);
		overlayView.setVisibility(View.VISIBLE);

		glView = new GLSurfaceView(getApplication());

		renderer = new DiceRenderer(this, overlayView);
		glView.setRenderer(renderer);
		
		setContentView(glView);
		addContentView(overlayView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		registerSensors();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

	}

	/**
	 * Returns the time since the previous call and restarts the stopwatch, so each call measures
	 * one interval.
	 */
	public float elapsedMicros() {

		float elapsedMicros = stopwatch.elapsedMicros();
		stopwatch.restart();
		return elapsedMicros;
	}

	/**
	 * Clamps each component to the impulse range, then accepts it only if the running total stays
	 * within the force bounds, else x or z is zeroed. With both limits at 800 and a total of 0, x
	 * = 1000 is cut to 800 and accepted; a second 800 is refused (1600 > 800) until onFrame's
	 * decay brings the total down to 0. The vector has no vertical part, and it is applied at the
	 * board's origin.
	 */
	public void applyFlickImpulse(float x, float y, float z) {
		synchronized (bullet) {

			bullet.setActivePhysicsWorldAll(
					bullet.getDefaultPhysicsWorld().id, true);

			float xx = x;
			if (x > maxImpulse) {
				xx = maxImpulse;
			} else if (x < minImpulse) {
				xx = minImpulse;
			}

			float yy = y;
			if (Math.abs(y) > maxImpulse) {
				yy = maxImpulse;
			} else if (y < minImpulse) {
				yy = minImpulse;
			}

			float zz = z;
			if (z > maxImpulse) {
				zz = maxImpulse;
			} else if (z < minImpulse) {
				zz = minImpulse;
			}

			if ((accumulatedX + xx) > maxForce) {
				xx = 0f;
			} else if ((accumulatedX + xx) < minForce) {
				xx = 0f;
			} else {
				accumulatedX += xx;
			}

			if ((accumulatedY + yy) > maxForce) {
				// leave accumulatedY unchanged
			} else if ((accumulatedY + yy) < minForce) {
				// leave accumulatedY unchanged
			} else {
				accumulatedY += yy;
			}

			if ((accumulatedZ + zz) > maxForce) {
				zz = 0f;
			} else if ((accumulatedZ + zz) < minForce) {
				zz = 0f;
			} else {
				accumulatedZ += zz;
			}

			Vector3 vec = new Vector3(xx, 0f, zz);

			Vector3 rel_pos = new Vector3(0f, 0f, 0f);

			// Clearing stopped afterwards makes onFrame resume stepping if a reset had paused it.
			bullet.applyImpulse(boardBody, vec, rel_pos);

			bullet.stopped = false;

		}
	}

	/**
	 * When a world exists and stepping is on, advances the simulation under the lock by the
	 * milliseconds since the last stepped frame (microseconds / 1000), with arguments 1 and 1/20
	 * s; the fourth argument is 1 only while DiceRenderer.drawCompounds is set. A collision
	 * reported through bullet.hit triggers one buzz and one roll sound, then is cleared.
	 */
	@Override
	public void onFrame() {

		if (physicsWorld != null) {

			if (!bullet.stopped) {

				synchronized (bullet) {

					overlayView.needsRedraw = false;

					float elapsedTime = elapsedMicros();

					if (!DiceRenderer.drawCompounds) {
						bullet.doSimulation(elapsedTime / 1000f, 1,
								1f / 20f, 0, 1);
					} else {
						bullet.doSimulation(elapsedTime / 1000f, 1,
								1f / 20f, 1, 1);
					}

					if (bullet.hit) {
						vibrate();
						playRollSound();
						bullet.hit = false;
					}

				}

			}

			// The budget decays every frame, even while the simulation is stopped. Int truncation
			// applies: 800 becomes 533, then 355, then 236. The lock keeps a push from landing
			// between the read and the write.
			synchronized (bullet) {
				accumulatedX /= 1.5f;
				accumulatedY /= 1.5f;
				accumulatedZ /= 1.5f;
			}
		}

		// postInvalidate is used because it may be called from any thread, not just the UI thread.
		if (redrawPending) {
			redrawPending = false;

			overlayView.postInvalidate();
		}

	}

	/**
	 * World bounds are a 200-unit cube centred on the origin with gravity -10 on y. A static y-up
	 * plane at height 0 is added as the ground. The board must exist before spawnDice, which
	 * places dice relative to the board's simulated origin.
	 */
	public void createPhysicsWorld() {

		physicsWorld = bullet.createPhysicsWorld(new Vector3(-100f, -100f,
				-100f), new Vector3(100f, 100f, 100f), 25, new Vector3(0f,
				-10f, 0f));

		StaticPlaneShape plane = new StaticPlaneShape(new Vector3(0f, 1f, 0f),
				0f);
		Geometry planeGeometry = bullet.createGeometry(plane, 0f,
				1f, 0f, new Vector3(0f, 0f, 0f));
		MotionState planeMotionState = new MotionState();
		bullet.createAndAddRigidBody(planeGeometry, planeMotionState);

		createBoard();

		spawnDice();

	}

	/**
	 * Takes the first non-null die in list order, nulls its slot so indexes stay stable, then
	 * removes it natively under the lock.
	 */
	public void removeDie() {
		int ids[] = new int[1];
		for (int ii = 0; ii < selectedBodies.size(); ii++) {
			if (selectedBodies.get(ii) != null) {
				ids[0] = ((RigidBody) (selectedBodies.get(ii))).id;
				selectedBodies.set(ii, null);
				break;
			}

		}

		synchronized (bullet) {

			bullet.removeObjectsAndUpdateModel(physicsWorld.id, ids,
					boardBody.id, 0f, 3f, 0f);

		}

	}

	/**
	 * Places one die the same way spawnDice does, but with 0.1 instead of 0.5 as its restitution
	 * argument. It also flags an overlay redraw and restarts stepping.
	 */
	public void addDie() {

		float x = 3.0f - random.nextInt(6);
		float z = 3.0f - random.nextInt(6);

		createDie(
				this.diceScale,
				1f,
				0.1f,
				x + ((this.diceScale * 1.5f)
						+ boardBody.motionState.resultSimulation.originPoint.x),
				boardBody.motionState.resultSimulation.originPoint.y + 10f,
				z + ((-this.diceScale * 1.5f)
						+ boardBody.motionState.resultSimulation.originPoint.z));
		redrawPending = true;
		bullet.stopped = false;

	}

	/**
	 * Buzzes for vibrateStrength milliseconds, 15 by default.
	 */
	public void vibrate() {
		if (vibrateEnabled) {
			vibrator.vibrate(vibrateStrength);
		}
	}

	/**
	 * Passes a random value from 1 to 6 along with the volume setting.
	 */
	public void playRollSound() {

		int val = random.nextInt(6) + 1;

		soundPlayer.play(val, soundVolume);
	}

	public void dismissProgress() {

		if (progressShowing) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressShowing = false;
		}
	}

	public int getScreenWidth() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels;
	}

	public int getScreenHeight() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.heightPixels;
	}

	/**
	 * In full screen the half-width is 10 times the view aspect ratio: a 480 x 800 view gives 0.6,
	 * so 6. Otherwise the factor comes from the display width: 8 for 320 or 480, and 10 for any
	 * other width.
	 */
	public float getBoardWidth() {

		float ratio = getAspectRatio();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (fullScreen)
		{
			return 10.0f * ratio;
		}
		return (metrics.widthPixels == 240) ? 10.0f * ratio
				: (metrics.widthPixels == 320 ? 8.0f * ratio
						: (metrics.widthPixels == 480 ? 8.0f * ratio
								: 10.0f * ratio));
	}

	/**
	 * Full screen always gives 10; otherwise only a 480-pixel height gives 8, and every other
	 * height gives 10.
	 */
	public float getBoardDepth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen)
		{
			return 10f;
		}
		return (metrics.heightPixels == 240) ? 10.0f
				: (metrics.heightPixels == 320 ? 10.0f
						: (metrics.heightPixels == 480 ? 8.0f
								: (metrics.heightPixels == 800 ? 10.f
										: (metrics.heightPixels == 850 ? 10.f
												: (metrics.heightPixels == 854 ? 10.f
														: 10.0f)))));
	}

	/**
	 * Outside full screen, three widths lose fixed amounts (480 becomes 402) and any other loses a
	 * fifth, e.g. 600 becomes 480.
	 */
	public int getViewWidth() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen) {
			return metrics.widthPixels;
		}

		return (metrics.widthPixels == 240) ? metrics.widthPixels - 40
				: metrics.widthPixels == 320 ? metrics.widthPixels - 52
						: metrics.widthPixels == 480 ? metrics.widthPixels - 78
								: metrics.widthPixels - (metrics.widthPixels / 5);

	}

	/**
	 * Outside full screen the listed heights lose both insets, e.g. 480 - 111 - 98 = 271; any
	 * other height keeps a third, e.g. 1000 - 666 = 334 after integer division.
	 */
	public int getViewHeight() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen) {
			return metrics.heightPixels;
		}

		// account for top and bottom insets

		return metrics.heightPixels == 320 ? metrics.heightPixels - 83 - 73
				: metrics.heightPixels == 480 ? metrics.heightPixels - 111 - 98
						: metrics.heightPixels == 800 ? metrics.heightPixels - 165 - 192
								: metrics.heightPixels == 850 ? metrics.heightPixels - 165 - 192
										: metrics.heightPixels == 854 ? metrics.heightPixels - 165 - 192
												: metrics.heightPixels
														- ((metrics.heightPixels * 2) / 3);
	}

	/**
	 * Float division of the view size, so it follows fullScreen through getViewWidth and
	 * getViewHeight.
	 */
	public float getAspectRatio() {
		return getViewWidth() / (float) getViewHeight();
	}

	// ----------------------------------------
	// Activity Lifecycle
	// ----------------------------------------

	@Override
	public void onAccuracyChanged(Sensor sensor, int val) {
	}

	/**
	 * Whatever the request or result code, closes the progress dialogs that the preference and
	 * about screens keep statically.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		DicePrefActivity.dismissProgress();
		AboutActivity.dismissProgress();

	}

	@Override
	public void onConfigurationChanged(Configuration toConfig) {
		super.onConfigurationChanged(toConfig);
	}

	/**
	 * Shows a non-cancelable progress dialog and hands the slow set-up to a new thread running
	 * run, so onCreate returns straight away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressShowing = true;

		progressDialog = ProgressDialog.show(this,
				getString(R.string.progress_title),
				getString(R.string.progress_summary), false);

		new Thread(this).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, 0, (String) null);
		menu.add(Menu.NONE, 1, 1, (String) null);
		menu.findItem(0).setTitle(R.string.pref);
		menu.findItem(0).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.findItem(1).setTitle(R.string.about);
		menu.findItem(1).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each D-pad key asks for 1000 along one axis, which applyFlickImpulse clamps to
		// maxImpulse (800 by default); up pushes toward -z. The key is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			applyFlickImpulse(0, 0, -1000);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			applyFlickImpulse(0, 0, 1000);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			applyFlickImpulse(-1000, 0, 0);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			applyFlickImpulse(1000, 0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case 0:
			i = new Intent();
			i.setClass(this, DicePrefActivity.class);
			// Results come back to onActivityResult, which does not look at the request code.
			startActivityForResult(i, 2);

			return true;
		case 1:
			i = new Intent();
			i.setClass(this, AboutActivity.class);
			startActivityForResult(i, 1);

			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
 
		// glView is null until setupView runs, so the view and sensors are paused only once it
		// exists.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (glView != null) {
			glView.onPause();
			unregisterSensors();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Acquires a fresh screen-bright lock on every resume.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		wakeLock.acquire();

		// Keeps the old values before reloading; they are 0 until preferences have been loaded
		// once, so the pSize checks skip adjustment on the first resume.
		int pCount = diceCount;
		int pSize = diceSize;
		loadPreferences();
		// A size change rebuilds every die; a count change alone removes or adds the difference,
		// e.g. 3 to 1 calls removeDie twice.
		if (pSize != 0 && pSize != diceSize) {
			resetDice();
		} else if (pSize != 0 && diceCount != pCount) {
			if (pCount > diceCount) {
				int diff = pCount - diceCount;
				for (int ii = 0; ii < diff; ii++) {
					removeDie();
				}
			} else {
				int diff = diceCount - pCount;
				for (int ii = 0; ii < diff; ii++) {
					addDie();
				}
			}
		}

		if (glView != null) {
			glView.onResume();
			registerSensors();
		}

	}

	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key never opens search here.
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Orientation readings are used only when gravity tilting is on, and at most once every 50
		// ms.
		if (gravityEnabled) {

			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				long time = System.currentTimeMillis();
				if (time - lastGravityTime > 50) {
					lastGravityTime = time;

					float x = event.values[0];

					// y is up/down, z side/side, x spinning (compass)
					float y = event.values[1];
					float yy = (float) Math.toRadians(y);
					float z = event.values[2];
					float zz = (float) Math.toRadians(z);

					if (y >= -90 && y <= 90 && z >= -90 && z <= 90)
					{
						// Flat (0, 0) gives (0, -10, 0), matching the world's starting gravity; a
						// 90-degree roll gives (-10, -5, 0). Readings beyond 90 degrees either way
						// are ignored.
						physicsWorld.gravity = new Vector3(
								-10f * FloatMath.sin(zz), -5f
										* (FloatMath.cos(yy) + FloatMath
												.cos(zz)), -10f
										* FloatMath.sin(yy));

						synchronized (bullet) {
							bullet.changeGravity(physicsWorld);
						}
					}
				}
			}
		}

		// Uses the change since the last accepted reading, not the raw value, so a steady tilt
		// does not push the board.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			long time = System.currentTimeMillis();
			if (time - lastAccelTime > 50) {

				lastAccelTime = time;

				float accelX = lastAccelX - event.values[0];
				float accelY = lastAccelY - event.values[1];

				lastAccelX = event.values[0];
				lastAccelY = event.values[1];

				// A change above 0.5 on either axis counts as a shake; at sensitivity 50, a delta
				// of 2 on x becomes an impulse of 100 on x. Device y maps to the board's -z.
				if (accelX > .5f || accelX < -.5f || accelY > .5f
						|| accelY < -.5f) {

					float xx, yy, zz;

					xx = (shakeSensitivity * accelX);
					yy = 0f;
					zz = (-shakeSensitivity * accelY);

					applyFlickImpulse(xx, yy, zz);

				}

			}
		}
	}

	/**
	 * Saves only the renderer's four choices; the other settings are written in loadPreferences.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// fg dice
		editor.putInt("currentDiceFg", DiceRenderer.currentDiceFg);
		// bg dice
		editor.putInt("currentDiceBg", DiceRenderer.currentDiceBg);
		// overlay
		editor.putInt("currentOverlay", DiceRenderer.currentOverlay);
		// background
		editor.putInt("currentBg", DiceRenderer.currentBg);
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int screenWidth = glView.getWidth();
		int screenHeight = glView.getHeight();
		int cornerWidth = screenWidth / 5;
		int cornerHeight = screenHeight / 10;

		// A press in the top-left corner (a fifth of the width, a tenth of the height) opens
		// preferences with startActivity, so onActivityResult is not called for it.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getY() < cornerHeight && event.getX() < cornerWidth) {

			Log.d(TAG, "Show preferences");

			startActivity(new Intent(this, DicePrefActivity.class));

		} else {

			// Every other touch event, moves and releases included, gives two random pushes when
			// tapping is on. Each factor is 5 - nextInt(10), from -4 to 5, so at sensitivity 50 a
			// component ranges from -200 to 250.
			if (tapEnabled) {
				try {

					float xx, yy, zz;

					int max = 5;

					xx = (max - random.nextInt(10)) * shakeSensitivity;
					yy = 0f;
					zz = -((max - random.nextInt(10)) * shakeSensitivity);

					applyFlickImpulse(xx, yy, zz);

					xx = -((max - random.nextInt(10)) * shakeSensitivity);
					zz = (max - random.nextInt(10)) * shakeSensitivity;

					applyFlickImpulse(xx, yy, zz);

				} catch (Exception ex) {
					// ignore
				}
			} // tap enabled

		}
		// Returning true consumes every touch.
		return true;

	}

	/**
	 * Returns the larger of the view width and height.
	 */
	public int getViewMaxDimension() {

		int width = getViewWidth();
		int height = getViewHeight();

		int max;
		if (width > height) {
			max = width;
		} else {
			max = height;
		}
		return max;

	}

	/**
	 * Outside full screen, keyed on display width: 480 gives 20, and unlisted widths give width /
	 * 20, e.g. 720 gives 36.
	 */
	public int getTopInset() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen) {
			return 0;
		}

		return metrics.widthPixels == 240 ? 10
				: (metrics.widthPixels == 320 ? 13
						: (metrics.widthPixels == 480 ? 20 : (metrics.widthPixels / 20)));

	}

	/**
	 * Outside full screen, unlisted heights give height / 6, e.g. 1200 gives 200.
	 */
	public int getBottomInset() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (fullScreen) {
			return 0;
		}

		return metrics.heightPixels == 320 ? 73 : metrics.heightPixels == 480 ? 98
				: metrics.heightPixels == 800 ? 165 : metrics.heightPixels == 850 ? 165
						: metrics.heightPixels == 854 ? 165
								: (metrics.heightPixels / 6);

	}

	/**
	 * Prepares a Looper for this worker thread but never starts it looping, so the thread ends
	 * when initGame returns.
	 */
	@Override
	public void run() {
		Looper.prepare();
		initGame();
	}
}
