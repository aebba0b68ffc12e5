/*
 * Checks that messages.yml is written out, that a key in it overrides the built-in text after /rpg
 * reload with {args_0} filled from the command, and that emptying the file brings the default
 * back.
 */
package com.rallevel.rpg.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallevel.rpg.PluginTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MessagesTest extends PluginTest {

    /** Issue 4: a key in messages.yml overrides the default after /rpg reload, tokens replaced; removing it restores the default. */
    @Test
    void messagesFileOverridesDefaultWithTokensReplaced() throws IOException {
        String out = run("join Steve", "Steve /class nope");
        assertTrue(out.contains("[Steve] SS2 » Unknown class 'nope'. Use /class to list them."), out);
        Path file = dataFolder().toPath().resolve("messages.yml");
        assertTrue(Files.exists(file));
        // The inline map sets rpg.cmd_class."1". Steve's "nope" then fills {args_0}, which the
        // next assertion shows as "No class nope".
        Files.writeString(file, "rpg: {cmd_class: {'1': '&cNo class {args_0}'}}\n");
        out = run("/rpg reload", "Steve /class nope");
        assertTrue(out.contains("[Steve] SS2 » No class nope"), out);
        // An empty file removes the override.
        Files.writeString(file, "");
        out = run("/rpg reload", "Steve /class nope");
        assertTrue(out.contains("[Steve] SS2 » Unknown class 'nope'."), out);
    }
}
