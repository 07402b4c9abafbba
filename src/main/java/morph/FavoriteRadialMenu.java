/*
 * Shows the player's favorite morphs as clickable slots on a ring, lets the player page through
 * them and applies the one under the cursor when the favorite key or a mouse button is released.
 * The constructor fills one list of entries once from the morph capability. Each render pass
 * rebuilds the hovered slot from the cursor angle. Every close path except Escape calls
 * selectHovered first, and selectHovered reads only that stored hover index. So the choice made is
 * whatever the latest render saw under the cursor.
 */
package morph;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The screen keeps no reference to the capability; it looks it up again whenever it needs it.
 */
public class FavoriteRadialMenu extends Screen {

    /**
     * Holds EntityType, MorphVariant or PlayerMorphData objects, whose order decides the page and
     * slot each one lands on.
     */
    private final List<Object> entries = new ArrayList<>();
    /**
     * An absolute index into entries, not a slot on the current page, or -1 when nothing is under
     * the cursor.
     */
    private int hoveredIndex = -1;
    // Radial-Hub: Ring gross und zentral; Buttons als uniformer Ring
    private static final double RADIUS = 88;
    /**
     * Icons sit at 0.72 of the ring radius (63.36 / 88), inside the disc and clear of the frame.
     */
    private static final double ICON_RADIUS = 63.36;
    /**
     * Side of the square each entity icon is drawn in; render centres it by offsetting ICON_SIZE /
     * 2 = 21 pixels.
     */
    private static final int ICON_SIZE = 42;
    // Radial-Hub Uebersicht: max. 8 Eintraege pro Ring-Seite; mehr per Mausrad blaettern
    private static final int PAGE_SIZE = 8;
    /**
     * Zero-based and wrapped by the wheel handler; render clamps it again before use.
     */
    private int currentPage = 0;

