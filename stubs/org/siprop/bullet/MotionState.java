/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

public class MotionState {

    /** The start pose, read when the body is added. */
    public Transform worldTransform = new Transform();
    /** The pose after the latest step. */
    public Transform resultSimulation = new Transform();
}
