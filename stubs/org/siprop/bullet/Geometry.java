/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

import com.bulletphysics.collision.shapes.CollisionShape;

import javax.vecmath.Vector3f;

import org.siprop.bullet.shape.Shape;

/**
 * A shape with the mass and surface that the bodies made from it get.
 */
public class Geometry {

    public int id;
    public Shape shape;

    final CollisionShape collisionShape;
    final float mass;
    final float friction;
    final float restitution;
    final Vector3f localInertia;

    Geometry(Shape shape, CollisionShape collisionShape, float mass, float friction,
            float restitution, Vector3f localInertia) {
        this.shape = shape;
        this.collisionShape = collisionShape;
        this.mass = mass;
        this.friction = friction;
        this.restitution = restitution;
        this.localInertia = localInertia;
    }
}
