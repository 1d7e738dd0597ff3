// Stand-in for Brigadier's BoolArgumentType: true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    @Override
    public Boolean parse(String token) throws CommandSyntaxException {
        // Only the bare words pass here, while Brigadier also accepts a quoted "true" or "false".
        if (!token.equals("true") && !token.equals("false")) {
            throw new CommandSyntaxException("Expected true or false: " + token);
        }
        return token.equals("true");
    }
}