    /**
     * Favorite mobs are added first and favorite players after them, each group in its set's
     * iteration order.
     */
    public FavoriteRadialMenu() {
        super(Component.m_237115_("morph.radial.title"));
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the list stays empty, and render then shows only the empty message.
        if (mc.f_91074_ == null) return;
        mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            Set<ResourceLocation> favMobs = cap.getFavoriteMobs();
            for (ResourceLocation rl : favMobs) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                // Mob ids that the registry does not resolve are dropped silently.
                if (type != null) entries.add(type);
            }
            Set<UUID> favPlayers = cap.getFavoritePlayers();
            for (UUID uuid : favPlayers) {
                // A favorite player UUID is added only if it also appears among the unlocked
                // player morphs; only the first match is used, so duplicates there add one entry.
                for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
                    if (data.getPlayerUUID().equals(uuid)) {
                        entries.add(data);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Each time this override runs, it polls whether the favorite binding is still physically
     * held, so letting go still selects even if the release event never reaches this screen.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // Favoriten-Taste nicht mehr gehalten -> auswaehlen und Screen schliessen.
        InputConstants.Key bound = KeyBindings.FAVORITE_KEY.getKey();
        boolean stillDown;
        // For a keyboard or mouse binding, the window is asked directly for the key or button
        // state. Other binding types fall back on the mapping's own state. Releasing the key
        // selects and closes, even though the screen has focus.
        if (bound.m_84868_() == InputConstants.Type.KEYSYM && f_96541_ != null && f_96541_.m_91268_() != null) {
            stillDown = InputConstants.m_84830_(f_96541_.m_91268_().m_85439_(), bound.m_84873_());
        } else if (bound.m_84868_() == InputConstants.Type.MOUSE && f_96541_ != null && f_96541_.m_91268_() != null) {
            stillDown = GLFW.glfwGetMouseButton(f_96541_.m_91268_().m_85439_(), bound.m_84873_()) == GLFW.GLFW_PRESS;
        } else {
            stillDown = KeyBindings.FAVORITE_KEY.m_90857_();
        }
        // Releasing the key with no slot hovered still closes the menu; selectHovered simply does
        // nothing.
        if (!stillDown) {
            selectHovered();
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Favoriten-Taste loslassen waehlt den Eintrag unter der Maus und schliesst
        InputConstants.Key bound = KeyBindings.FAVORITE_KEY.getKey();
        // Only keyboard bindings match here; a mouse-bound favorite key is caught by the polling
        // override or by the mouse release handler.
        if (bound.m_84868_() == InputConstants.Type.KEYSYM && bound.m_84873_() == keyCode) {
            selectHovered();
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /**
     * Releasing any mouse button, whatever its position, selects and closes.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Maustaste loslassen = Auswahl + schliessen
        selectHovered();
        f_96541_.m_91152_(null);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESC schliesst den Radial-Hub, ohne auszuwaehlen
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Radial-Hub Uebersicht: Mausrad blaettert durch Seiten
        int totalPages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // With one page the wheel falls through to the default handler. Example: 17 entries give
        // (17 + 7) / 8 = 3 pages.
        if (totalPages > 1) {
            int step = delta > 0 ? -1 : 1;
            // The double modulo keeps the page non-negative. On page 0, scrolling up gives step
            // -1, and ((0 - 1) % 3 + 3) % 3 = 2, so paging wraps to the last page.
            currentPage = ((currentPage + step) % totalPages + totalPages) % totalPages;
            // Clearing hover stops a release before the next render from selecting a slot on the
            // page just left.
            hoveredIndex = -1;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void selectHovered() {
        // Guards against a stale index as well as -1.
        if (hoveredIndex < 0 || hoveredIndex >= entries.size()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Object entry = entries.get(hoveredIndex);
        mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (entry instanceof EntityType<?> type) {
                MorphVariant mcaVariant = null;
                // For MCA villager types, the first stored variant of that type is preferred over
                // the bare type, so the saved look is kept.
                if (McaSupport.isMcaVillagerType(type) && mc.f_91074_ != null) {
                    try {
                        // A one-element array lets the lambda hand its result back, because a
                        // captured local cannot be reassigned.
                        final MorphVariant[] holder = { null };
                        mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap2 -> {
                            for (MorphVariant v : MorphMenuScreen.variantEntriesFor(cap2, type)) {
                                if (v != null && v.getType() == type) {
                                    holder[0] = v;
                                    break;
                                }
                            }
                        });
                        // Any failure during the lookup leaves mcaVariant null, and the plain-type
                        // path below runs instead.
                        mcaVariant = holder[0];
                    } catch (Throwable ignored) {}
                }
                if (mcaVariant != null) {
                    MorphVariant variant = mcaVariant;
                    EntityType<?> vtype = variant.getType();
                    EntityType<?> current = cap.getCurrentMorph();
                    MorphVariant curVariant = cap.getCurrentVariant();
                    java.util.UUID pid = mc.f_91074_.m_20148_();
                    // The transition always starts from the state being replaced. That is a
                    // different mob, the same mob with a different variant, an active player
                    // morph, or the player's own name and UUID when no morph is active. Picking
                    // the same mob and variant starts none.
                    if (current != null && !current.equals(vtype)) MorphTransition.start(pid, current, curVariant);
                    else if (current != null && curVariant != null && !curVariant.equals(variant)) MorphTransition.start(pid, current, curVariant);
                    else if (current == null && cap.getCurrentPlayerMorph() != null) MorphTransition.start(pid, cap.getCurrentPlayerMorph());
                    else if (current == null) MorphTransition.start(pid, new PlayerMorphData(pid, mc.f_91074_.m_36316_().getName()));
                    // Local state is updated before the render cache is reset and the server is
                    // told, so the next frame already uses the new morph.
                    cap.setCurrentMorph(vtype);
                    cap.setCurrentVariant(variant);
                    RenderHandler.resetCache();
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(mc.f_91074_.m_19879_(), mc.f_91074_.m_20148_(), variant));
                    mc.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into", variant.getDisplayName()), true);
                    // Returning here keeps the plain-type branch below from overwriting the
                    // variant result.
                    return;
                }
                EntityType<?> current = cap.getCurrentMorph();
                // Without a variant, only a change of mob type starts a transition from a mob, so
                // reselecting the current type starts none.
                if (current != null && !current.equals(type)) MorphTransition.start(mc.f_91074_.m_20148_(), current, cap.getCurrentVariant());
                else if (current == null && cap.getCurrentPlayerMorph() != null) MorphTransition.start(mc.f_91074_.m_20148_(), cap.getCurrentPlayerMorph());
                else if (current == null) MorphTransition.start(mc.f_91074_.m_20148_(), new PlayerMorphData(mc.f_91074_.m_20148_(), mc.f_91074_.m_36316_().getName()));
                // Unlike the variant paths, this branch sets no variant.
                cap.setCurrentMorph(type);
                RenderHandler.resetCache();
                NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(mc.f_91074_.m_19879_(), mc.f_91074_.m_20148_(), type));
                mc.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into", type.m_20676_().getString()), true);
            } else if (entry instanceof MorphVariant variant) {
                EntityType<?> vtype = variant.getType();
                EntityType<?> current = cap.getCurrentMorph();
                MorphVariant curVariant = cap.getCurrentVariant();
                java.util.UUID pid = mc.f_91074_.m_20148_();
                // The same transition rules as the MCA variant path apply, with the entry's own
                // type and variant.
                if (current != null && !current.equals(vtype)) MorphTransition.start(pid, current, curVariant);
                else if (current != null && curVariant != null && !curVariant.equals(variant)) MorphTransition.start(pid, current, curVariant);
                else if (current == null && cap.getCurrentPlayerMorph() != null) MorphTransition.start(pid, cap.getCurrentPlayerMorph());
                else if (current == null) MorphTransition.start(pid, new PlayerMorphData(pid, mc.f_91074_.m_36316_().getName()));
                cap.setCurrentMorph(vtype);
                cap.setCurrentVariant(variant);
                RenderHandler.resetCache();
                NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(mc.f_91074_.m_19879_(), mc.f_91074_.m_20148_(), variant));
                mc.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into", variant.getDisplayName()), true);
            } else if (entry instanceof PlayerMorphData data) {
                EntityType<?> currentMob = cap.getCurrentMorph();
                PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
                // Any active mob morph starts a transition. A player morph does only if it differs
                // from the chosen one, and with neither active the player's own look is the
                // source.
                if (currentMob != null) MorphTransition.start(mc.f_91074_.m_20148_(), currentMob, cap.getCurrentVariant());
                else if (currentPlayer != null && !currentPlayer.equals(data)) MorphTransition.start(mc.f_91074_.m_20148_(), currentPlayer);
                else if (currentPlayer == null) MorphTransition.start(mc.f_91074_.m_20148_(), new PlayerMorphData(mc.f_91074_.m_20148_(), mc.f_91074_.m_36316_().getName()));
                cap.setCurrentPlayerMorph(data);
                RenderHandler.resetCache();
                NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(mc.f_91074_.m_19879_(), mc.f_91074_.m_20148_(), data));
                mc.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into", data.getPlayerName()), true);
            }
        });
    }

    /**
     * Draws in back-to-front order: frame, disc, spokes, hover wedge, hub, icons, then the page
     * info and release hint. Later fills cover earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // Hover is recomputed from scratch every pass, so it is -1 whenever the cursor is not over
        // a filled slot.
        hoveredIndex = -1;

        if (entries.isEmpty()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("morph.radial.empty"), cx, cy, 0xFFFFFF);
            return;
        }

        // Radial-Hub Uebersicht: entries nach Seite filtern (max. PAGE_SIZE)
        int totalPages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Brings the page back into range if the entry count ever yields fewer pages.
        if (currentPage >= totalPages) currentPage = totalPages - 1;
        int from = currentPage * PAGE_SIZE;
        int to = Math.min(entries.size(), from + PAGE_SIZE);
        int count = to - from;
        // Segmentanzahl: bei bis zu 2 bzw. 4 Eintraegen nur 2 bzw. 4 breite Segmente
        int sectors = count <= 2 ? 2 : count <= 4 ? 4 : 8;
        // Example: 3 entries on a page use 4 sectors of PI / 2 each, and the fourth sector stays
        // empty and cannot be hovered.
        double sectorAngle = (Math.PI * 2) / sectors;

        // Hover = Maus-Segment; Segment 0 beginnt bei zwoelf Uhr, innerhalb von 10px um die Mitte kein Hover.
        int hoverLocal = -1;
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        // A 10-pixel dead zone around the centre, so resting the cursor in the middle selects
        // nothing.
        if (Math.sqrt(dx * dx + dy * dy) > 10) {
            // Adding PI / 2 turns atan2's zero from three o'clock to twelve o'clock, and screen y
            // grows downward, so sectors run clockwise. Straight above the centre gives 0 (sector
            // 0); straight right gives PI / 2, which is sector 1 of 4.
            double ang = Math.atan2(dy, dx) + Math.PI / 2;
            ang = ((ang % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
            hoverLocal = (int) (ang / sectorAngle);
        }
        // Sectors past the last entry on the page stay unhovered.
        if (hoverLocal >= 0 && hoverLocal < count) hoveredIndex = from + hoverLocal;

        // Farben: Rahmen, transparenter Disk, Hover-Highlight
        final int frameColor = 0xF2C7CFD8;
        final int discColor = 0xE6737E89;
        final int hoverColor = 0xE0D9A000;
        final int frameThick = 5;

        // Hub: äusserer Rahmen + transparenter Disk (statt Vanilla-Panels)
        fillWedge(guiGraphics, cx, cy, (float) RADIUS, -Math.PI, Math.PI, frameColor);
        fillWedge(guiGraphics, cx, cy, (float) (RADIUS - frameThick), -Math.PI, Math.PI, discColor);

        // Trennlinien: Rahmen-farbige Speichen; das gehoverte Segment wird hervorgehoben
        double halfGap = Math.min(0.04, sectorAngle * 0.09);
        for (int b = 0; b < sectors; b++) {
            double boundary = b * sectorAngle - Math.PI / 2;
            fillWedge(guiGraphics, cx, cy, (float) (RADIUS - frameThick), boundary - halfGap, boundary + halfGap, frameColor);
        }
        if (hoverLocal >= 0 && hoverLocal < count) {
            // Sector boundaries are shifted by -PI / 2 into fillWedge's angle space, where 0
            // points right. The highlight is inset by halfGap so it does not cover the spokes.
            double ha0 = hoverLocal * sectorAngle - Math.PI / 2;
            fillWedge(guiGraphics, cx, cy, (float) (RADIUS - frameThick), ha0 + halfGap, ha0 + sectorAngle - halfGap, hoverColor);
        }

        // Zentrale Nabe
        fillWedge(guiGraphics, cx, cy, 9f, -Math.PI, Math.PI, frameColor);
        fillWedge(guiGraphics, cx, cy, 5f, -Math.PI, Math.PI, 0xF25A6570);

        // Icons in der Mitte ihres Segments
        for (int local = 0; local < count; local++) {
            // Example with 4 sectors: slot 0 centres at PI / 4 - PI / 2 = -PI / 4. cos gives 63.36
            // * 0.707 ≈ 44.8, truncated to 44, so the icon sits up and to the right of centre.
            double mid = local * sectorAngle + sectorAngle / 2 - Math.PI / 2;
            int iconX = cx + (int) (Math.cos(mid) * ICON_RADIUS);
            int iconY = cy + (int) (Math.sin(mid) * ICON_RADIUS);

            Object entry = entries.get(from + local);
            boolean hovered = local == hoverLocal;

            if (entry instanceof EntityType<?> type) {
                // A fresh entity is built for every icon on every frame, configured, drawn and
                // then passed to m_146870_.
                LivingEntity entity = (LivingEntity) type.m_20615_(f_96541_.f_91073_);
                if (entity != null) {
                    MorphRenderScaleFix.applyTo(entity);
                    // Standard-Look setzen; MCA-Villager bekommen die gespeicherte Variante
                    McaSupport.ensureDefaultLook(entity);
                    // Only the first stored variant of the type is applied; lookup errors are
                    // swallowed and the default look is drawn.
                    if (McaSupport.isMcaVillagerType(type) && f_96541_.f_91074_ != null) {
                        try {
                            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(c -> {
                                for (MorphVariant v : MorphMenuScreen.variantEntriesFor(c, type)) {
                                    if (v != null && v.getType() == type) {
                                        MorphVariantHandler.applyVariantToEntity(entity, type, v.getNbtData());
                                        break;
                                    }
                                }
                            });
                        } catch (Throwable ignored) {}
                    }
                    BookDragonGenotype.ensure(entity);
                    try {
                        // A failure while drawing one icon is swallowed, so the rest of the ring
                        // still draws.
                        RenderHandler.renderEntityInInventory(guiGraphics, iconX - ICON_SIZE / 2, iconY - ICON_SIZE / 2,
                                ICON_SIZE, entity, mouseX, mouseY);
                    } catch (Exception ignored) { }
                    entity.m_146870_();
                }
            } else if (entry instanceof MorphVariant variant) {
                EntityType<?> type = variant.getType();
                LivingEntity entity = (LivingEntity) type.m_20615_(f_96541_.f_91073_);
                if (entity != null) {
                    MorphRenderScaleFix.applyTo(entity);
                    try {
                        CompoundTag nbt = variant.getNbtData();
                        // The baby flag is set from the NBT before the variant NBT is applied.
                        if (nbt != null && nbt.m_128471_("IsBaby") && entity instanceof AgeableMob ageable) {
                            ageable.m_6863_(true);
                        }
                    } catch (Exception ignored) { }
                    // Varianten-NBT anwenden, sonst rendert die Standard-Spezies statt der gewaehlten Variante.
                    try {
                        MorphVariantHandler.applyVariantToEntity(entity, type, variant.getNbtData());
                    } catch (Exception ignored) { }
                    BookDragonGenotype.ensure(entity);
                    try {
                        RenderHandler.renderEntityInInventory(guiGraphics, iconX - ICON_SIZE / 2, iconY - ICON_SIZE / 2,
                                ICON_SIZE, entity, mouseX, mouseY);
                    } catch (Exception ignored) { }
                    entity.m_146870_();
                }
            } else if (entry instanceof PlayerMorphData data) {
                String pname = data.getPlayerName();
                // Names longer than 9 characters keep their first 8 plus "..", so a 12-character
                // name shows as 10 characters. A 9-character name is shown unchanged.
                if (pname.length() > 9) pname = pname.substring(0, 8) + "..";
                int tw = f_96547_.m_92895_(pname);
                // The label box reaches 3 pixels beyond the text on each side and switches colour
                // with hover, just as the label text does.
                guiGraphics.m_280509_(iconX - tw / 2 - 3, iconY - 5, iconX + tw / 2 + 3, iconY + 8,
                        hovered ? 0xFFFFD700 : 0xAA606A75);
                guiGraphics.m_280137_(f_96547_, pname, iconX, iconY - 2, hovered ? 0xFF3A2A00 : 0xFFFFFFFF);
            }
        }

        // Radial-Hub Uebersicht: Seitenzahl + Punkte-Leiste, wenn mehr als ein Ring noetig ist
        if (totalPages > 1) {
            String pageText = (currentPage + 1) + " / " + totalPages;
            guiGraphics.m_280137_(f_96547_, pageText, cx, this.f_96544_ - 28, 0xFFFFFFFF);
            int dotGap = 8;
            // Dots are centred under the page text. With 3 pages, dotsW = 16, and 4-pixel dots
            // start at cx - 8, cx and cx + 8.
            int dotsW = (totalPages - 1) * dotGap;
            for (int p = 0; p < totalPages; p++) {
                int px = cx - dotsW / 2 + p * dotGap;
                guiGraphics.m_280509_(px, this.f_96544_ - 20, px + 4, this.f_96544_ - 16,
                        p == currentPage ? 0xFFFFD700 : 0x66FFFFFF);
            }
        }

        guiGraphics.m_280653_(f_96547_, Component.m_237115_("morph.radial.release"), cx, this.f_96544_ - 42, 0xFFE0E0E0);
    }

    // Zeichnet einen Kreissektor (Winkel im Bildschirm-Koordinatensystem, y nach unten) als Triangle-Fan.
    private static void fillWedge(GuiGraphics g, int cx, int cy, float radius, double a0, double a1, int argb) {
        // Splits the ARGB int into bytes; the unsigned shift keeps alpha in 0..255 for colours
        // with the top bit set.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Vertices go through the current pose matrix, so the wedge follows any transform already
        // pushed on the GuiGraphics.
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // The fan starts at the centre vertex; each rim vertex added below closes another triangle
        // with it and the previous rim vertex.
        bb.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        bb.m_252986_(matrix, cx, cy, 0).m_6122_(r, gr, b, a).m_5752_();
        // Rim detail scales with arc length, 64 steps per full circle, with at least 6. A 0.08-rad
        // spoke needs ceil(0.81) = 1 step, which the minimum raises to 6.
        int steps = Math.max(6, (int) Math.ceil((a1 - a0) / (Math.PI * 2) * 64));
        for (int i = 0; i <= steps; i++) {
            double ang = a0 + (a1 - a0) * i / steps;
            bb.m_252986_(matrix, cx + (float) (Math.cos(ang) * radius), cy + (float) (Math.sin(ang) * radius), 0)
                    .m_6122_(r, gr, b, a).m_5752_();
        }
        Tesselator.m_85913_().m_85914_();
        // Blending is turned on for each wedge so alpha takes effect, and turned off again
        // afterwards.
        RenderSystem.disableBlend();
    }
}
