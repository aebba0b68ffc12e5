// Part of a stand-in for the Minecraft server and its API.
package org.bukkit;

/**
 * Bukkit also has ADVENTURE.
 */
public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
