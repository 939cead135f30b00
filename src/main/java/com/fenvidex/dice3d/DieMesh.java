package com.fenvidex.dice3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLUtils;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The mesh of one die, a cube of edge 1 centred on the origin, and the texture loaders.
 */
class DieMesh {

    /**
     * The outward axis (0 x, 1 y, 2 z) and sign of face k, which shows textures[k]: +z, -y, -x,
     * +x, +y, -z. With the engine's face numbers (+x 1, +y 2, +z 3, -z 4, -y 5, -x 6) the face on
     * top then shows the texture that DiceRenderer.faceValueToIndex counts.
     */
    static final int[][] FACES = { { 2, 1 }, { 1, -1 }, { 0, -1 }, { 0, 1 }, { 1, 1 }, { 2, -1 } };

    /** Corners of a face in its own (u, v) plane, counter-clockwise seen from outside. */
    private static final float[][] CORNERS = { { -0.5f, -0.5f }, { 0.5f, -0.5f }, { 0.5f, 0.5f },
                                              { -0.5f, 0.5f } };

    private final FloatBuffer vertices = floatBuffer(FACES.length * 4 * 3);
    private final FloatBuffer texCoords = floatBuffer(FACES.length * 4 * 2);

    public DieMesh(Resources resources) {
        for (int[] face : FACES) {
            // u x v points along the face's axis; swapping them turns the face the other way.
            int u = face[1] > 0 ? (face[0] + 1) % 3 : (face[0] + 2) % 3;
            int v = face[1] > 0 ? (face[0] + 2) % 3 : (face[0] + 1) % 3;
            for (float[] corner : CORNERS) {
                float[] vertex = new float[3];
                vertex[face[0]] = 0.5f * face[1];
                vertex[u] = corner[0];
                vertex[v] = corner[1];
                vertices.put(vertex);
                texCoords.put(corner[0] + 0.5f).put(0.5f - corner[1]);
            }
        }
        vertices.position(0);
        texCoords.position(0);
    }

    /**
     * Draws face k with textures[k], from the vertex and texture-coordinate arrays that
     * DiceRenderer.setupGl enables.
     */
    public void draw(GL10 gl, int[] textures) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        for (int k = 0; k < FACES.length; k++) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[k]);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, k * 4, 4);
        }
    }

    public static int loadTexture(GL10 gl, Context context, int resId) {
        return uploadBitmap(gl, BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static int loadMutableTexture(GL10 gl, Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return uploadBitmap(gl,
                            BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    /**
     * Draws the overlay, centred, onto a mutable copy of the background: a die face from its
     * background and its mark.
     */
    public static int loadTextureWithOverlay(GL10 gl, Context context, int backgroundRes,
                                             int overlayRes) {
        Resources resources = context.getResources();
        Bitmap face =
            BitmapFactory.decodeResource(resources, backgroundRes)
                .copy(Bitmap.Config.ARGB_8888, true);
        Bitmap overlay = BitmapFactory.decodeResource(resources, overlayRes);
        new Canvas(face).drawBitmap(overlay, (face.getWidth() - overlay.getWidth()) / 2,
                                    (face.getHeight() - overlay.getHeight()) / 2, null);
        return uploadBitmap(gl, face);
    }

    /**
     * Returns a new texture name holding the bitmap.
     */
    public static int uploadBitmap(GL10 gl, Bitmap bitmap) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        return names[0];
    }

    public static int loadTextureFromUri(GL10 gl, Context context, String uriString) {
        try {
            return uploadBitmap(gl, BitmapFactory.decodeStream(
                    context.getContentResolver().openInputStream(Uri.parse(uriString))));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(uriString, e);
        }
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
