// Stand-in for Brigadier's LiteralArgumentBuilder: a node taking one fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    /**
     * Brigadier exposes this through getLiteral(); this stub does not.
     */
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    boolean accept(String token, Map<String, Object> args) {
        return token.equals(literal);
    }
}
