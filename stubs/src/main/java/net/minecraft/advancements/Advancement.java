// Stand-in for net.minecraft.advancements.Advancement (Minecraft 1.20.1): an advancement, known by its id.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An advancement as its data file has it: its criteria (all of them make it), its title and whether chat hears of it. */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;
    private final Component title;
    private final boolean announceToChat;

    public Advancement(ResourceLocation id, Set<String> criteria, Component title, boolean announceToChat) {
        this.id = id;
        this.criteria = criteria;
        this.title = title;
        this.announceToChat = announceToChat;
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    /** Stand-in: the names of its criteria. */
    public Set<String> criteria() {
        return criteria;
    }

    /** Stand-in: whether making it is announced in chat (its display's announce_to_chat). */
    public boolean announceToChat() {
        return announceToChat;
    }

    /** Stand-in: the title in square brackets, as chat shows it (getChatComponent). */
    public Component chatComponent() {
        return Component.m_237113_("[").m_7220_(title).m_7220_(Component.m_237113_("]"));
    }
}
