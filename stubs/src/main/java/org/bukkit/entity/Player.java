// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

/** A connected player; what it is sent is printed as "[Name] text" without colour codes. */
public class Player extends HumanEntity implements CommandSender {
    private boolean online, op, sneaking;
    private int level;
    private float exp;
    private Scoreboard scoreboard;

    public Player(String name, Location location) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        scoreboard = Bukkit.getServer().getScoreboardManager().getMainScoreboard();
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) Bukkit.getServer().print("[" + getName() + "] " + ChatColor.stripColor(line));
    }

    @Override
    public boolean hasPermission(String node) { return Bukkit.getServer().getPluginManager().permits(op, node); }
    public void setOp(boolean v) { op = v; }

    public boolean isOnline() { return online; }
    /** Host side: set on join and quit. */
    public void setOnline(boolean v) { online = v; }
    @Override
    public boolean isValid() { return online && super.isValid(); }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean v) { sneaking = v; }
    /**
     * Ignored in this stub, unlike Bukkit, where these change whether the player may fly and is
     * flying.
     */
    public void setFlying(boolean v) { }
    public void setAllowFlight(boolean v) { }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard s) { scoreboard = s; }
    /**
     * Plays nothing in this stub, unlike Bukkit, which sends the sound to the player.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) { }

    public int getLevel() { return level; }
    public void setLevel(int l) { level = l; }
    public float getExp() { return exp; }

    public void setExp(float e) {
        if (e < 0 || e > 1) throw new IllegalArgumentException("Exp must be between 0 and 1, was " + e);
        exp = e;
    }

    /** Adds experience points, filling the bar and raising the level. */
    public void giveExp(int amount) {
        double points = exp * pointsToNext() + amount;
        while (points >= pointsToNext()) { points -= pointsToNext(); level++; }
        exp = (float) Math.max(0, points / pointsToNext());
    }

    private int pointsToNext() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }

    /** Host side: the player collects dropped experience. */
    public void pickUpExp(int amount) {
        PlayerExpChangeEvent ev = new PlayerExpChangeEvent(this, amount);
        Bukkit.getServer().getPluginManager().callEvent(ev);
        if (ev.getAmount() > 0) giveExp(ev.getAmount());
    }

    @Override
    protected EntityDeathEvent deathEvent() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : getInventory().getContents()) if (s != null) drops.add(s);
        for (ItemStack s : getInventory().getArmorContents()) if (s != null) drops.add(s);
        return new EntityDeathEvent(this, drops, Math.min(level * 7, 100));
    }

    /** A dead player keeps its entity until it respawns; inventory and levels were dropped. */
    @Override
    protected void afterDeath(EntityDeathEvent ev) {
        getInventory().clear();
        getInventory().setArmorContents(new ItemStack[4]);
        level = 0;
        exp = 0;
        closeInventory();
    }

    /** Host side: back to life at the given place with full health. */
    public void respawn(Location at) {
        dead = false;
        health = maxHealth;
        setFireTicks(0);
        for (org.bukkit.potion.PotionEffect e : getActivePotionEffects()) removePotionEffect(e.getType());
        teleport(at);
    }
}
