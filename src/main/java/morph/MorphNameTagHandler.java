package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Name tags of morphed players. RenderHandler draws a fake in place of the player, so the
 * player's own name tag is gone and the fake's renderer decides instead: a mob fake shows its
 * player's name, as the player would; a disguise (fake player) shows the disguised player's name,
 * which is its own. As in vanilla, nobody sees their own name, nor the name of an invisible
 * player.
 */
public class MorphNameTagHandler {

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        Entity entity = event.getEntity();
        if (!RenderHandler.isMorphFakeEntity(entity)) return;
        Player owner = RenderHandler.ownerOf(entity);
        if (owner == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (owner == mc.m_91288_() || owner.m_20145_()) {
            event.setResult(Event.Result.DENY);
            return;
        }
        if (entity instanceof Player) return;
        event.setContent(owner.m_5446_());
        event.setResult(Event.Result.ALLOW);
    }
}
