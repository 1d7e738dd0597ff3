package com.quatetec.sabletrees.fell;

import com.quatetec.sabletrees.SableTrees;

import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Grants the mod's advancements, which only code grants (their criteria are impossible). */
public final class Achievements {

    /** One player's fall and every topple it causes. */
    static final class Chain {
        /** The player's id, not the player, so the chain outlives a logout. */
        final UUID feller;

        Chain(UUID feller) {
            this.feller = feller;
        }
    }

    private Achievements() {}

    /** Starts the fall's chain for the player who felled it. */
    public static void onPlayerFell(FallingTree fall, Player player, boolean wide) {
        if (!(player instanceof ServerPlayer feller)) return;
        fall.chain = new Chain(feller.getUUID());
        award(feller, "fell");
        if (wide) award(feller, "fell_wide");
    }

    /** One more domino in the chain: the feller gets the domino advancement. */
    static void onChainTopple(ServerLevel level, @Nullable Chain chain) {
        if (chain == null) return;
        award(level, chain.feller, "domino");
    }

    static void award(ServerPlayer player, String id) {
        AdvancementHolder holder = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID, id));
        if (holder == null) return;
        for (String criterion : player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria()) {
            player.getAdvancements().award(holder, criterion);
        }
    }

    /** Grants the advancement to that player if online. */
    static void award(ServerLevel level, UUID player, String id) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (online != null) award(online, id);
    }
}
