/*
 * Builds the belt's slot order by walking AbsorbedAbility in declaration order and keeping the
 * entries that apply. Each accessor rebuilds the list, so a slot index can point at a different
 * ability when items or the staff setting change, and slot-to-ordinal conversion must go through
 * ordinalAt and indexOf.
 */
package morph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Belt slot order: the first CORE abilities and Mutant Chemical X always, others only when their item is registered.
 */
public final class BeltSlots {
    public static final int CORE = 12;

    private BeltSlots() {}

    public static List<AbsorbedAbility> ordered() {
        List<AbsorbedAbility> out = new ArrayList<>();
        for (AbsorbedAbility ability : AbsorbedAbility.values()) {
            // Checked first, so a disabled staff slot is dropped even if it is core or its item
            // exists.
            if (ability == AbsorbedAbility.MCA_STAFF_OF_LIFE && !McaSupport.staffSlotEnabled()) continue;
            if (ability == AbsorbedAbility.MUTANT_CHEMICAL_X) {
                out.add(ability);
            } else if (ability.ordinal() < CORE || itemPresent(ability)) {
                out.add(ability);
            }
        }
        return out;
    }

    public static int count() { return ordered().size(); }

    public static AbsorbedAbility at(int index) {
        List<AbsorbedAbility> list = ordered();
        // Out of range gives null, which ordinalAt turns into -1.
        if (index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    public static int ordinalAt(int index) {
        AbsorbedAbility ability = at(index);
        return ability == null ? -1 : ability.ordinal();
    }

    public static int indexOf(int ordinal) {
        List<AbsorbedAbility> list = ordered();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).ordinal() == ordinal) return i;
        }
        return -1;
    }

    public static boolean itemPresent(AbsorbedAbility ability) {
        if (ability == null) return false;
        try {
            ResourceLocation id = ResourceLocation.m_135820_(ability.itemId());
            if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return false;
            // Potion-backed abilities need both the item and the potion registered.
            if (!ability.needsPotion()) return true;
            ResourceLocation pid = ResourceLocation.m_135820_(ability.potionId());
            return pid != null && ForgeRegistries.POTIONS.containsKey(pid);
        } catch (Throwable t) {
            return false;
        }
    }
}
