package com.rallevel.rpg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The usage-statistics charts as the stand-in collects them a minute of ticks after the start. */
class MetricsChartsTest extends PluginTest {

    @Test
    void chartsCountClassesStorageAndDefinitions() {
        run("join Steve", "join Alex", "join Bob", "Steve /class warrior", "Alex /class archer",
                "/custommob create ghoul");
        // 1200 ticks is one minute at 20 ticks a second.
        String out = run("tick 1200");
        // Bob has no class yet, so he is not counted.
        assertTrue(out.contains("classes_in_use={Archer=1, Warrior=1} storage_type=SQLite overworld_monsters=Enabled"
                + " dungeon_floors_configured=0 custom_mobs_defined=1 named_items_defined=3 edible_items_defined=1"
                + " spell_books_defined=2"), out);
    }
}
