// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterLayerDefinitions {
    }
    public static class RegisterRenderers {
    }
}
