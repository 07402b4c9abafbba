// Stand-in for net.minecraft.resources.ResourceLocation (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

/** An id "namespace:path"; without a colon the namespace is "minecraft". */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A null namespace becomes "minecraft" in this stub, unlike Minecraft, whose constructor
        // does not check for null and throws NullPointerException.
        if (namespace == null || namespace.isEmpty()) namespace = "minecraft";
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    private static String namespaceOf(String location) {
        int i = location.indexOf(':');
        return i >= 1 ? location.substring(0, i) : "minecraft";
    }

    private static String pathOf(String location) {
        int i = location.indexOf(':');
        return i >= 0 ? location.substring(i + 1) : location;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String location) {
        return new ResourceLocation(location);
    }

    /** tryParse: null when the text is not a valid id */
    public static ResourceLocation m_135820_(String location) {
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        // A null path makes the constructor throw ResourceLocationException in this stub; in
        // Minecraft the character check reads the path's length and throws NullPointerException
        // instead.
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
