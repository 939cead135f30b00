/*
 * Draws each frame of the dice scene in OpenGL ES from the physics world held by the Dice
 * activity. Each frame notifies the frame listener and sets up the camera; when projectionDirty
 * was set by surface creation or change, it first reruns the one-time GL setup. It then clears,
 * draws an optional background texture and draws the box-shaped rigid bodies under renderLock,
 * summing a score for the selected ones. The score is pushed to ScoreView only when it changes,
 * and face and background textures reload when their dirty flags are set.
 */
package com.fenvidex.dice3d;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.vecmath.Vector3f;

import org.siprop.bullet.RigidBody;
import org.siprop.bullet.shape.BoxShape;
import org.siprop.bullet.util.Vector3;

/**
 * Render the bullet simulation in openGL.
 * 
 */
class DiceRenderer implements GLSurfaceView.Renderer {

    /**
     * Base image under every generated face texture; only index 0 is read.
     */
    public static int[] backgroundRes = new int[] { R.drawable.bg_red };

    /**
     * Face overlay images, one row per set; loadTextures uses row 0, entries 1 to 5, for face
     * textures 1 to 5, while face 0 comes from a separate image.
     */
    public static int[][] faceRes =
        { { R.drawable.n_whitedots_1, R.drawable.n_whitedots_2, R.drawable.n_whitedots_3,
           R.drawable.n_whitedots_4, R.drawable.n_whitedots_5, R.drawable.n_whitedots_6 } };

    public static int currentDiceFg = 3;

    public static int currentDiceBg = 4;

    public static int currentOverlay = 1;

    public static int currentBg = 3;

    public static int shadowMode = 0;

    public static int overlayMode = 0;

    // texture to fill background
    public static int backgroundTexture = 0;

    public static int selectedTexture4 = 0;
    public static int selectedTexture5 = 0;

    public static int sceneFlagA = 0;
    public static int sceneFlagB = 0;
    public static int sceneFlagC = 0;
    public static int sceneFlagD = 0;
    public static int sceneFlagE = 0;

    public static int defaultFaceTexture = 0;

    public static boolean drawCompounds = false;

    /**
     * Private and never reassigned, so setupCamera always takes the branch that aims at the board
     * body instead of cameraTarget.
     */
    private static boolean useLookAt = true;

    private static float[] tmpMatrix = new float[16];

    /**
     * When set, loadTextures reads six entries from textureSources: a Bitmap, a String uri, or
     * null to keep that face's current texture.
     */
    private boolean texturesFromSources = false;
    private ArrayList textureSources = null;

    int[] greenTextureRes = new int[] { R.drawable.green256 };

    /**
     * Checked at the start of drawDice, so a reload happens on the GL thread with a current
     * context.
     */
    private boolean faceTexturesDirty = false;
    private boolean backgroundDirty = false;
    private boolean selectionDirty = false;

    /**
     * Set by both surface callbacks; projectionDirty makes the next setupCamera rerun setupGl,
     * restoring lighting, blending and textures on the new surface.
     */
    protected boolean viewportDirty = true;
    protected boolean projectionDirty = true;

    protected final Vector3f cameraPos = new Vector3f(0, 0, 0);
    protected final Vector3f cameraTarget = new Vector3f(0, 0, 0);
    protected float cameraFov = 75;
    protected float cameraRoll = 0;

    /**
     * GL texture names for the six die faces. normalTextures is used for ordinary bodies and
     * selectedTextures for compound members or selected bodies; drawBody passes one of the two
     * arrays to DieMesh.draw.
     */
    public int[] normalTextures = new int[6];
    public int[] selectedTextures = new int[6];

    protected final Vector3f upVector = new Vector3f(0, 1, 0);
    protected int selectedIndex = 1;

    protected float cameraY = 80.0f;
    protected float cameraX = 0.0f;
    /**
     * Derived once at construction: 80 / 3 is about 26.67, and a later change to cameraY does not
     * update it.
     */
    protected float cameraZ = cameraY / 3;

