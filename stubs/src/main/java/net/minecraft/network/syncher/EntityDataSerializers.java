// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.20.1): the value types the mod syncs.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() {};
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {};
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {};
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {};
}
