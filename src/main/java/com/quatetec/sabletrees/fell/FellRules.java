package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tuning + decision rules for tree toppling.
 */
public final class FellRules {

    /** "Neighbouring trunks its own size" cutoff: connected trees within this much height
     * difference topple as a clump. */
    public static final int SAME_SIZE_TOLERANCE = 2;

    /** Max connected trees toppled in one fall (performance bound). */
    public static final int MAX_TOPPLES_PER_FALL = 16;

    /** Max trunk logs scanned upward from an impact. */
    public static final int MAX_TRUNK_SCAN = 32;

    /** Max logs conformed into one sub-level. */
    public static final int MAX_LOGS = 256;

    /** Max leaves carried along with a body. */
    public static final int MAX_LEAVES = 1024;

    /** Max rigid attachments joined. */
    public static final int MAX_ATTACHMENTS = 512;

    /** Leaf radius captured with the body. */
    public static final int LEAF_RADIUS = 4;

    /** Minimum connected logs for a tree to fall at all. */
    public static final int MIN_LOGS = 2;

    // ---- Tunable state. Volatile: written on the server thread, read on the physics thread. ----

    /** A canopy block of the body only shatters when hit faster than this (m/s). Gentle brushes
     * pass without breaking anything. */
    public static volatile double leafBreakVelocity = 0.5;
    /** Whether gentle contact with the body's own canopy still resists the body (otherwise it
     * passes through). */
    public static volatile boolean leafDrag = true;
    /** Push applied at the notch when a tree is felled. */
    public static volatile double notchPush = 0.4;

    /** Rolling-resistance strength: how strongly a resting body rests on the ground. */
    public static volatile double rollDamping = 4.0;
    /** When a falling body counts as lying down, degrees from upright. */
    public static final double LYING_TILT_DEG = 50.0;

    /** Average seconds a leaf on a fallen body lasts before decaying (0 or less disables). */
    public static volatile double leafDecaySeconds = 40.0;
    /** Ticks between leaf decay checks on one body. */
    public static final int LEAF_DECAY_INTERVAL = 40;

    /** Whether hard impacts shed the canopy. */
    public static volatile boolean leafShed = true;
    /** Minimum linear speed (m/s) for a body to shed leaves on collision. */
    public static volatile double shedMinSpeed = 2.5;
    /** Drop ratio used when shedding. */
    public static final double SHED_DROP_RATIO = 0.4;

    /** Minutes before a resting body dissolves. */
    public static volatile double bodyLifetimeMinutes = 720.0;

    /** Max trees felled by one blast. */
    public static final int MAX_TREES_PER_BLAST = 8;
    /** A resting tree is converted once its top speed stays below this (m/s)... */
    public static final double SETTLE_SPEED = 0.15;
    /** ...for this many consecutive ticks. */
    public static final int SETTLE_TICKS = 40;
    /** Force-convert a tree to static after this long regardless. */
    public static final int MAX_FALL_TICKS = 600;
    /** Damping applied to bodies in water. */
    public static volatile double waterDamping = 3.0;
    /** Minimum impact speed (m/s) for a body to start dominoing a neighbour. */
    public static volatile double dominoTriggerVelocity = 0.3;
    /** Tilt threshold (degrees from upright) for a trunk to count as upright. */
    public static final double UPRIGHT_TILT_DEG = 20.0;
    /** Initial impulse per unit mass at launch: a log standing at perfect equilibrium would
     * otherwise never fall. */
    public static final double INITIAL_IMPULSE_PER_MASS = 0.8;
    /** Fraction of impulse dealt to whatever a toppling tree hits at the base. */
    public static final double BASE_IMPULSE_FRACTION = 0.35;

    /** Whether impacts can shear off branches. */
    public static volatile boolean shearEnabled = true;
    /** Per-support break strength for bending forces. */
    public static volatile double bendStrength = 3000.0;
    /** Per-support break strength for shear forces. */
    public static volatile double shearStrength = 2000.0;
    /** Strength multiplier for trunk supports. */
    public static final double TRUNK_STRENGTH_FACTOR = 3.0;
    /** Gravity (m/s^2). */
    public static final double GRAVITY = 11.0;

    /** Physical impact damage scale (0 disables). */
    public static volatile double impactDamageScale = 0.2;
    /** Minimum impact speed (m/s) for damage. */
    public static final double IMPACT_MIN_SPEED = 2.0;
    /** Absolute impact-damage ceiling. */
    public static final float IMPACT_MAX_DAMAGE = 30f;
    /** Explosive felling strength. */
    public static volatile double blastStrength = 12.0;
    /** Largest leaf radius affected by a blast. */
    public static final double BLAST_LEAF_RADIUS_MAX = 8.0;
    /** Upward lift applied by a blast. */
    public static final double BLAST_LIFT = 0.3;

    /**
     * Holds only constants and shared tuning fields, so it is never instantiated.
     */
    private FellRules() {}

    /**
     * Whether a neighbour should topple: it may be up to {@link #SAME_SIZE_TOLERANCE}
     * taller than the falling tree. Giants do not.
     */
    public static boolean canTopple(int neighborHeight, int fallingHeight) {
        // Inclusive bound, and any shorter neighbour always topples. Example: a falling tree of
        // height 10 topples neighbours up to height 12, but not 13.
        return neighborHeight <= fallingHeight + SAME_SIZE_TOLERANCE;
    }

    /**
     * A block's mass from Sable's physics block properties.
     */
    public static double massOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Masses come from Sable's physics block properties, so they agree with the mass Sable
        // itself assigns to the block. This method adds no default or clamping of its own.
        return PhysicsBlockPropertyHelper.getMass(level, pos, state);
    }
}
