package morph;

/**
 * Pure rule for targets a carrier morph may not grab, decided from the target's kind, namespace
 * and runtime class name. The caller adds the checks that need Minecraft types.
 */
public final class MorphGrabPolicy {

    private MorphGrabPolicy() {}

    /** Namespace of Minecraft Comes Alive, whose villagers stand in for people. */
    private static final String MCA_NAMESPACE = "mca";

    /**
     * Villagers and traders, MCA villagers (by namespace or by their class package) and the parts
     * of multipart mobs cannot be grabbed.
     *
     * @param isVillager the target is a villager or wandering trader
     * @param namespace  the target type's namespace, null when it has no registry key
     * @param className  the target's runtime class name
     */
    public static boolean isUngrabbable(boolean isVillager, String namespace, String className) {
        if (isVillager) return true;
        if (MCA_NAMESPACE.equals(namespace)) return true;
        if (className == null) return false;
        return className.startsWith("forge.net.mca.") || className.startsWith("net.mca.")
                || className.endsWith("PartEntity") || className.contains("EntityPart")
                || className.contains("MultipartPart");
    }
}
