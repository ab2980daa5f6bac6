/* Stand-in for the game's chat (see README): each message is printed, formatting codes left out. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addClientSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString().replaceAll("\u00a7.", ""));
    }
}
