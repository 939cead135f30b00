/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet.shape;

/**
 * The common type of the shapes that a Geometry holds.
 */
public abstract class Shape {
}
