/* Stand-in for the game's frame timing (see README): the console draws whole frames only. */
package net.minecraft.client;

/**
 * Has no methods, while the game's DeltaTracker gives partial-tick timing to HUD code.
 */
public final class DeltaTracker {
}
