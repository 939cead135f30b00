/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet.util;

public class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
