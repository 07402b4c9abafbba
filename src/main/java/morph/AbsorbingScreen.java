package morph;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Absorbing menu.
 *
 * <p>The belt is drawn as a grid with one cell per belt slot. Clicking a cell
 * stages its ability; YES sends the staged abilities to the server to be
 * absorbed, NO clears them. Below the belt the player's carried items are
 * drawn as a clickable inventory: clicking a carried item stages the ability
 * it belongs to, the same as clicking its belt cell. Only abilities whose
 * item the player is carrying can be staged.</p>
 */
public class AbsorbingScreen extends Screen {
    private static final int SLOT = 18;
    private static final int GAP = 2;
    /** Belt columns per row. */
    private static final int POWER_COLS = 9;
    /** Carried-inventory columns per row. */
    private static final int COLS = 9;
    private static final int ROWS = 3;

    /** Staged abilities awaiting YES. */
    private final Set<Integer> staged = new LinkedHashSet<>();

    private Button confirmButton;
    private Button cancelButton;
    /** Cycles the belt sound style. */
    private Button soundButton;

    // Layout, computed in init() to centre the panel.
    private int abilityX;
    private int abilityY;
    private int invX;
    private int invY;
    private int hotbarY;

    public AbsorbingScreen() {
        super(Component.m_237115_("morph.absorbing.title"));
    }

    /** Belt-grid rows needed for the belt's slots. */
    private static int powerRows() {
        // Ceiling division with a floor of one row. For example, 10 slots give (10 + 8) / 9 = 2
        // rows, and 0 slots still give 1 row.
        return Math.max(1, (BeltSlots.count() + POWER_COLS - 1) / POWER_COLS);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The belt is a grid of BeltSlots.count() cells, at most POWER_COLS
        // wide. Centre horizontally, and vertically as a block together with
        // the carried inventory below it.
        int shown = Math.min(POWER_COLS, Math.max(1, BeltSlots.count()));
        // For a full row of 9 cells this is 9 * 18 + 8 * 2 = 178 pixels.
        int powerW = shown * SLOT + (shown - 1) * GAP;
        int invW = COLS * SLOT;
        int powerH = powerRows() * SLOT + (powerRows() - 1) * GAP;
        // These constants must match the offsets used below for buttonY and in the render method.
        // Changing one spacing without the others misaligns the labels and buttons.
        int totalH = powerH + 10 + ROWS * SLOT + 9
                + SLOT + 6 + 11 /*belt label*/ + 3
                + 13 /*warning*/ + 6 + 20 /*buttons*/ + 24 /*belt-sound*/;
        // The floor of 22 keeps the title, drawn 14 pixels above the belt grid, on screen when the
        // panel is taller than the window.
        int startY = Math.max(22, (this.f_96544_ - totalH) / 2);
        this.abilityX = (this.f_96543_ - powerW) / 2;
        this.abilityY = startY;
        this.invX = (this.f_96543_ - invW) / 2;
        this.invY = abilityY + powerH + 10;
        this.hotbarY = invY + ROWS * SLOT + 9;
        // This is the same offset the render method uses for the belt label (hotbarY + SLOT + 6)
        // and the warning (+ 11 + 3). The buttons sit 6 pixels under the warning line.
        int buttonY = hotbarY + SLOT + 6 + 11 + 3 + 13 + 6;
        this.confirmButton = Button.m_253074_(Component.m_237115_("morph.absorbing.yes"), b -> submit())
                .m_252987_(this.f_96543_ / 2 - 104, buttonY, 100, 20).m_253136_();
        this.cancelButton = Button.m_253074_(Component.m_237115_("morph.absorbing.no"), b -> {
            staged.clear();
            refreshButtons();
        }).m_252987_(this.f_96543_ / 2 + 4, buttonY, 100, 20).m_253136_();
        m_142416_(confirmButton);
        m_142416_(cancelButton);

        // Belt sound style button below YES/NO.
        this.soundButton = Button.m_253074_(soundLabel(), b -> cycleBeltSound())
                .m_252987_(this.f_96543_ / 2 - 104, buttonY + 24, 208, 20).m_253136_();
        m_142416_(soundButton);
        refreshButtons();
    }

    private void refreshButtons() {
        // The buttons are null until init runs. YES and NO can only be used while something is
        // staged.
        if (confirmButton != null) confirmButton.f_93623_ = !staged.isEmpty();
        if (cancelButton != null) cancelButton.f_93623_ = !staged.isEmpty();
        if (soundButton != null) soundButton.m_93666_(soundLabel());
    }

    /** The active belt sound from the live capability, or 0. */
    private int beltSoundStyle() {
        IMorphCapability cap = cap();
        return cap == null ? 0 : BeltSoundStyle.clamp(cap.getBeltSoundStyle());
    }

