// Stand-in for Brigadier's DoubleArgumentType: a plain decimal number.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    public static DoubleArgumentType doubleArg() {
        return new DoubleArgumentType();
    }

    @Override
    public Double parse(String token) throws CommandSyntaxException {
        // Digits with an optional sign and point only: Java's own forms (NaN, 1e3, 0x1p0, 1d) are no command input.
        if (!token.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
            throw new CommandSyntaxException("Expected a number: " + token);
        }
        return Double.parseDouble(token);
    }
}
