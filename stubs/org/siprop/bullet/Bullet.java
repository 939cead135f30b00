/*
 * Replaces the app's native Bullet wrapper (org.siprop.bullet), which can't be had: the same
 * calls, with the physics done by JBullet.
 */
package org.siprop.bullet;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import org.siprop.bullet.shape.BoxShape;
import org.siprop.bullet.shape.CompoundShape;
import org.siprop.bullet.shape.Shape;
import org.siprop.bullet.shape.StaticPlaneShape;
import org.siprop.bullet.util.Point3;
import org.siprop.bullet.util.Vector3;

public class Bullet {

    /** A contact impulse above what a die resting on the floor gives (mass 1 x g 10 x 1/20 s). */
    private static final float HIT_IMPULSE = 1f;

    public boolean stopped = false;
    public boolean hit = false;

    /** Bodies by id; every change holds this map's monitor, as the renderer iterates it. */
    public final Map<Integer, RigidBody> rigidBodies = new LinkedHashMap<Integer, RigidBody>();
    /** One slot for each die the settings allow. */
    public final RigidBody[] selectedDice = new RigidBody[10];

    private final Map<Integer, Geometry> geometries = new LinkedHashMap<Integer, Geometry>();
    private DiscreteDynamicsWorld dynamicsWorld;
    private PhysicsWorld physicsWorld;
    private int nextId = 1;

    public PhysicsWorld createPhysicsWorld(Vector3 aabbMin, Vector3 aabbMax, int maxProxies,
            Vector3 gravity) {
        DefaultCollisionConfiguration configuration = new DefaultCollisionConfiguration();
        dynamicsWorld = new DiscreteDynamicsWorld(new CollisionDispatcher(configuration),
                new AxisSweep3(vector(aabbMin), vector(aabbMax), maxProxies),
                new SequentialImpulseConstraintSolver(), configuration);
        dynamicsWorld.setGravity(vector(gravity));
        physicsWorld = new PhysicsWorld();
        physicsWorld.id = nextId++;
        physicsWorld.gravity = gravity;
        return physicsWorld;
    }

    public PhysicsWorld getDefaultPhysicsWorld() {
        return physicsWorld;
    }

    public void changeGravity(PhysicsWorld world) {
        dynamicsWorld.setGravity(vector(world.gravity));
        wakeAll();
    }

    public Geometry createGeometry(Shape shape, float mass, float friction, float restitution,
            Vector3 localInertia) {
        CollisionShape collisionShape;
        if (shape instanceof BoxShape) {
            collisionShape = new com.bulletphysics.collision.shapes.BoxShape(
                    vector(((BoxShape) shape).boxHalfExtents));
        } else {
            StaticPlaneShape plane = (StaticPlaneShape) shape;
            collisionShape = new com.bulletphysics.collision.shapes.StaticPlaneShape(
                    vector(plane.planeNormal), plane.planeConstant);
        }
        return addGeometry(new Geometry(shape, collisionShape, mass, friction, restitution,
                vector(localInertia)));
    }

    /**
     * One compound of the six child geometries, each placed at its offset, in the order given.
     */
    public Geometry createCompoundGeometry(CompoundShape compound, float mass, float friction,
            float restitution, Vector3 localInertia, int childId1, int childId2, int childId3,
            int childId4, int childId5, int childId6, Vector3 offset1, Vector3 offset2,
            Vector3 offset3, Vector3 offset4, Vector3 offset5, Vector3 offset6) {
        int[] childIds = { childId1, childId2, childId3, childId4, childId5, childId6 };
        Vector3[] offsets = { offset1, offset2, offset3, offset4, offset5, offset6 };
        com.bulletphysics.collision.shapes.CompoundShape collisionShape =
            new com.bulletphysics.collision.shapes.CompoundShape();
        for (int i = 0; i < childIds.length; i++) {
            com.bulletphysics.linearmath.Transform place = new com.bulletphysics.linearmath.Transform();
            place.setIdentity();
            place.origin.set(vector(offsets[i]));
            collisionShape.addChildShape(place, geometries.get(childIds[i]).collisionShape);
        }
        return addGeometry(new Geometry(compound, collisionShape, mass, friction, restitution,
                vector(localInertia)));
    }

