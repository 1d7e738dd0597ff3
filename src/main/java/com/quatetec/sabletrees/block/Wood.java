package com.quatetec.sabletrees.block;

import com.quatetec.sabletrees.fell.TreeMods;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Every kind of tree a rotted log or a stump can be, vanilla and modded.
 */
public enum Wood implements StringRepresentable {
	OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK, MANGROVE, CHERRY, CRIMSON, WARPED,
	BF_APPLE("bountifulfares", "apple", true),
	BF_GOLDEN_APPLE("bountifulfares", "golden_apple", true),
	BF_ORANGE("bountifulfares", "orange", true),
	BF_LEMON("bountifulfares", "lemon", true),
	BF_PLUM("bountifulfares", "plum", true),
	BF_PALM("bountifulfares", "palm", true, "palm_sapling", "coconut"),
	BF_WALNUT("bountifulfares", "walnut", false),
	BF_HOARY("bountifulfares", "hoary", false, "hoary_apple_sapling", "hoary_apple_sapling");

	private final String modId;
	private final String baseName;
	private final boolean thin;
	private final @Nullable String sapling;
	private final @Nullable String seed;

	/**
	 * Vanilla woods take their base name from the constant, so DARK_OAK reads "dark_oak" and
	 * matches "dark_oak_log". With no sapling or seed, sapling() and seed() are always empty for
	 * them.
	 */
	Wood() {
		modId = "minecraft";
		baseName = name().toLowerCase(Locale.ROOT);
		thin = false;
		sapling = null;
		seed = null;
	}

	Wood(String modId, String baseName, boolean thin) {
		// Sapling and seed share one id: "plum" gives "plum_sapling" for both the block and the
		// item.
		this(modId, baseName, thin, baseName + "_sapling", baseName + "_sapling");
	}

	Wood(String modId, String baseName, boolean thin, @Nullable String sapling, @Nullable String seed) {
		this.modId = modId;
		this.baseName = baseName;
		this.thin = thin;
		this.sapling = sapling;
		this.seed = seed;
	}

	@Override
	public String getSerializedName() {
		// This is the constant name, not the base name, so BF_APPLE serializes as "bf_apple". Root
		// model paths are built from it.
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The mod that owns this wood's logs. Vanilla trees are "minecraft".
	 */
	public String modId() {
		return modId;
	}

	/**
	 * Whether this tree has a thin trunk.
	 */
	public boolean isThin() {
		return thin;
	}

	/**
	 * The sapling block, if it is registered. Vanilla trees have none here.
	 */
	public Optional<Block> sapling() {
		if (sapling == null) {
			return Optional.empty();
		}
		return BuiltInRegistries.BLOCK.getOptional(
				ResourceLocation.fromNamespaceAndPath(modId, sapling));
	}

	/**
	 * The seed item, if it is registered. Vanilla trees have none here.
	 */
	public Optional<Item> seed() {
		if (seed == null) {
			return Optional.empty();
		}
		return BuiltInRegistries.ITEM.getOptional(
				ResourceLocation.fromNamespaceAndPath(modId, seed));
	}

	/**
	 * Whether the block's id marks it as a stripped log.
	 */
	public static boolean isStripped(BlockState state) {
		return BuiltInRegistries.BLOCK
				.getKey(state.getBlock()).getPath().startsWith("stripped_");
	}

	/**
	 * The wood behind a log, stump, or mushroom stem. A log from a mod we don't know
	 * reads as oak rather than failing.
	 */
	public static Wood of(BlockState state) {
		state = TreeMods.primitiveLog(state);
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		String name = id.getPath();
		// Strips the prefix, then at most one suffix. "stripped_dark_oak_wood" becomes "dark_oak"
		// and "crimson_stem" becomes "crimson".
		if (name.startsWith("stripped_")) {
			name = name.substring("stripped_".length());
		}
		for (String suffix : new String[] {"_log", "_wood", "_stem", "_hyphae"}) {
			if (name.endsWith(suffix)) {
				name = name.substring(0, name.length() - suffix.length());
				break;
			}
		}
		// Both namespace and base name must match. A mushroom stem reduces to "mushroom", matches
		// nothing and falls through to OAK.
		for (Wood wood : values()) {
			if (wood.modId.equals(id.getNamespace()) && wood.baseName.equals(name)) {
				return wood;
			}
		}
		return OAK;
	}
}