    private Component soundLabel() {
        return Component.m_237110_("morph.belt.sound.button",
                Component.m_237115_(BeltSoundStyle.byOrdinal(beltSoundStyle()).key()));
    }

    /** Advance to the next belt sound and tell the server. */
    private void cycleBeltSound() {
        // Wraps back to style 0 after the last one. With a COUNT of 5, style 4 advances to 0.
        int next = (beltSoundStyle() + 1) % BeltSoundStyle.COUNT;
        // Update the local capability right away as well.
        IMorphCapability cap = cap();
        // The label is read from the local capability, so setting it here updates the button text
        // without waiting for the server.
        if (cap != null) cap.setBeltSoundStyle(next);
        NetworkHandler.CHANNEL.sendToServer(new BeltSoundPacket(next));
        refreshButtons();
    }

    /** Send every staged ability to the server to be absorbed. */
    private void submit() {
        if (staged.isEmpty()) return;
        // One packet per ability, in the order the abilities were staged. The set keeps insertion
        // order.
        for (int ordinal : staged) {
            NetworkHandler.CHANNEL.sendToServer(new AbsorbAbilityPacket(ordinal));
        }
        // Cleared right after sending, so a second YES sends nothing until something is staged
        // again.
        staged.clear();
        refreshButtons();
    }

