package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Makes felling dangerous. While a felled tree sub level is still moving, every living entity its
 * blocks touch takes damage proportional to the kinetic energy of the tree blocks approaching that
 * entity, measured from Sable's per point velocity rather than the sub level's total mass, so a
 * graze does far less than being hit dead on.
 */
public final class TreeImpactDamage {

    /**
     * The key must be registered as a damage type, since source() looks it up with the throwing
     * registry calls.
     */
    public static final ResourceKey<DamageType> FALLING_TREE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID, "falling_tree"));

    private TreeImpactDamage() {
    }

    static void tick(ServerLevel level) {
        // A scale of zero or less turns impact damage off and skips all per-body work.
        double scale = FellRules.impactDamageScale;
        if (scale <= 0.0) return;

        for (ServerSubLevel subLevel : FallTracker.treeBodies(level)) {
            // only a tree still moving can impart harm; settled logs are safe to walk near
            if (subLevel.isRemoved() || !isMoving(subLevel)) continue;
            hitEntities(level, subLevel, scale);
        }
    }

    /** True while the sub level has appreciable translation or spin velocity. */
    private static boolean isMoving(ServerSubLevel subLevel) {
        RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        // A body without a live physics handle counts as still, so it never deals damage.
        if (handle == null || !handle.isValid()) return false;
        Vector3d lin = handle.getLinearVelocity(new Vector3d());
        Vector3d ang = handle.getAngularVelocity(new Vector3d());
        // weight spin up to its reach too, so a wildly tumbling tail counts as dangerous
        return lin.length() + ang.length() * 15.0 >= FellRules.IMPACT_MIN_SPEED;
    }

    private static void hitEntities(ServerLevel level, ServerSubLevel subLevel, double scale) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        // An empty or missing plot has no blocks that could touch anything.
        if (bounds == null || bounds.volume() <= 0) return;
        Pose3dc pose = subLevel.logicalPose();

        // a coarse world bounds to find candidate entities, then an exact, per entity Sable
        // query is what actually measures the force arriving on each one
        AABB area = worldBounds(pose, bounds).inflate(1.0);

        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                LivingEntity::isAlive)) {
            double[] hit = contactEnergy(level, subLevel, pose, bounds, entity);
            double energy = hit[0];
            if (energy <= 0.0) continue;
            // Damage is capped at 30 before the small-hit cut. For example, energy 50 at scale 0.2
            // gives 10, while energy 400 gives 80, which is capped to 30.
            float damage = (float) Math.min(FellRules.IMPACT_MAX_DAMAGE, energy * scale);
            // Anything under half a heart is skipped, so gentle brushes cause no hurt flash.
            if (damage < 0.5F) continue;
            // Awards require that the hurt call actually landed and that the entity is a player.
            if (entity.hurt(source(level), damage) && entity instanceof ServerPlayer player) {
                // hit by a tree that has already fallen a long way
                if (FallTracker.descentOf(subLevel) >= 30.0) {
                    Achievements.award(player, "avalanche");
                }
                // killed by a fast blow, or left barely alive
                if (player.isDeadOrDying()) {
                    // hit[1] is the fastest approach speed, in blocks per second.
                    if (hit[1] >= 8.0) {
                        Achievements.award(player, "pancake");
                    }
                } else if (player.getHealth() <= 2.0F) {
                    Achievements.award(player, "close_shave");
                }
            }
        }
    }

    /**
     * The energy of the tree blocks touching this entity, from Sable's per point velocity at each
     * block rather than one pooled speed. Only the speed component pointing at the entity's centre
     * counts, and the entity's own velocity is subtracted first.
     *
     * @return {energy, max speed}: the summed kinetic energy of the approaching blocks (0 if
     *         nothing touches), and the fastest approach speed among them
     */
    private static double[] contactEnergy(ServerLevel level, ServerSubLevel subLevel, Pose3dc pose,
                                           BoundingBox3ic bounds, LivingEntity entity) {
        AABB box = entity.getBoundingBox();
        // a block whose centre lies within about half a block of the entity's box is a touch
        AABB touch = box.inflate(0.55);
        Vec3 c = box.getCenter();
        Vector3d entityCenter = new Vector3d(c.x, c.y, c.z);
        // The entity centre is moved into plot-local space, so the block loop can step over the
        // plot's own grid.
        Vector3d local = pose.transformPositionInverse(new Vector3d(entityCenter));
        // world velocity is blocks per tick, Sable's is per second
        Vec3 dm = entity.getDeltaMovement();
        // A tick-based delta is multiplied by 20 to give blocks per second, matching Sable.
        Vector3d entityVelocity = new Vector3d(dm.x, dm.y, dm.z).mul(20.0);

        // The reach comes from the box's X and Y sizes. A 0.6 by 1.8 box gives ceil(0.9) + 1 = 2,
        // so a 5x5x5 cube is scanned.
        int r = (int) Math.ceil(Math.max(box.getXsize(), box.getYsize()) * 0.5) + 1;
        double energy = 0.0;
        double maxSpeed = 0.0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Floor is used rather than a plain cast, so negative local coordinates round down to the
        // right block.
        int cx = (int) Math.floor(local.x), cy = (int) Math.floor(local.y), cz = (int) Math.floor(local.z);

        // The scan is clamped to the plot bounds, so no cells outside the plot are read.
        for (int x = Math.max(bounds.minX(), cx - r); x <= Math.min(bounds.maxX(), cx + r); x++) {
            for (int y = Math.max(bounds.minY(), cy - r); y <= Math.min(bounds.maxY(), cy + r); y++) {
                for (int z = Math.max(bounds.minZ(), cz - r); z <= Math.min(bounds.maxZ(), cz + r); z++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    // Only logs and leaves carry mass; every other state contributes nothing.
                    double mass = TreeScanner.isLog(state) || TreeScanner.isLeaf(state)
                            ? FellRules.massOf(level, cursor, state) : 0.0;
                    if (mass <= 0.0) continue;
                    Vector3d blockLocal = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
                    Vector3d blockWorld = pose.transformPosition(new Vector3d(blockLocal));
                    // The touch test runs in world space, after the block centre is transformed by
                    // the pose.
                    if (!touch.contains(blockWorld.x, blockWorld.y, blockWorld.z)) continue;
                    // the structure point's velocity relative to the entity
                    Vector3d v = Sable.HELPER.getVelocity(level, subLevel, blockLocal, new Vector3d())
                            .sub(entityVelocity);
                    // along the ray from this point to the entity's centre, so sideways drift
                    // adds no energy
                    Vector3d toEntity = new Vector3d(entityCenter).sub(blockWorld);
                    // A block centred exactly on the entity has no direction to project onto, and
                    // normalizing would divide by zero.
                    if (toEntity.lengthSquared() < 1e-6) continue;
                    double approach = v.dot(toEntity.normalize());
                    // Approaches below 2 blocks per second add nothing. This is the same floor
                    // isMoving uses.
                    if (approach < FellRules.IMPACT_MIN_SPEED) continue;
                    // For example, mass 2 approaching at 4 blocks per second adds 0.5 * 2 * 16 =
                    // 16.
                    energy += 0.5 * mass * approach * approach;
                    maxSpeed = Math.max(maxSpeed, approach);
                }
            }
        }
        return new double[] {energy, maxSpeed};
    }

    /** Axis aligned world bounds of a plot region, from its eight transformed corners. */
    private static AABB worldBounds(Pose3dc pose, BoundingBox3ic b) {
        // The max values start at -MAX_VALUE because Double.MIN_VALUE is the smallest positive
        // double.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of i choose the min or max face on X, Y and Z, covering all eight
        // corners.
        for (int i = 0; i < 8; i++) {
            // The max fields are inclusive block indices, so the far face sits at max + 1.
            Vector3d p = pose.transformPosition(new Vector3d(
                    (i & 1) == 0 ? b.minX() : b.maxX() + 1,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1,
                    (i & 4) == 0 ? b.minZ() : b.maxZ() + 1));
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static DamageSource source(ServerLevel level) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(FALLING_TREE));
    }
}
