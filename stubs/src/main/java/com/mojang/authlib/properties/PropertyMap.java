// Stand-in for com.mojang.authlib.properties.PropertyMap (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/** A profile's properties by name ("textures" holds the base64 skin data). */
public class PropertyMap extends ForwardingMultimap<String, Property> {
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
