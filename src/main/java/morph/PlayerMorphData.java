package morph;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A player disguise: the player's UUID and name, the profile used to draw them, and the skin data
 * the client found for it. Two entries are equal when they name the same player UUID.
 */
public class PlayerMorphData {

    private final UUID playerUUID;
    private final String playerName;
    /** The resolved profile, with its "textures" property when one was looked up. */
    private GameProfile gameProfile;
    /** "slim" or "default" (wide arms). */
    private String skinModel = "default";
    private String skinUrl;
    /** Client-side only: the skin metadata was read once. Not saved. */
    private boolean skinLoaded = false;

    public PlayerMorphData(UUID playerUuid, String name) {
        this.playerUUID = playerUuid;
        this.playerName = name == null ? "" : name;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setGameProfile(GameProfile profile) {
        this.gameProfile = profile;
    }

    /**
     * The stored profile; without one, a bare profile from the UUID and name. Null only when the
     * UUID is unknown.
     */
    public GameProfile resolveProfile() {
        if (gameProfile == null && playerUUID != null) {
            gameProfile = new GameProfile(playerUUID, playerName);
        }
        return gameProfile;
    }

    public String getSkinModel() {
        return skinModel;
    }

    public void setSkinModel(String skinModel) {
        this.skinModel = skinModel;
    }

    public String getSkinUrl() {
        return skinUrl;
    }

    public void setSkinUrl(String skinUrl) {
        this.skinUrl = skinUrl;
    }

    public boolean isSkinLoaded() {
        return skinLoaded;
    }

    public void setSkinLoaded(boolean skinLoaded) {
        this.skinLoaded = skinLoaded;
    }

    /**
     * UUID, name, skin model and URL, and the profile's "textures" properties, so the skin survives
     * saving and travels to clients.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", playerUUID);
        tag.m_128359_("Name", playerName);
        if (skinModel != null) tag.m_128359_("SkinModel", skinModel);
        if (skinUrl != null) tag.m_128359_("SkinUrl", skinUrl);
        if (gameProfile != null) {
            ListTag textures = new ListTag();
            for (Property p : gameProfile.getProperties().get("textures")) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Value", p.getValue());
                if (p.getSignature() != null) t.m_128359_("Signature", p.getSignature());
                textures.add(t);
            }
            tag.m_128365_("Textures", textures);
        }
        return tag;
    }

    /** Reads what serializeNBT wrote; a tag without a UUID is rejected. */
    public static PlayerMorphData deserializeNBT(CompoundTag tag) {
        if (!tag.m_128403_("UUID")) throw new IllegalArgumentException("player morph without UUID");
        PlayerMorphData data = new PlayerMorphData(tag.m_128342_("UUID"), tag.m_128461_("Name"));
        // Tag types: 8 = string, 9 = list, 10 = compound
        if (tag.m_128425_("SkinModel", 8)) data.skinModel = tag.m_128461_("SkinModel");
        if (tag.m_128425_("SkinUrl", 8)) data.skinUrl = tag.m_128461_("SkinUrl");
        if (tag.m_128425_("Textures", 9)) {
            GameProfile profile = new GameProfile(data.playerUUID, data.playerName);
            ListTag textures = tag.m_128437_("Textures", 10);
            for (int i = 0; i < textures.size(); i++) {
                CompoundTag t = textures.m_128728_(i);
                String signature = t.m_128425_("Signature", 8) ? t.m_128461_("Signature") : null;
                profile.getProperties().put("textures", new Property("textures", t.m_128461_("Value"), signature));
            }
            data.gameProfile = profile;
        }
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof PlayerMorphData other && Objects.equals(playerUUID, other.playerUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(playerUUID);
    }
}