    /**
     * Monitor held while the dice are drawn; other code that locks the same object cannot run
     * alongside that drawing.
     */
    public String renderLock = "";

    public Dice dice = null;

    private DieMesh dieRenderer = null;
    private ScoreView scoreView = null;

    long lastFrameTime = System.currentTimeMillis();

    /**
     * 65536 is 1.0 in 16.16 fixed point, so fixedHalf is 32768 and lightPosition becomes (-32768,
     * -32768, 32768).
     */
    int fixedOne = 65536;
    final int fixedHalf = fixedOne / 2;

    Vector3f lightPosition = new Vector3f(-fixedHalf, -fixedHalf, fixedHalf);

    public float[] rotationAngles = new float[6];

    public int spareCounterA = 0;
    public int spareCounterB = 0;

    public int diceRows = 3;
    public int diceSpacing = 72;

    private int backgroundX = 0;
    private int backgroundY = 0;

    private FrameListener frameListener;

    /**
     * The parent Dice is the frame listener, the resource source for the die mesh and the owner of
     * the physics world; scoreView receives the running score.
     */
    public DiceRenderer(Dice parent, ScoreView scoreView) {
        dieRenderer = new DieMesh(parent.getResources());
        frameListener = parent;
        dice = parent;
        this.scoreView = scoreView;
    }

    /**
     * Maps a value reported by the simulation to the points it scores: 1 gives 4, 3 gives 1 and 6
     * gives 3. Any value outside 1 to 6 falls through and scores 1.
     */
    private int faceValueToIndex(int diceValue) {
        int face = 1;
        switch (diceValue) {
        case 1:
            face = 4;
            break;
        case 2:
            face = 5;
            break;
        case 3:
            face = 1;
            break;
        case 4:
            face = 6;
            break;
        case 5:
            face = 2;
            break;
        case 6:
            face = 3;
            break;
        }
        return face;
    }

    /**
     * Draws a die with the provided transformation.
     */
    private void drawBody(GL10 gl, RigidBody body) {
        // Bodies inside a compound are only drawn when drawCompounds is set
        if (body.idOfCompound != -1 && !drawCompounds)
            return;

        gl.glPushMatrix();
        int[] colors;

        if (body.idOfCompound != -1) {
            if (!drawCompounds) {
                return;
            } else {
                // Apply the compound's transform first
                gl.glMultMatrixf(dice.bullet.rigidBodies.get(body.idOfCompound).motionState.resultSimulation.openGl,
                        0);
                gl.glPushMatrix();
                colors = selectedTextures;
            }
        } else
            colors = normalTextures;

        // Selection takes priority, so a selected body uses selectedTextures even outside a
        // compound.
        if (body.selected)
            colors = selectedTextures;

        // The simulation's body transform is applied first, then a scale by twice each half
        // extent, so the mesh is stretched to the box's full size.
        gl.glMultMatrixf(body.motionState.resultSimulation.openGl, 0);
        // The cast holds because drawDice passes only bodies whose shape is a BoxShape.
        Vector3 boxHalfExtents = ((BoxShape) body.geometry.shape).boxHalfExtents;
        gl.glScalef(boxHalfExtents.x * 2, boxHalfExtents.y * 2, boxHalfExtents.z * 2);

        dieRenderer.draw(gl, colors);

        gl.glPopMatrix();
    }