    /** The player's morph capability, or null if it is not available. */
    private IMorphCapability cap() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return null;
        }
        return f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    /** Whether the ability with the given ordinal is already absorbed. */
    private boolean absorbed(int ordinal) {
        IMorphCapability cap = cap();
        AbsorbedAbility a = AbsorbedAbility.byOrdinal(ordinal);
        return cap != null && a != null && cap.hasAbsorbed(a);
    }

    /** True if the player is carrying the item behind the given ordinal. */
    private boolean carried(int ordinal) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return false;
        }
        AbsorbedAbility a = AbsorbedAbility.byOrdinal(ordinal);
        if (a == null) {
            return false;
        }
        // All three inventory lists are searched. Only the first is drawn below, but an item in
        // the other two still counts as carried.
        for (ItemStack s : f_96541_.f_91074_.m_150109_().f_35974_) {
            if (matches(s, a)) {
                return true;
            }
        }
        for (ItemStack s : f_96541_.f_91074_.m_150109_().f_35976_) {
            if (matches(s, a)) {
                return true;
            }
        }
        for (ItemStack s : f_96541_.f_91074_.m_150109_().f_35975_) {
            if (matches(s, a)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(ItemStack s, AbsorbedAbility a) {
        if (s == null || s.m_41619_() || a == null) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (key == null || !a.itemId().equals(key.toString())) {
            return false;
        }
        // Only abilities that need a potion compare the potion id. Any other stack with the right
        // item id matches.
        if (!a.needsPotion()) {
            return true;
        }
        ResourceLocation pkey = ForgeRegistries.POTIONS.getKey(PotionUtils.m_43579_(s));
        return pkey != null && a.potionId().equals(pkey.toString());
    }

    /**
     * The belt ability a carried stack stands for, or null if it has none.
     *
     * <p>Potion, splash potion and lingering potion stacks are matched by
     * their potion id as well.</p>
     */
    private static AbsorbedAbility abilityOf(ItemStack s) {
        if (s == null || s.m_41619_()) return null;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (key == null) return null;
        String potion = null;
        // Only these three items carry a potion id to the lookup. Every other item passes null as
        // the potion.
        if (s.m_41720_() == Items.f_42589_ || s.m_41720_() == Items.f_42736_
                || s.m_41720_() == Items.f_42739_) {
            ResourceLocation pkey = ForgeRegistries.POTIONS.getKey(PotionUtils.m_43579_(s));
            potion = pkey == null ? "" : pkey.toString();
        }
        return AbsorbedAbility.byItem(key.toString(), potion);
    }

    /** The icon stack for an ability, or the empty stack. */
    private static ItemStack iconOf(AbsorbedAbility a) {
        if (a == null) {
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(a.itemId()));
        if (item == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item);
        if (a.needsPotion()) {
            Potion potion = ForgeRegistries.POTIONS.getValue(new ResourceLocation(a.potionId()));
            if (potion == null) {
                // A potion ability whose potion is not registered gets the empty stack. It is then
                // drawn as broken and labelled with missingId.
                return ItemStack.f_41583_;
            }
            PotionUtils.m_43549_(stack, potion);
        }
        return stack;
    }

    /** The id rendered when the ability's stack cannot be built. */
    private static String missingId(AbsorbedAbility a) {
        return a.needsPotion() ? a.potionId() : a.itemId();
    }

    /**
     * The stack in a carried-inventory cell.
     *
     * <p>Indices are vanilla player inventory numbering: 0-8 hotbar, 9-35 the
     * main grid.</p>
     */
    private ItemStack inventoryStack(int invIndex) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        NonNullList<ItemStack> items = f_96541_.f_91074_.m_150109_().f_35974_;
        // An index outside the list gives the empty stack instead of throwing.
        return invIndex >= 0 && invIndex < items.size() ? items.get(invIndex) : ItemStack.f_41583_;
    }

    /** True if this carried stack is a staged ability awaiting YES. */
    private boolean stagedItem(ItemStack s) {
        AbsorbedAbility a = abilityOf(s);
        // A staged ability that has since been absorbed is no longer highlighted.
        return a != null && staged.contains(a.ordinal()) && !absorbed(a.ordinal());
    }

    private int powerX(int position) {
        // The argument is a belt position, and cells wrap every POWER_COLS. Position 10 lands in
        // column 1 of row 1, at abilityX + 20, abilityY + 20.
        return abilityX + (position % POWER_COLS) * (SLOT + GAP);
    }

    private int powerY(int position) {
        return abilityY + (position / POWER_COLS) * (SLOT + GAP);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, abilityY - 14, 0xFFFFFF);

        IMorphCapability cap = cap();
        int mask = cap == null ? 0 : cap.getAbsorbedAbilities();

        // The belt grid: one cell per belt slot.
        int real = BeltSlots.count();
        for (int i = 0; i < real; i++) {
            AbsorbedAbility a = BeltSlots.at(i);
            if (a == null) continue;
            int ordinal = a.ordinal();
            int cx = powerX(i);
            int cy = powerY(i);
            boolean absorbed = a.in(mask);
            boolean isStaged = staged.contains(ordinal);
            boolean hov = inside(mouseX, mouseY, cx, cy);
            ItemStack icon = iconOf(a);
            boolean broken = icon.m_41619_();

            // Absorbed takes precedence over broken for the fill, and staged over hover for the
            // border.
            int fill = absorbed ? 0xCC1B3A2A
                    : broken ? 0xCC2A1414
                    : 0xCC1E1E1E;
            int border = isStaged ? 0xFF66BBFF
                    : hov ? 0xFFAAAAAA
                    : 0xFF555555;
            drawSlot(g, cx, cy, fill, border);

            // The branch order decides the marker. A staged ability whose icon could not be built
            // draws an empty icon with the "!" marker, not "?".
            if (absorbed) {
                g.m_280480_(icon, cx + 1, cy + 1);
                g.m_280056_(this.f_96547_, "\u2714", cx + SLOT - 9, cy + SLOT - 11, 0x55FF88, false);
            } else if (isStaged) {
                g.m_280480_(icon, cx + 1, cy + 1);
                g.m_280056_(this.f_96547_, "!", cx + SLOT - 7, cy + SLOT - 11, 0xFFD24A, false);
            } else if (broken) {
                g.m_280653_(this.f_96547_, Component.m_237113_("?"), cx + SLOT / 2, cy + SLOT / 2 - 4, 0xBB6666);
            } else {
                g.m_280653_(this.f_96547_, Component.m_237113_("+"), cx + SLOT / 2, cy + SLOT / 2 - 4, 0x888888);
            }
            if (hov) {
                Component name = broken
                        ? Component.m_237113_(missingId(a))
                        : icon.m_41786_();
                Component tip = absorbed
                        ? Component.m_237110_("morph.absorbing.already_tip", name)
                        : name;
                g.m_280557_(this.f_96547_, tip, mouseX, mouseY);
            }
        }

        // Carried inventory: the three inventory rows, then the hotbar.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Rows 0-2 map to inventory indices 9-35. Row 2, column 8 is 9 + 18 + 8 = 35.
                int idx = 9 + row * COLS + col; // rows 0-2 -> main grid
                drawInventorySlot(g, invX + col * SLOT, invY + row * SLOT, idx, mouseX, mouseY);
            }
        }
        for (int col = 0; col < COLS; col++) {
            // The hotbar, indices 0-8, is drawn as its own row under the main grid.
            drawInventorySlot(g, invX + col * SLOT, hotbarY, col, mouseX, mouseY);
        }

        g.m_280653_(this.f_96547_, Component.m_237115_("morph.absorbing.belt"),
                this.f_96543_ / 2, hotbarY + SLOT + 6, 0x8090C0);

        if (!staged.isEmpty()) {
            // The warning names only the first staged ability, in staging order.
            int first = staged.iterator().next();
            AbsorbedAbility fa = AbsorbedAbility.byOrdinal(first);
            Component name = fa == null ? Component.m_237119_() : iconOf(fa).m_41786_();
            Component warn = Component.m_237110_("morph.absorbing.confirm", name)
                    .m_6881_().m_130940_(ChatFormatting.YELLOW);
            g.m_280653_(this.f_96547_, warn, this.f_96543_ / 2,
                    hotbarY + SLOT + 6 + 11 + 3, 0xFFD24A);
        }

        // Called last so the buttons draw over the panel.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /** One carried-inventory cell, with a highlight on staged items. */
    private void drawInventorySlot(GuiGraphics g, int x, int y, int invIndex, int mouseX, int mouseY) {
        ItemStack stack = inventoryStack(invIndex);
        boolean hov = inside(mouseX, mouseY, x, y);
        drawSlot(g, x, y, 0xCC1E1E1E, hov ? 0xFFDDDDDD : 0xFF555555);
        if (!stack.m_41619_()) {
            g.m_280480_(stack, x + 1, y + 1);
            g.m_280370_(this.f_96547_, stack, x + 1, y + 1);
            if (stagedItem(stack)) {
                // Darkens the cell after the icon and count have been drawn, so staged items read
                // as set aside.
                g.m_280509_(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0xAA0A0A0A);
            }
        }
        if (hov && !stack.m_41619_()) {
            g.m_280153_(this.f_96547_, stack, mouseX, mouseY);
        }
    }

    private static void drawSlot(GuiGraphics g, int x, int y, int fill, int border) {
        g.m_280509_(x, y, x + SLOT, y + SLOT, fill);
        g.m_280509_(x, y, x + SLOT, y + 1, border);
        g.m_280509_(x, y + SLOT - 1, x + SLOT, y + SLOT, border);
        g.m_280509_(x, y, x + 1, y + SLOT, border);
        g.m_280509_(x + SLOT - 1, y, x + SLOT, y + SLOT, border);
    }

    private static boolean inside(double mx, double my, int x, int y) {
        // The right and bottom edges are exclusive. Inventory cells touch with no gap, and this
        // way each pixel belongs to exactly one cell.
        return mx >= x && mx < x + SLOT && my >= y && my < y + SLOT;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        for (int i = 0; i < BeltSlots.count(); i++) {
            if (inside(mx, my, powerX(i), powerY(i))) {
                int ordinal = BeltSlots.ordinalAt(i);
                if (ordinal >= 0) {
                    clickAbilitySlot(ordinal);
                }
                // The click is consumed even when the belt position has no ability. It is not
                // passed on to the inventory or the buttons.
                return true;
            }
        }
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                if (inside(mx, my, invX + col * SLOT, invY + row * SLOT)) {
                    clickInventory(9 + row * COLS + col);
                    return true;
                }
            }
        }
        for (int col = 0; col < COLS; col++) {
            if (inside(mx, my, invX + col * SLOT, hotbarY)) {
                clickInventory(col);
                return true;
            }
        }
        // The buttons only see clicks that hit no cell.
        return super.m_6375_(mx, my, button);
    }

    /** Stage the ability behind a clicked inventory item. */
    private void clickInventory(int invIndex) {
        ItemStack stack = inventoryStack(invIndex);
        if (stack.m_41619_()) return;
        AbsorbedAbility a = abilityOf(stack);
        if (a == null) return;
        // Same rules as clicking the belt cell.
        clickAbilitySlot(a.ordinal());
    }

    /**
     * Clicking an ability that is not absorbed yet stages it, if its item is
     * carried. Clicking a staged ability again un-stages it.
     */
    private void clickAbilitySlot(int ordinal) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        AbsorbedAbility a = AbsorbedAbility.byOrdinal(ordinal);
        if (a == null) {
            return;
        }
        // This is checked before un-staging. A staged ability that has since been absorbed shows
        // this message and stays in the set.
        if (absorbed(ordinal)) {
            f_96541_.f_91074_.m_5661_(
                    Component.m_237115_("morph.absorbing.already"), true);
            return;
        }
        // Clicking a staged ability again removes it. The carried check is skipped, so it can be
        // un-staged after its item is gone.
        if (staged.remove(ordinal)) {
            refreshButtons();
            return;
        }
        if (!carried(ordinal)) {
            f_96541_.f_91074_.m_5661_(
                    Component.m_237115_("morph.absorbing.no_item"), true);
            return;
        }
        staged.add(ordinal);
        refreshButtons();
    }

    /** Closing returns to the morph menu. */
    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // Closing opens the morph menu instead of returning to the game. The screen never
            // closes straight to the game.
            f_96541_.m_91152_(new MorphMenuScreen());
        }
    }

    /** Does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
