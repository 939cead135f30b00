/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

import org.siprop.bullet.util.Point3;

/**
 * A body's pose: its origin, its column-major OpenGL matrix and the die face that points up.
 */
public class Transform {

    public Point3 originPoint;
    public float[] openGl = new float[16];
    public int diceValue;

    public Transform() {
        this(new Point3(0f, 0f, 0f));
    }

    public Transform(Point3 originPoint) {
        this.originPoint = originPoint;
    }
}