    /**
     * Draw all of the dice.
     */
    private void drawDice(GL10 gl) {
        // Sums faceValueToIndex over the selected bodies; for example, two selected dice reporting
        // 1 and 3 give 4 + 1 = 5.
        int score = 0;
        if (dice.bullet != null) {

            if (faceTexturesDirty)
                loadTextures(gl);

            if (backgroundDirty)
                loadBackgroundTexture(gl);

            if (selectionDirty) {
                selectionDirty = false;
            }

            // Locks the body map so that iteration does not overlap code that changes the map
            // under the same lock.
            synchronized (dice.bullet.rigidBodies) {
                for (RigidBody body : dice.bullet.rigidBodies.values()) {
                    if (body.geometry.shape instanceof BoxShape) {
                        // Bodies flagged selected are not drawn in this pass, though they can
                        // still be scored below.
                        if (!body.selected) {
                            // Compound members are drawn only when childId is not 5; a body
                            // outside any compound is always drawn.
                            if (body.idOfCompound != -1) {
                                // Cube in compound
                                if (body.childId != 5) {
                                    drawBody(gl, body);
                                }
                            } else {
                                // Compound or ordinary rigid body
                                drawBody(gl, body);
                            }
                        }
                        // Membership in dice.selectedBodies, not the selected flag, decides
                        // scoring. body.value stores the raw simulation value that ScoreView reads
                        // to pick a pip image.
                        if (dice.selectedBodies.contains(body)) {
                            score += faceValueToIndex(body.motionState.resultSimulation.diceValue);
                            body.value = body.motionState.resultSimulation.diceValue;
                        }
                    }
                }

            }

            // The overlay is invalidated only when the shown score changes. postInvalidate is used
            // because this runs on the GL thread rather than the UI thread.
            if (dice.showScore && scoreView.score != score) {
                scoreView.score = score;
                scoreView.postInvalidate();
            }

        }

    }

