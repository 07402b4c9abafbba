// Stand-in for net.minecraft.client.resources.SkinManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

/** Reads skin urls from a profile's "textures" property; nothing is downloaded. */
public class SkinManager {
    /** getInsecureSkinInformation: the textures named in the profile's "textures" property (base64 JSON) */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> result = new HashMap<>();
        Collection<Property> textures = profile.getProperties().get("textures");
        if (textures.isEmpty()) return result;
        try {
            String json = new String(Base64.getDecoder().decode(textures.iterator().next().getValue()),
                    StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("textures")) return result;
            JsonObject all = root.getAsJsonObject("textures");
            for (MinecraftProfileTexture.Type type : MinecraftProfileTexture.Type.values()) {
                if (!all.has(type.name())) continue;
                JsonObject tex = all.getAsJsonObject(type.name());
                Map<String, String> metadata = new HashMap<>();
                if (tex.has("metadata")) {
                    for (Map.Entry<String, JsonElement> e : tex.getAsJsonObject("metadata").entrySet()) {
                        metadata.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                result.put(type, new MinecraftProfileTexture(tex.get("url").getAsString(), metadata));
            }
        } catch (RuntimeException e) {
            // an unreadable property gives no textures, as in Minecraft
        }
        return result;
    }

    /** getInsecureSkinLocation: skins/<hash> of the profile's skin, else the default skin */
    public ResourceLocation m_240306_(GameProfile profile) {
        MinecraftProfileTexture skin = m_118815_(profile).get(MinecraftProfileTexture.Type.SKIN);
        if (skin != null) {
            return new ResourceLocation("skins/" + skin.getHash().toLowerCase(Locale.ROOT));
        }
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
