/*
 * Drives the sabletrees command through the example harness. One test reads and sets leafShed and
 * leafDecaySeconds, then fells an oak and checks that the settled body keeps every leaf. The other
 * checks that malformed values and permission level 0 are refused. The settings are static fields,
 * so the first test restores them in finally and the second relies on that.
 */
package com.quatetec.sabletrees;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.quatetec.sabletrees.fell.FellRules;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import example.SableTreesExample;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;

import org.junit.jupiter.api.Test;

class SableTreesCommandsTest {
    /**
     * Runs "sabletrees " plus the input at the given permission level and returns the first
     * message sent to the source; parse and permission failures surface as CommandSyntaxException.
     */
    private static String run(int permission, String input) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(permission);
        SableTreesExample.COMMANDS.execute("sabletrees " + input, source);
        return source.messages.get(0).getString();
    }

    /**
     * Counts the leaf blocks among the body's plot positions.
     */
    private static long leaves(ServerLevel level, ServerSubLevel body) {
        return body.getPlot().positions.stream().filter(p -> level.getBlockState(p).is(BlockTags.LEAVES)).count();
    }

    @Test
    void settingsAreReadAndSetAndRuleTheFall() throws Exception {
        boolean shed = FellRules.leafShed;
        double decay = FellRules.leafDecaySeconds;
        try {
            ServerLevel level = SableTreesExample.world();
            assertEquals("leafShed = true", run(2, "leafShed"));
            assertEquals("leafShed = false", run(2, "leafShed false"));
            assertEquals("leafDecaySeconds = 0.0", run(2, "leafDecaySeconds 0"));
            assertFalse(FellRules.leafShed);
            assertEquals(0.0, FellRules.leafDecaySeconds);

            BlockPos base = new BlockPos(0, 64, 0);
            SableTreesExample.oak(level, base, 5);
            ServerSubLevel body = SableTreesExample.fell(level, SableTreesExample.player(level, 0, 64, 0, 0, 0), base);
            // Counted before settling, so the last assertion shows that no leaf was shed or
            // decayed during the fall.
            long canopy = leaves(level, body);
            assertTrue(SableTreesExample.settle(level, body));
            assertTrue(canopy > 0);
            assertEquals(canopy, leaves(level, body));
        } finally {
            FellRules.leafShed = shed;
            FellRules.leafDecaySeconds = decay;
        }
    }

    @Test
    void wrongValuesAndNonOperatorsAreRefused() {
        double push = FellRules.notchPush;
        assertThrows(CommandSyntaxException.class, () -> run(2, "notchPush fast"));
        assertThrows(CommandSyntaxException.class, () -> run(2, "leafShed maybe"));
        assertThrows(CommandSyntaxException.class, () -> run(0, "notchPush 2"));
        assertThrows(CommandSyntaxException.class, () -> run(0, "leafShed false"));
        // The refused commands must leave notchPush unchanged, and leafShed still true, the
        // default that the first test read and then restored.
        assertEquals(push, FellRules.notchPush);
        assertTrue(FellRules.leafShed);
    }
}
