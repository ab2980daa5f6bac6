/* Stand-in for the game's player-list entry (see README). */
package net.minecraft.client.multiplayer;

public record PlayerInfo(int latency) {
    public int getLatency() {
        return latency;
    }
}
