// Stand-in for net.minecraftforge.common.capabilities.CapabilityToken (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Made as an anonymous subclass, {@code new CapabilityToken<X>(){}}, so that X can be read back. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (type instanceof ParameterizedType pt) type = pt.getRawType();
        return type.getTypeName();
    }
}
