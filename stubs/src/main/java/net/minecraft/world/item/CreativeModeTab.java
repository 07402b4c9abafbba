// Stand-in for net.minecraft.world.item.CreativeModeTab (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** getDisplayName */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem */
    public ItemStack m_40787_() {
        // Calls the supplier on every request, while Minecraft builds the icon once and caches it.
        return iconGenerator.get();
    }

    /** buildContents: runs the tab's generator into its item list. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Stacks go straight into the list, whereas Minecraft throws for a stack whose count is
        // not 1 and for the same stack added twice.
        displayItemsGenerator.m_257865_(parameters, displayItems::add);
    }

    /** getDisplayItems */
    public Collection<ItemStack> m_261235_() {
        return displayItems;
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        /** title */
        public Builder m_257941_(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface Output {
        /** accept(ItemStack) */
        void m_246342_(ItemStack stack);

        /** accept(ItemLike) */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }
}
