// Stand-in for Brigadier's ArgumentBuilder: each builder is itself a node of the command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The child the source may use that takes the token; a node the source may not use is
     * treated as absent, as for an unknown command. */
    public ArgumentBuilder<S, ?> child(String token, S source, Map<String, Object> args) throws CommandSyntaxException {
        CommandSyntaxException refusal = new CommandSyntaxException("Unknown command at: " + token);
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.requirement.test(source)) {
                continue;
            }
            try {
                if (child.accept(token, args)) {
                    return child;
                }
            } catch (CommandSyntaxException e) {
                refusal = e;
            }
        }
        throw refusal;
    }

    /** Whether this node takes the token, putting a parsed argument into args. */
    abstract boolean accept(String token, Map<String, Object> args) throws CommandSyntaxException;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
