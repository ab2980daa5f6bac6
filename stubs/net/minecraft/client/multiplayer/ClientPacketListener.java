/* Stand-in for the game's connection to a world (see README): its player list, local so every ping is 0. */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    public void addPlayer(UUID id) {
        players.put(id, new PlayerInfo(0));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
