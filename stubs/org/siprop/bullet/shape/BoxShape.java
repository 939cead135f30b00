/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet.shape;

import org.siprop.bullet.util.Vector3;

public class BoxShape extends Shape {

    public Vector3 boxHalfExtents;

    public BoxShape(Vector3 boxHalfExtents) {
        this.boxHalfExtents = boxHalfExtents;
    }
}
