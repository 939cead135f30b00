/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet.shape;

/**
 * Six child shapes; Bullet.createCompoundGeometry places them at their offsets.
 */
public class CompoundShape extends Shape {

    public Shape childShape1;
    public Shape childShape2;
    public Shape childShape3;
    public Shape childShape4;
    public Shape childShape5;
    public Shape childShape6;
}
