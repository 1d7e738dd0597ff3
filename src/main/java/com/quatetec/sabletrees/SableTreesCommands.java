package com.quatetec.sabletrees;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.quatetec.sabletrees.fell.FellRules;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /sabletrees <setting> [value]}: reads or sets one of FellRules' tunables, operators only.
 * The settings are FellRules' public volatile fields under their own names, so a new tunable
 * gets its command without a change here.
 */
public final class SableTreesCommands {

    private SableTreesCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sabletrees")
                .requires(source -> source.hasPermission(2));
        for (Field field : FellRules.class.getFields()) {
            if (!Modifier.isVolatile(field.getModifiers())) continue;
            ArgumentType<?> type = field.getType() == boolean.class
                    ? BoolArgumentType.bool() : DoubleArgumentType.doubleArg();
            root.then(Commands.literal(field.getName())
                    .executes(ctx -> reply(ctx.getSource(), field, null))
                    .then(Commands.argument("value", type)
                            .executes(ctx -> reply(ctx.getSource(), field, ctx.getArgument("value", Object.class)))));
        }
        dispatcher.register(root);
    }

    /** Sets the field when a value is given, then answers its value; a change goes to all operators. */
    private static int reply(CommandSourceStack source, Field field, @Nullable Object value) {
        try {
            if (value != null) field.set(null, value);
            Object now = field.get(null);
            source.sendSuccess(() -> Component.literal(field.getName() + " = " + now), value != null);
        } catch (IllegalAccessException e) {
            // The fields are public, so reflection is never refused.
            throw new IllegalStateException(e);
        }
        return 1;
    }
}
