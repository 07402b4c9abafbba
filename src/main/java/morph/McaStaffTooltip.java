/*
 * Adds two extra tooltip lines to any item stack whose registry id is mca:staff_of_life, through a
 * Forge event subscriber that swallows every error, so a failed lookup only leaves the tooltip
 * without those lines.
 */
package morph;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Appends descriptive tooltip lines to the MCA "Staff of Life" item.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class McaStaffTooltip {
  private McaStaffTooltip() {}

  private static final ResourceLocation STAFF_OF_LIFE = new ResourceLocation("mca", "staff_of_life");

  @SubscribeEvent
  public static void onTooltip(ItemTooltipEvent event) {
    // Everything runs inside a catch of Throwable, so any failure during the check or the
    // additions leaves the tooltip as it was.
    try {
      ItemStack stack = event.getItemStack();
      if (stack == null || stack.m_41619_()) return;
      ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
      // Any other item returns here without touching the tooltip.
      if (!STAFF_OF_LIFE.equals(id)) return;
      // The GRAY line is appended before the DARK_GRAY one, both after the lines already in the
      // list.
      event.getToolTip().add(Component.m_237115_("morph.mca.staff.tooltip").m_130940_(ChatFormatting.GRAY));
      event.getToolTip().add(Component.m_237115_("morph.mca.staff.tooltip2").m_130940_(ChatFormatting.DARK_GRAY));
    } catch (Throwable ignored) {
      // tooltip failures are ignored
    }
  }
}
