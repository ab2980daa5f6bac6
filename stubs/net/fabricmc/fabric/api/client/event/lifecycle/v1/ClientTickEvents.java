/* Stand-in for Fabric API's client tick events (see README): listeners called at each tick's start and end. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public interface Listener {
        void onTick(Minecraft client);
    }

    public static final class Event {
        private final List<Listener> listeners = new ArrayList<>();

        public void register(Listener l) {
            listeners.add(l);
        }

        /**
         * Listeners are called directly here, while Fabric fires its events through invoker().
         */
        public void invoke(Minecraft client) {
            for (Listener l : listeners) l.onTick(client);
        }
    }

    public static final Event START_CLIENT_TICK = new Event();
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {
    }
}
