/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet.shape;

import org.siprop.bullet.util.Vector3;

public class StaticPlaneShape extends Shape {

    public final Vector3 planeNormal;
    public final float planeConstant;

    public StaticPlaneShape(Vector3 planeNormal, float planeConstant) {
        this.planeNormal = planeNormal;
        this.planeConstant = planeConstant;
    }
}