    /**
     * Sets fixed GL state for the current context: one light, a white diffuse material, depth
     * testing, vertex and texture-coordinate arrays, texturing and face culling. It then loads all
     * textures and fills selectedTextures.
     */
    private void setupGl(GL10 gl) {
        gl.glEnable(GL11.GL_LIGHTING);
        gl.glEnable(GL11.GL_LIGHT0);
        // A w of 1 makes light 0 positional, at (1, 1, 1), rather than directional.
        float light0Pos[] = new float[] { 1f, 1f, 1f, 1f };
        gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, light0Pos, 0);
        float[] matDiffuse = new float[] { 1f, 1f, 1f, 1f };

        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, matDiffuse, 0);
        gl.glShadeModel(GL11.GL_SMOOTH);

        gl.glEnable(GL11.GL_DEPTH_TEST);

        // LEQUAL also lets fragments at exactly the stored depth pass.
        gl.glDepthFunc(GL11.GL_LEQUAL);

        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL11.GL_TEXTURE_2D);

        if (dice.seeThrough) {

            // Blend can itself decide whether to show behind objects
            // or not - so don't use depth test or have draw depth
            gl.glDisable(GL11.GL_DEPTH_TEST);

            gl.glEnable(GL11.GL_BLEND);
            if (dice.showBgImage) {
                gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            } else {
                gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            }
        }

        gl.glEnable(GL11.GL_CULL_FACE);

        loadTextures(gl);
        loadBackgroundTexture(gl);

        // Slots 0 to 3 share defaultFaceTexture, while slots 4 and 5 take their own statics.
        selectedTextures[0] = defaultFaceTexture;
        selectedTextures[1] = defaultFaceTexture;
        selectedTextures[2] = defaultFaceTexture;
        selectedTextures[3] = defaultFaceTexture;
        selectedTextures[4] = selectedTexture4;
        selectedTextures[5] = selectedTexture5;

        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

    }

    /**
     * Needs a current GL context, so it runs from setupGl or drawDice on the render thread; it
     * clears faceTexturesDirty when done.
     */
    public void loadTextures(GL10 gl) {
        if (!texturesFromSources) {
            // Face 0 is a mutable texture from one image, while faces 1 to 5 combine the shared
            // background with an overlay from faceRes row 0.
            normalTextures[0] =
                DieMesh.loadMutableTexture(gl, dice.getApplicationContext(), R.drawable.test_die);

            normalTextures[1] =
                DieMesh.loadTextureWithOverlay(gl, dice.getApplicationContext(),
                                               backgroundRes[0], faceRes[0][1]);
            normalTextures[2] =
                DieMesh.loadTextureWithOverlay(gl, dice.getApplicationContext(),
                                               backgroundRes[0], faceRes[0][2]);
            normalTextures[3] =
                DieMesh.loadTextureWithOverlay(gl, dice.getApplicationContext(),
                                               backgroundRes[0], faceRes[0][3]);
            normalTextures[4] =
                DieMesh.loadTextureWithOverlay(gl, dice.getApplicationContext(),
                                               backgroundRes[0], faceRes[0][4]);
            normalTextures[5] =
                DieMesh.loadTextureWithOverlay(gl, dice.getApplicationContext(),
                                               backgroundRes[0], faceRes[0][5]);
        } else {
            for (int i = 0; i < 6; i++) {
                // A null entry leaves the previous texture name in that slot, and any entry that
                // is not a Bitmap is cast to String and loaded as a uri.
                if (textureSources.get(i) != null) {
                    if (textureSources.get(i) instanceof android.graphics.Bitmap) {
                        normalTextures[i] =
                            DieMesh.uploadBitmap(gl, (Bitmap) textureSources.get(i));

                    } else {
                        normalTextures[i] =
                            DieMesh.loadTextureFromUri(gl, dice.getApplicationContext(),
                                                       (String) textureSources.get(i));
                    }
                }

            }

        }
        faceTexturesDirty = false;
    }

    public void loadBackgroundTexture(GL10 gl) {

        // Always loads the same green image, whatever showBgImage is.
        backgroundTexture =
            DieMesh.loadTexture(gl, dice.getApplicationContext(), greenTextureRes[0]);

        backgroundDirty = false;
    }

    /**
     * Runs every frame. It rebuilds the projection from identity and picks the frustum by
     * full-screen mode or screen width; the view then aims at the board body's current origin.
     */
    public void setupCamera(GL10 gl) {
        if (projectionDirty) {
            setupGl(gl);
            projectionDirty = false;
        }

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // Refreshed from cameraX, cameraY and cameraZ each frame, so edits to those fields show up
        // on the next frame.
        this.cameraPos.set(cameraX, cameraY, cameraZ);

        // screenDimension is the smaller of the view's width and height.
        int screenDimension = dice.glView.getWidth();
        if (screenDimension > dice.glView.getHeight())
            screenDimension = dice.glView.getHeight();
        GLU.gluOrtho2D(gl, 0, 0, screenDimension, screenDimension);

        int screenWidth = dice.getScreenWidth();

        // In full screen, the horizontal half-size is board width minus aspect ratio and the
        // vertical half-size is board depth minus 1. Near and far sit 10 units either side of
        // cameraY, for example 70 and 90 for the default 80.
        if (Dice.fullScreen)
            gl.glFrustumf(-(dice.boardWidth - 1.0f * dice.getAspectRatio()), dice.boardWidth
                                                                             - 1.0f
                                                                             * dice
                                                                                 .getAspectRatio(),
                          -(dice.boardDepth - 1.0f), dice.boardDepth - 1.0f, this.cameraY - 10,
                          10 + this.cameraY);
        else {
            // In windowed mode the half-size is 8 for every width except exactly 480 pixels, which
            // uses 7.5.
            if (screenWidth == 240)
                gl.glFrustumf(-8.0f, 8.0f, -8.0f, 8.0f, this.cameraY - 10, 10 + this.cameraY);
            else if (screenWidth == 320)
                gl.glFrustumf(-8.0f, 8.0f, -8.0f, 8.0f, this.cameraY - 10, 10 + this.cameraY);
            else if (screenWidth == 480)
                gl.glFrustumf(-7.5f, 7.5f, -7.5f, 7.5f, this.cameraY - 10, 10 + this.cameraY);
            else
                // handle other screen widths
                gl.glFrustumf(-8.0f, 8.0f, -8.0f, 8.0f, this.cameraY - 10, 10 + this.cameraY);
        }

        // The eye is the board origin plus the camera offset and the target is the board origin,
        // so the camera follows the board body as it moves.
        if (useLookAt) {
            // Look at the board from the camera offset
            GLU.gluLookAt(gl,

                          cameraPos.x
                                  + dice.boardBody.motionState.resultSimulation.originPoint.x,
                          cameraPos.y
                                  + dice.boardBody.motionState.resultSimulation.originPoint.y,
                          cameraPos.z
                                  + dice.boardBody.motionState.resultSimulation.originPoint.z,

                          dice.boardBody.motionState.resultSimulation.originPoint.x,
                          dice.boardBody.motionState.resultSimulation.originPoint.y,
                          dice.boardBody.motionState.resultSimulation.originPoint.z,

                          upVector.x, upVector.y, upVector.z);
        }

        else
            GLU.gluLookAt(gl, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z,
                          this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z,
                          this.upVector.x, this.upVector.y, this.upVector.z);

    }

    /**
     * Does nothing when showBgImage is false.
     */
    public void drawBackground(GL10 gl) {

        if (!dice.showBgImage)
            return;

        if (dice.seeThrough) {
            // Draw the background opaque with depth testing
            gl.glEnable(GL11.GL_DEPTH_TEST);
            gl.glDisable(GL11.GL_BLEND);
        }
        gl.glBindTexture(GL11.GL_TEXTURE_2D, backgroundTexture);

        // The negative crop height flips the texture vertically when the draw-texture extension
        // samples it.
        int[] cropRect =
            new int[] { backgroundX, backgroundY, dice.getViewMaxDimension(),
                       -dice.getViewMaxDimension() };
        ((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                                     cropRect, 0);

        ((GL11Ext) gl).glDrawTexiOES(backgroundX, backgroundY, 1, dice.getViewMaxDimension() * 2,
                                     dice.getViewMaxDimension() * 2);

        if (dice.seeThrough) {
            // Restore see-through blending without depth test
            gl.glDisable(GL11.GL_DEPTH_TEST);
            gl.glEnable(GL11.GL_BLEND);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs before setupCamera, so anything the listener changes is seen by this frame's camera
        // and drawing.
        if (frameListener != null)
            frameListener.onFrame();

        setupCamera(gl);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        drawBackground(gl);

        // Drawing under renderLock keeps the dice from being drawn while other code holds the same
        // lock.
        synchronized (renderLock) {
            drawDice(gl);
        }

        dice.dismissProgress();

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Marks the viewport and projection dirty so the next frame reruns setupGl. In windowed mode
     * the viewport starts 25 pixels before each inset and is 50 pixels larger; for example, a 480
     * maximum gives a 530-pixel square.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewportDirty = true;
        projectionDirty = true;

        int maxDimension = dice.getViewMaxDimension();
        int topInset = dice.getTopInset();
        int bottomInset = dice.getBottomInset();

        if (Dice.fullScreen)
            gl.glViewport(0, 0, dice.getScreenWidth(), dice.getScreenHeight());
        else
            gl.glViewport(topInset - 25, bottomInset - 25, maxDimension + 50, maxDimension + 50);

        gl.glMatrixMode(GL10.GL_PROJECTION);

        gl.glLoadIdentity();

        // This projection is temporary: setupCamera loads identity and sets its own frustum on
        // every frame.
        gl.glFrustumf(-1f, 1f, -1f, 1f, 2, 12f);
        gl.glDisable(GL10.GL_DITHER);

        gl.glActiveTexture(GL10.GL_TEXTURE0);
    }

    /**
     * Only marks state dirty; GL setup waits for the first onDrawFrame through setupCamera.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        viewportDirty = true;
        this.projectionDirty = true;
    }

}
