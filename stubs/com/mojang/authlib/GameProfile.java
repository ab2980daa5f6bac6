/* Stand-in for the game's player profile (see README). */
package com.mojang.authlib;

/**
 * This stub's profile holds only a name, while authlib's profile also carries the player's UUID.
 */
public record GameProfile(String name) {}
