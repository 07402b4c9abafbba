package morph;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
    /**
     * This is read and clamped once, when the class loads, and kept in a static field. A config
     * change after that is not seen here.
     */
    private static int themeIndex = MorphMenuPalette.clamp(Config.MENU_THEME.get());

    private void _lambda$selectVariantMorph$24(MorphVariant variant, IMorphCapability cap) {
        UUID pid = f_96541_.f_91074_.m_20148_();
        EntityType<?> cur = cap.getCurrentMorph();
        MorphVariant curVariant = cap.getCurrentVariant();
        // Start the transition from whatever form the player currently has
        if (cur != null && !cur.equals(variant.getType())) {
            MorphTransition.start(pid, cur, curVariant);
        } else if (cur != null && curVariant != null && !curVariant.equals(variant)) {
            MorphTransition.start(pid, cur, curVariant);
        } else if (cur == null && cap.getCurrentPlayerMorph() != null) {
            MorphTransition.start(pid, cap.getCurrentPlayerMorph());
        } else if (cur == null) {
            // With neither a mob nor a player morph active, the transition starts from the
            // player's own form, built from pid and the name from m_36316_().
            MorphTransition.start(pid, new PlayerMorphData(pid, f_96541_.f_91074_.m_36316_().getName()));
        }
        // The capability is updated before resetCache(), so the cache is rebuilt from the new
        // variant. Only then is the server told.
        cap.setCurrentVariant(variant);
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), variant));
        LOGGER.info("[MorphMenu] varyant secimi: {} -> {} (eskiTip={} yeniTip={})",
                curVariant == null ? "yok" : curVariant.getDisplayName(), variant.getDisplayName(),
                cur == null ? "yok" : cur.m_20676_().getString(), variant.getType().m_20676_().getString());
        f_96541_.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into",
                variant.getDisplayName()), true);
    }

    /**
     * holder is a one-slot array that carries the result out of the callback. It stays untouched
     * when no suitable variant exists.
     */
    private static void _lambda$selectVariantMorph$23(MorphVariant variant, MorphVariant[] holder, IMorphCapability cap) {
        // Pick the first non-baby variant of the same type
        for (MorphVariant alt : variantEntriesFor(cap, variant.getType())) {
            if (alt == null) {
                continue;
            }
            CompoundTag nbt = alt.getNbtData();
            // A variant without NBT counts as a non-baby.
            if (nbt == null || !nbt.m_128471_("IsBaby")) {
                holder[0] = alt;
                break;
            }
        }
    }

    private void _lambda$selectMobMorph$22(EntityType<?> type, IMorphCapability cap) {
        EntityType<?> current = cap.getCurrentMorph();
        PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
        UUID pid = f_96541_.f_91074_.m_20148_();
        // Selecting the mob already in use starts no transition, though the state is still set,
        // the cache reset and the server synced.
        if (current != null && !current.equals(type)) {
            MorphTransition.start(pid, current, cap.getCurrentVariant());
        } else if (current == null && currentPlayer != null) {
            MorphTransition.start(pid, currentPlayer);
        } else if (current == null) {
            MorphTransition.start(pid, new PlayerMorphData(pid, f_96541_.f_91074_.m_36316_().getName()));
        }
        cap.setCurrentMorph(type);
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), type));
        f_96541_.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into",
                type.m_20676_().getString()), true);
    }

    private static void _lambda$selectMobMorph$21(EntityType<?> type, MorphVariant[] holder, IMorphCapability cap) {
        for (MorphVariant v : variantEntriesFor(cap, type)) {
            // This is a reference comparison on the type. The first variant of exactly this type
            // wins.
            if (v != null && v.getType() == type) {
                holder[0] = v;
                break;
            }
        }
    }

    private void _lambda$toggleFavoriteForEntry$18(Object entry, IMorphCapability cap) {
        // Called before any toggle, so the list is refiltered whatever the entry kind. An entry of
        // any other class only triggers the refilter.
        invalidateFilter();
        if (entry instanceof MorphVariant variant) {
            // Favorites for a variant are stored under its type, so all variants of one type share
            // a favorite state.
            toggleFavorite(cap, variant.getType());
        } else if (entry instanceof EntityType<?> type) {
            toggleFavorite(cap, type);
        } else if (entry instanceof PlayerMorphData playerData) {
            MorphFavorites.FavoriteResult result = cap.toggleFavorite(playerData);
            showFavoriteMessage(result);
            // The player favorite is toggled locally first and then sent to the server by player
            // name.
            NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(playerData.getPlayerName()));
        }
    }

    private void _lambda$init$11(IMorphCapability cap) {
        EntityType<?> current = cap.getCurrentMorph();
        // Only a mob morph gets a transition when clearing. An active player morph is dropped
        // without one.
        if (current != null) {
            MorphTransition.start(f_96541_.f_91074_.m_20148_(), current, cap.getCurrentVariant());
        }
        MorphAttributeHandler.clearMorphCompletely(f_96541_.f_91074_);
        RenderHandler.resetCache();
        // Drop flight granted by the morph unless the player may fly anyway
        if (!f_96541_.f_91074_.m_150110_().f_35937_ && !f_96541_.f_91074_.m_5833_()) {
            f_96541_.f_91074_.m_150110_().f_35936_ = false;
            f_96541_.f_91074_.m_150110_().f_35935_ = false;
            f_96541_.f_91074_.m_6885_();
        }
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), (EntityType<?>) null));
        f_96541_.f_91074_.m_5661_(Component.m_237115_("morph.message.morph_cleared"), true);
    }

    private static final class FittedLabel {
        final String text;
        final int width;
        final float scale;
        FittedLabel(String text, int width, float scale) {
            this.text = text;
            this.width = width;
            this.scale = scale;
        }
    }

    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    private static class PassiveEditBox extends EditBox {
        public PassiveEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The border is drawn first and the fill is inset by 1 pixel, so a 1-pixel frame
            // shows. super draws last, on top of both.
            int border = this.m_93696_() ? MorphMenuTheme.FIELD_BORDER_FOCUS : MorphMenuTheme.FIELD_BORDER;
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            guiGraphics.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + this.f_93619_ - 1, MorphMenuTheme.FIELD_FILL);
            super.m_87963_(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (this.m_5953_(mouseX, mouseY)) {
                m_94186_(true);
                m_93692_(true);
                return super.m_6375_(mouseX, mouseY, button);
            } else {
                m_93692_(false);
                m_94186_(false);
                return false;
            }
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            // The bounds are half-open, so x + width and y + height fall outside. This matches the
            // pixels filled by the render method.
            return mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ &&
                   mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        }
    }

    private static class DarkButton extends Button {
        private boolean activeLook = false;

        public DarkButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
        }

        public void setActiveLook(boolean active) {
            this.activeLook = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isHovered = this.f_93622_;
            boolean isDown = false; 

            // The active look overrides hover.
            int bgColor = this.activeLook ? MorphMenuTheme.BUTTON_FILL_ACTIVE
                    : (isDown ? MorphMenuTheme.BUTTON_FILL_DOWN : (isHovered ? MorphMenuTheme.BUTTON_FILL_HOVER : MorphMenuTheme.BUTTON_FILL));
            int borderColor = this.activeLook ? MorphMenuTheme.BUTTON_BORDER_ACTIVE
                    : (isHovered ? MorphMenuTheme.BUTTON_BORDER_HOVER : MorphMenuTheme.BUTTON_BORDER);
            
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), 
                               this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);
            
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);

            guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), 
                                   this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, MorphMenuTheme.BUTTON_TEXT);
        }
    }

    private static class GearButton extends DarkButton {
        public GearButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isHovered = this.f_93622_;
            drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, isHovered, false);
            int cx = this.m_252754_() + 5;
            int cy = this.m_252907_() + 4;
            // The icon is inset 5 pixels on each side. A width of 20 gives w = 10, with knobs at x
            // offsets 1, 5 and 8 on the three bars.
            int w = this.f_93618_ - 10;
            int knobColor = isHovered ? MorphMenuTheme.BUTTON_BORDER_HOVER : MorphMenuTheme.BUTTON_TEXT;
            guiGraphics.m_280509_(cx, cy, cx + w, cy + 2, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.12F), cy - 1, cx + (int) (w * 0.12F) + 3, cy + 3, knobColor);
            guiGraphics.m_280509_(cx, cy + 6, cx + w, cy + 8, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.55F), cy + 5, cx + (int) (w * 0.55F) + 3, cy + 9, knobColor);
            guiGraphics.m_280509_(cx, cy + 12, cx + w, cy + 14, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.82F), cy + 11, cx + (int) (w * 0.82F) + 3, cy + 15, knobColor);
        }
    }

    private static class AbsorbIconButton extends DarkButton {
        public AbsorbIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, false);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int gem = hovered ? MorphMenuPalette.lighten(MorphMenuTheme.BUTTON_BORDER_HOVER, 0.25F) : MorphMenuTheme.BUTTON_BORDER_HOVER;
            // Row width is 2 * half + 1, giving a diamond with rows of 1, 3, 5, 7, 9, 7, 5, 3 and
            // 1 pixels.
            for (int dy = -4; dy <= 4; dy++) {
                int half = 4 - Math.abs(dy);
                guiGraphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, gem);
            }
            guiGraphics.m_280509_(cx - 1, cy - 2, cx + 1, cy - 1, 0xFFFFFFFF);
        }
    }

    private static class BanIconButton extends DarkButton {
        private boolean armed = false;

        public BanIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setArmed(boolean armed) {
            this.armed = armed;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.armed);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int ring = this.armed ? 0xFFFF5555 : MorphMenuTheme.BUTTON_TEXT;
            for (int dy = -4; dy <= 4; dy++) {
                int half = 4 - Math.abs(dy);
                if (half >= 0) {
                    guiGraphics.m_280509_(cx - half, cy + dy, cx - half + 1, cy + dy + 1, ring);
                    guiGraphics.m_280509_(cx + half, cy + dy, cx + half + 1, cy + dy + 1, ring);
                    // Only the two edge pixels of each row are drawn, except the outer rows (|dy|
                    // >= 3), which are filled in full to close the ring.
                    if (Math.abs(dy) >= 3) guiGraphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, ring);
                }
            }
            // This is a 7-pixel diagonal from top-left to bottom-right through the centre.
            for (int d = -3; d <= 3; d++) {
                guiGraphics.m_280509_(cx + d, cy + d, cx + d + 1, cy + d + 1, 0xFFFF3B3B);
            }
        }
    }

    private static class WarningIconButton extends DarkButton {
        private boolean active = true;

        public WarningIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.active);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            // The height is clamped to 7..11, so triH - 1 is at least 6 and the division below is
            // safe. A height of 20 gives triH 11 and triW 12.
            int triH = Math.max(7, Math.min(11, this.f_93619_ - 8));
            int triW = triH + 1;
            int top = cy - triH / 2;
            int color = this.active ? 0xFFFFC24A : MorphMenuTheme.BUTTON_TEXT;
            for (int row = 0; row < triH; row++) {
                // triW / 2 is integer division. With triH 11, row r spans round(r * 6 / 10) pixels
                // each side, reaching 6 on the last row.
                int half = Math.round((float) (row * (triW / 2)) / (triH - 1));
                guiGraphics.m_280509_(cx - half, top + row, cx + half + 1, top + row + 1, color);
            }
            int mark = this.active ? 0xFF201400 : 0xFF101418;
            // With triH 11, the bar covers rows 2 to 5 and the dot sits on row 9, leaving a
            // one-row gap.
            int markTop = top + Math.max(2, triH / 4);
            guiGraphics.m_280509_(cx, markTop, cx + 1, markTop + Math.max(2, triH / 2 - 1), mark);
            guiGraphics.m_280509_(cx, top + triH - 2, cx + 1, top + triH - 1, mark);
        }
    }

    private static class PaletteIconButton extends DarkButton {
        public PaletteIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, false);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            // The four dots use every second palette entry from themeIndex, wrapping modulo 8. For
            // example, index 7 gives 7, 1, 3 and 5.
            int[] colors = {
                    MorphMenuPalette.accentOf(MorphMenuScreen.themeIndex),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 2) % 8),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 4) % 8),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 6) % 8)
            };
            // Offsets of -4 and 2 put the dot centres 6 pixels apart, so the 5-pixel dots never
            // touch.
            int[] dx = {-4, 2, -4, 2};
            int[] dy = {-4, -4, 2, 2};
            for (int i = 0; i < 4; i++) {
                for (int oy = -2; oy <= 2; oy++) {
                    for (int ox = -2; ox <= 2; ox++) {
                        // A radius of about 2.2 trims only the four corners of each 5x5 block,
                        // leaving 21 pixels per dot.
                        if (ox * ox + oy * oy <= 5) {
                            guiGraphics.m_280509_(cx + dx[i] + ox, cy + dy[i] + oy,
                                    cx + dx[i] + ox + 1, cy + dy[i] + oy + 1, colors[i]);
                        }
                    }
                }
            }
        }
    }

    private static class RecentIconButton extends DarkButton {
        private boolean active = true;

        public RecentIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.active);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int color = this.active ? MorphMenuPalette.lighten(MorphMenuTheme.BUTTON_BORDER_HOVER, 0.25F) : MorphMenuTheme.BUTTON_TEXT;
            int radius = 4;
            // Dots go every 12 degrees from 40 to 316. 320 itself is not hit, which leaves an
            // opening on the right side.
            for (int ang = 40; ang <= 320; ang += 12) {
                double rad = Math.toRadians(ang);
                int px = cx + (int) Math.round(radius * Math.cos(rad));
                int py = cy + (int) Math.round(radius * Math.sin(rad));
                guiGraphics.m_280509_(px, py, px + 1, py + 1, color);
            }
            // The arrow head sits at the 40 degree end of the arc, where the dot loop starts.
            // Screen y grows downward, so this end lies below and to the right of the centre.
            int tipX = cx + (int) Math.round(radius * Math.cos(Math.toRadians(40)));
            int tipY = cy + (int) Math.round(radius * Math.sin(Math.toRadians(40)));
            guiGraphics.m_280509_(tipX - 2, tipY - 1, tipX + 1, tipY, color);
            guiGraphics.m_280509_(tipX, tipY - 1, tipX + 1, tipY + 2, color);
            guiGraphics.m_280509_(cx, cy, cx + 1, cy + 1, color);
        }
    }

    // Remembers the side panel's entry by kind and registry id so it can be found again
    private static final class SidePanelMemory {
        /**
         * These fields are static, so the remembered entry is shared by every instance of the
         * screen and outlives any one of them.
         */
        private static String kind = null; private static String id = null;
        /**
         * Both fields are cleared first. A null entry, an entry of some other class, or a throw
         * while building the key leaves nothing remembered rather than a stale match.
         */
        static void remember(Object entry) {
            kind = null; id = null;
            if (entry == null) return;
            try {
                if (entry instanceof PlayerMorphData d) { kind = "p"; id = d.getPlayerUUID() == null ? null : d.getPlayerUUID().toString(); }
                else if (entry instanceof MorphVariant v) { kind = "v"; ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType()); id = k == null ? null : (k + "|" + v.getVariantKey()); }
                else if (entry instanceof EntityType<?> t) { kind = "m"; ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t); id = k == null ? null : k.toString(); }
            } catch (Throwable ignored) { swallow("panel-hafiza", entry, ignored); }
        }
        static void forget() { kind = null; id = null; }
        /**
         * Rebuilds the same kind and id as remember() from the candidate and compares them. It
         * returns false when nothing is remembered.
         */
        static boolean matches(Object entry) {
            if (kind == null || id == null || entry == null) return false;
            String k = null; String i = null;
            try {
                if (entry instanceof PlayerMorphData d) { k = "p"; i = d.getPlayerUUID() == null ? null : d.getPlayerUUID().toString(); }
                else if (entry instanceof MorphVariant v) { k = "v"; ResourceLocation kk = ForgeRegistries.ENTITY_TYPES.getKey(v.getType()); i = kk == null ? null : (kk + "|" + v.getVariantKey()); }
                else if (entry instanceof EntityType<?> t) { k = "m"; ResourceLocation kk = ForgeRegistries.ENTITY_TYPES.getKey(t); i = kk == null ? null : kk.toString(); }
            } catch (Throwable ignored) { swallow("panel-hafiza", entry, ignored); }
            // kind is known to be non-null here, so calling equals on it cannot throw. A null i,
            // from an unregistered type or a throw inside the try, never matches.
            return kind.equals(k) && id.equals(i);
        }
    }

}
