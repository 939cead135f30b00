/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

public class RigidBody {

    public int id;
    public Geometry geometry;
    public MotionState motionState;
    /** -1: compound children are not separate bodies here. */
    public int idOfCompound = -1;
    public int childId;
    public boolean selected;
    /** The die value last counted by the renderer. */
    public int value;

    final com.bulletphysics.dynamics.RigidBody body;

    RigidBody(com.bulletphysics.dynamics.RigidBody body) {
        this.body = body;
    }
}
