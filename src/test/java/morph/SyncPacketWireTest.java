/*
 * Checks that the morph sync packets survive the wire: wire encodes a packet into a fresh buffer
 * and returns its bytes, and again decodes those bytes, demands that none are left over and
 * encodes the result once more. Equal byte arrays show that decode keeps every field encode
 * writes. The tests also check when watcherPacket gives null instead of a packet, and that types
 * without a registry name are left out of the unlocked lists.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import io.netty.buffer.Unpooled;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import org.junit.jupiter.api.Test;

/** The morph state packets carry variants and player morphs intact (jobs 2, 3, 31-34, 43, 73). */
class SyncPacketWireTest {

    /**
     * Random per run but the same for every packet in the class.
     */
    private static final UUID ME = UUID.randomUUID();

    private static <P> byte[] wire(P packet, BiConsumer<P, FriendlyByteBuf> encode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(packet, buf);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Decodes the packet's bytes, checks they were all read and returns the re-encoded bytes. */
    private static <P> byte[] again(P packet, BiConsumer<P, FriendlyByteBuf> encode, Function<FriendlyByteBuf, P> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(wire(packet, encode)));
        P back = decode.apply(buf);
        // Leftover bytes mean decode read fewer fields than encode wrote.
        assertEquals(0, buf.readableBytes());
        return wire(back, encode);
    }

    private static MorphVariant redBabySheep() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Color", 14);
        t.m_128379_("IsBaby", true);
        return new MorphVariant(EntityType.f_20520_, t);
    }

    private static PlayerMorphData friend() {
        // A fixed id makes every call build a profile with the same contents; the texture property
        // has no signature.
        UUID id = new UUID(1, 2);
        PlayerMorphData d = new PlayerMorphData(id, "Friend");
        GameProfile p = new GameProfile(id, "Friend");
        p.getProperties().put("textures", new Property("textures", "dGV4", null));
        d.setGameProfile(p);
        d.setSkinModel("slim");
        return d;
    }

    @Test
    void morphFormsRoundTrip() {
        // Covers a variant, a player morph, no type, which is cast so the type constructor is
        // chosen, and a watcher packet carrying a variant.
        for (SyncMorphPacket p : new SyncMorphPacket[] {
                new SyncMorphPacket(7, ME, redBabySheep()),
                new SyncMorphPacket(7, ME, friend()),
                new SyncMorphPacket(7, ME, (EntityType<?>) null),
                SyncMorphPacket.watcherPacket(7, ME, EntityType.f_20557_, null, null, null, redBabySheep(), null)}) {
            assertArrayEquals(wire(p, SyncMorphPacket::encode), again(p, SyncMorphPacket::encode, SyncMorphPacket::decode));
        }
        // A variant and its plain type must not encode to the same bytes.
        assertFalse(java.util.Arrays.equals(wire(new SyncMorphPacket(7, ME, redBabySheep()), SyncMorphPacket::encode),
                wire(new SyncMorphPacket(7, ME, EntityType.f_20520_), SyncMorphPacket::encode)));
    }

    @Test
    void watchersGetNoPacketWhenTheFormDidNotChange() {
        // Identical old and new forms give no packet.
        assertNull(SyncMorphPacket.watcherPacket(7, ME, EntityType.f_20520_, redBabySheep(), null,
                EntityType.f_20520_, redBabySheep(), null));
        // A variant of another type is stale and counts as the plain type.
        assertNull(SyncMorphPacket.watcherPacket(7, ME, EntityType.f_20557_, redBabySheep(), null,
                EntityType.f_20557_, null, null));
        // A player morph outranks a leftover mob type.
        assertNull(SyncMorphPacket.watcherPacket(7, ME, EntityType.f_20557_, null, friend(), null, null, friend()));
        // Adding a variant to the same type counts as a change, so a packet is built.
        assertNotNull(SyncMorphPacket.watcherPacket(7, ME, EntityType.f_20520_, null, null,
                EntityType.f_20520_, redBabySheep(), null));
    }

    @Test
    void unlockedListsRoundTripAndSkipUnnamedTypes() {
        SyncUnlockedMorphsPacket p = new SyncUnlockedMorphsPacket(Set.of(EntityType.f_20557_), Set.of(friend()),
                Set.of(redBabySheep()));
        byte[] bytes = wire(p, SyncUnlockedMorphsPacket::encode);
        assertArrayEquals(bytes, again(p, SyncUnlockedMorphsPacket::encode, SyncUnlockedMorphsPacket::decode));

        // Built with a name but never registered.
        EntityType<?> unregistered = EntityType.Builder.m_20704_((t, l) -> null, MobCategory.MISC).m_20712_("ghost");
        SyncUnlockedMorphsPacket withGhost = new SyncUnlockedMorphsPacket(Set.of(EntityType.f_20557_, unregistered),
                Set.of(friend()), Set.of(redBabySheep(), new MorphVariant(unregistered, new CompoundTag())));
        // Adding the unregistered type and a variant of it leaves the bytes unchanged, so both are
        // dropped when encoding.
        assertArrayEquals(bytes, wire(withGhost, SyncUnlockedMorphsPacket::encode));
    }
}
