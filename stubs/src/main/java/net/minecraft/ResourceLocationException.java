// Stand-in for net.minecraft.ResourceLocationException (Minecraft 1.20.1): an id with characters it may not hold.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