    public RigidBody createAndAddRigidBody(Geometry geometry, MotionState motionState) {
        com.bulletphysics.linearmath.Transform start = new com.bulletphysics.linearmath.Transform();
        start.setIdentity();
        Point3 origin = motionState.worldTransform.originPoint;
        start.origin.set(origin.x, origin.y, origin.z);
        RigidBodyConstructionInfo info = new RigidBodyConstructionInfo(geometry.mass,
                new DefaultMotionState(start), geometry.collisionShape, geometry.localInertia);
        info.friction = geometry.friction;
        info.restitution = geometry.restitution;

        RigidBody body = new RigidBody(new com.bulletphysics.dynamics.RigidBody(info));
        body.geometry = geometry;
        body.motionState = motionState;
        body.body.setUserPointer(body);
        dynamicsWorld.addRigidBody(body.body);
        copyPose(body);
        synchronized (rigidBodies) {
            body.id = nextId++;
            rigidBodies.put(body.id, body);
            for (int i = 0; geometry.shape instanceof BoxShape && i < selectedDice.length; i++) {
                if (selectedDice[i] == null) {
                    selectedDice[i] = body;
                    break;
                }
            }
        }
        return body;
    }

    public void applyImpulse(RigidBody body, Vector3 impulse, Vector3 relPos) {
        body.body.activate();
        body.body.applyImpulse(vector(impulse), vector(relPos));
    }

    public void setActivePhysicsWorldAll(int worldId, boolean active) {
        wakeAll();
    }

    /**
     * Steps the world, copies every pose into its motion state, raises hit when a die struck
     * something in this step and stopped when every moving body sleeps. The trailing ints ask for
     * compound-child poses that are never drawn here.
     */
    public void doSimulation(float timeStep, int maxSubSteps, float fixedTimeStep,
            int compoundPoses, int childPoses) {
        dynamicsWorld.stepSimulation(timeStep, maxSubSteps, fixedTimeStep);
        boolean moving = false;
        synchronized (rigidBodies) {
            for (RigidBody body : rigidBodies.values()) {
                copyPose(body);
                moving |= !body.body.isStaticObject() && body.body.isActive();
            }
        }
        stopped = !moving;

        Dispatcher dispatcher = dynamicsWorld.getDispatcher();
        for (int i = 0; i < dispatcher.getNumManifolds(); i++) {
            PersistentManifold manifold = dispatcher.getManifoldByIndexInternal(i);
            if (!isDie(manifold.getBody0()) && !isDie(manifold.getBody1())) {
                continue;
            }
            for (int j = 0; j < manifold.getNumContacts(); j++) {
                ManifoldPoint point = manifold.getContactPoint(j);
                // A point made in this step has lived one refresh.
                hit |= point.getLifeTime() <= 1 && point.appliedImpulse > HIT_IMPULSE;
            }
        }
    }

    /**
     * Removes the bodies that the ids name, then wakes the world and gives the board the velocity
     * (x, y, z) so that the dice left resettle.
     */
    public void removeObjectsAndUpdateModel(int worldId, int[] ids, int boardId, float x, float y,
            float z) {
        synchronized (rigidBodies) {
            for (int id : ids) {
                RigidBody body = rigidBodies.remove(id);
                if (body == null) {
                    continue;
                }
                dynamicsWorld.removeRigidBody(body.body);
                for (int i = 0; i < selectedDice.length; i++) {
                    if (selectedDice[i] == body) {
                        selectedDice[i] = null;
                    }
                }
            }
        }
        wakeAll();
        rigidBodies.get(boardId).body.setLinearVelocity(new Vector3f(x, y, z));
    }

    private Geometry addGeometry(Geometry geometry) {
        geometry.id = nextId++;
        geometries.put(geometry.id, geometry);
        return geometry;
    }

    private void wakeAll() {
        synchronized (rigidBodies) {
            for (RigidBody body : rigidBodies.values()) {
                body.body.activate();
            }
        }
        stopped = false;
    }

    private static boolean isDie(Object collisionObject) {
        RigidBody body = (RigidBody) ((CollisionObject) collisionObject).getUserPointer();
        return body.geometry.shape instanceof BoxShape;
    }

    private static void copyPose(RigidBody body) {
        com.bulletphysics.linearmath.Transform pose =
            body.body.getWorldTransform(new com.bulletphysics.linearmath.Transform());
        Transform result = body.motionState.resultSimulation;
        result.originPoint = new Point3(pose.origin.x, pose.origin.y, pose.origin.z);
        pose.getOpenGLMatrix(result.openGl);
        result.diceValue = faceUp(pose.basis);
    }

    /**
     * The face that points up (world +y), numbered as on a real die: local +x 1, +y 2, +z 3, and
     * opposite faces sum to 7.
     */
    private static int faceUp(Matrix3f basis) {
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(basis.getElement(1, i)) > Math.abs(basis.getElement(1, axis))) {
                axis = i;
            }
        }
        return basis.getElement(1, axis) > 0 ? axis + 1 : 6 - axis;
    }

    private static Vector3f vector(Vector3 v) {
        return new Vector3f(v.x, v.y, v.z);
    }
}
