/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

import org.siprop.bullet.util.Vector3;

public class PhysicsWorld {

    public int id;
    public Vector3 gravity;
}
