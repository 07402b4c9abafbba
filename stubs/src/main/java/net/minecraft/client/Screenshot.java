// Stand-in for net.minecraft.client.Screenshot (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /**
     * grab(gameDirectory, name, target, messageConsumer): saves the target's frame as screenshots/name.
     * Nothing is drawn in the stand-in, so the saved frame is blank (of the target's size).
     */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            BufferedImage image = new BufferedImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_),
                    BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(image, "png", file);
            messageConsumer.accept(Component.m_237110_("screenshot.success", new Object[]{file.getName()}));
        } catch (IOException e) {
            messageConsumer.accept(Component.m_237110_("screenshot.failure", new Object[]{e.getMessage()}));
        }
    }
}
