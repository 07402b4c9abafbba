/*
 * Builds the client-side model layer for a humanoid-shaped model with a head, body, arms and legs,
 * plus horn-like cubes, flat plates, two mirrored wing assemblies and leg spikes. A single static
 * factory creates a MeshDefinition, grows a tree of PartDefinitions from its root and packages the
 * tree as a LayerDefinition with a 128x128 texture. Every PartPose is relative to the part's
 * parent, so rotating a parent carries everything beneath it. Several parts hold no cubes and
 * exist only as pivots that group and position their children.
 */
package morph.boss;

import java.util.EnumSet;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Restricted to the client distribution, so server-side code must never reference this class or it
 * fails to load there.
 */
@OnlyIn(Dist.CLIENT)
public final class VillagerBossMesh {
    /**
     * Only static members follow, so the private constructor keeps the class from ever being
     * instantiated.
     */
    private VillagerBossMesh() {}

    /**
     * Builds a fresh definition on every call and caches nothing. Children are always attached
     * after their parent variable exists, because each child is added through the parent's
     * PartDefinition.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head box spans x and z from -4 to 4 and y from -10 to 0 around a pivot at the
        // origin. Any head rotation therefore turns about its bottom centre and carries every part
        // attached below.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(34, 11).m_171488_(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // bone9 holds no geometry. It is a pivot at the top front edge of the head (y -10, z -5,
        // which is one unit in front of the head box face), so its six children can be placed
        // relative to that point.
        PartDefinition bone9 = head.m_171599_("bone9", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0F, -10.0F, -5.0F));
        // Rotation values are in radians, so 0.785 tilts this cube about 45 degrees around X. kup3
        // and kup5 below use 1.265, about 72 degrees.
        bone9.m_171599_("bone9_kup0", CubeListBuilder.m_171558_().m_171514_(76, 0).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.785F, 0.0F, 0.0F));
        bone9.m_171599_("bone9_kup1", CubeListBuilder.m_171558_().m_171514_(76, 6).m_171488_(-1.0F, -2.0F, 0.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5F, -2.078F, -2.828F, 0.785F, 0.0F, 0.0F));
        bone9.m_171599_("bone9_kup2", CubeListBuilder.m_171558_().m_171514_(22, 61).m_171488_(-1.0F, -2.0F, 0.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.5F, -2.578F, -3.328F, 0.785F, 0.0F, 0.0F));
        bone9.m_171599_("bone9_kup3", CubeListBuilder.m_171558_().m_171514_(68, 0).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.0F, 0.026F, 1.501F, 1.265F, 0.0F, 0.0F));
        bone9.m_171599_("bone9_kup4", CubeListBuilder.m_171558_().m_171514_(76, 45).m_171488_(0.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.0F, 0.0F, 0.0F, 0.785F, 0.0F, 0.0F));
        bone9.m_171599_("bone9_kup5", CubeListBuilder.m_171558_().m_171514_(66, 39).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.026F, 1.501F, 1.265F, 0.0F, 0.0F));
        // bone8 carries its own box plus two tilted children. Its box runs from y -5 to -1
        // relative to a pivot at y 2, which puts it at y -3 to 1 in head space, and from z -6 to
        // -4, flush against the head's front face at z -4.
        PartDefinition bone8 = head.m_171599_("bone8", CubeListBuilder.m_171558_().m_171514_(74, 39).m_171488_(-1.0F, -5.0F, -0.25F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 2.0F, -5.75F));
        bone8.m_171599_("bone8_kup0", CubeListBuilder.m_171558_().m_171514_(68, 7).m_171488_(-1.5F, -3.0F, -0.5F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.785F, 0.0F, 0.0F));
        bone8.m_171599_("bone8_kup1", CubeListBuilder.m_171558_().m_171514_(76, 64).m_171488_(-0.5F, 0.0F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.785F, 0.0F, 0.0F));
        // bone5 and bone4 are mirror images. bone5 sits at x 4.75, but its children are offset by
        // -9.5, so they land at 4.75 - 9.5 = -4.75, on the opposite side from their own pivot.
        // bone4's children land the same way at +4.75.
        PartDefinition bone5 = head.m_171599_("bone5", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.75F, -4.0F, 0.5F));
        // Each plate here is a zero-width box that renders only one named face. Pairs share a
        // texture offset and sit at x 0.51 and 0.49, showing the EAST and WEST faces, so the sheet
        // is visible from both sides. The 0.02 gap keeps the two faces out of the same plane.
        bone5.m_171599_("bone5_kup0", CubeListBuilder.m_171558_().m_171514_(30, 19).m_271786_(0.51F, -4.0F, -0.5F, 0.0F, 6.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(-9.5F, 0.0F, 0.0F, 0.0F, -0.785F, 0.0F));
        bone5.m_171599_("bone5_kup1", CubeListBuilder.m_171558_().m_171514_(30, 19).m_271786_(0.49F, -4.0F, -0.5F, 0.0F, 6.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(-9.5F, 0.0F, 0.0F, 0.0F, -0.785F, 0.0F));
        bone5.m_171599_("bone5_kup2", CubeListBuilder.m_171558_().m_171514_(32, 17).m_271786_(0.51F, -3.0F, -0.5F, 0.0F, 5.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(-9.5F, -0.5F, -1.0F, 0.0F, -0.785F, 0.0F));
        bone5.m_171599_("bone5_kup3", CubeListBuilder.m_171558_().m_171514_(32, 17).m_271786_(0.49F, -3.0F, -0.5F, 0.0F, 5.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(-9.5F, -0.5F, -1.0F, 0.0F, -0.785F, 0.0F));
        bone5.m_171599_("bone5_kup4", CubeListBuilder.m_171558_().m_171514_(36, 83).m_271786_(0.51F, -2.0F, -0.5F, 0.0F, 4.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(-9.5F, -1.0F, -2.0F, 0.0F, -0.785F, 0.0F));
        bone5.m_171599_("bone5_kup5", CubeListBuilder.m_171558_().m_171514_(36, 83).m_271786_(0.49F, -2.0F, -0.5F, 0.0F, 4.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(-9.5F, -1.0F, -2.0F, 0.0F, -0.785F, 0.0F));
        PartDefinition bone4 = head.m_171599_("bone4", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.75F, -4.0F, 0.5F));
        // This mirrors bone5's plates. The x positions are negated to -0.49 and -0.51 and the Y
        // rotation is +0.785 instead of -0.785, while the EAST and WEST pairing stays the same.
        bone4.m_171599_("bone4_kup0", CubeListBuilder.m_171558_().m_171514_(28, 19).m_271786_(-0.49F, -4.0F, -0.5F, 0.0F, 6.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(9.5F, 0.0F, 0.0F, 0.0F, 0.785F, 0.0F));
        bone4.m_171599_("bone4_kup1", CubeListBuilder.m_171558_().m_171514_(28, 19).m_271786_(-0.51F, -4.0F, -0.5F, 0.0F, 6.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(9.5F, 0.0F, 0.0F, 0.0F, 0.785F, 0.0F));
        bone4.m_171599_("bone4_kup2", CubeListBuilder.m_171558_().m_171514_(32, 11).m_271786_(-0.49F, -3.0F, -0.5F, 0.0F, 5.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(9.5F, -0.5F, -1.0F, 0.0F, 0.785F, 0.0F));
        bone4.m_171599_("bone4_kup3", CubeListBuilder.m_171558_().m_171514_(32, 11).m_271786_(-0.51F, -3.0F, -0.5F, 0.0F, 5.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(9.5F, -0.5F, -1.0F, 0.0F, 0.785F, 0.0F));
        bone4.m_171599_("bone4_kup4", CubeListBuilder.m_171558_().m_171514_(26, 61).m_271786_(-0.49F, -2.0F, -0.5F, 0.0F, 4.0F, 1.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(9.5F, -1.0F, -2.0F, 0.0F, 0.785F, 0.0F));
        bone4.m_171599_("bone4_kup5", CubeListBuilder.m_171558_().m_171514_(26, 61).m_271786_(-0.51F, -2.0F, -0.5F, 0.0F, 4.0F, 1.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(9.5F, -1.0F, -2.0F, 0.0F, 0.785F, 0.0F));
        // headwear repeats the head box but is inflated by 0.51 on every side, so it encloses the
        // head. It samples a different texture region (34,29 rather than 34,11) and, as a child of
        // head, follows every head rotation.
        head.m_171599_("headwear", CubeListBuilder.m_171558_().m_171514_(34, 29).m_171488_(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F, new CubeDeformation(0.51F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // The body is 8 wide, 12 tall and 6 deep, hanging down from a pivot at the origin. It has
        // no children, so nothing else moves with it.
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 43).m_171488_(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // arms is one rigid part holding three boxes: a central 8x4x4 bar and two 4x8x4 blocks at
        // x -8 and 4. It also carries a 20x11 double-sided sheet built from the same zero-depth
        // trick along Z at ±0.01. The whole part is tilted -0.75 rad about X, and the wings
        // inherit that tilt.
        PartDefinition arms = root.m_171599_("arms", CubeListBuilder.m_171558_().m_171514_(66, 31).m_171488_(-4.0F, 2.0F, -2.0F, 8.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(54, 67).m_171488_(-8.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(70, 67).m_171488_(4.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(28, 0).m_271786_(-10.0F, -3.0F, 0.01F, 20.0F, 11.0F, 0.0F, EnumSet.of(Direction.SOUTH)).m_171514_(28, 0).m_271786_(-10.0F, -3.0F, -0.01F, 20.0F, 11.0F, 0.0F, EnumSet.of(Direction.NORTH)), PartPose.m_171423_(0.0F, 2.95F, -1.05F, -0.75F, 0.0F, 0.0F));
        // kanatlar is a pivot-only group placed in the arms' tilted space. Its two children split
        // sideways from it: kanat3 is offset by 13.808, twice 6.904, so it sits at x +6.904 in
        // arms space, and kanat2 stays at -6.904.
        PartDefinition kanatlar = arms.m_171599_("kanatlar", CubeListBuilder.m_171558_(), PartPose.m_171419_(-6.904F, -3.718F, 7.862F));
        PartDefinition kanat3 = kanatlar.m_171599_("kanat3", CubeListBuilder.m_171558_(), PartPose.m_171419_(13.808F, 0.0F, 0.0F));
        // bone2 adds no offset, so its children are positioned directly in kanat3's space. It
        // holds one double-sided 8x12 sheet and six thin 1-wide rods, all sharing Y 0.727 and Z
        // 0.26 rotations with varying X tilt.
        PartDefinition bone2 = kanat3.m_171599_("bone2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        bone2.m_171599_("bone2_kup0", CubeListBuilder.m_171558_().m_171514_(52, 47).m_271786_(0.51F, -6.0F, -1.5F, 0.0F, 8.0F, 12.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(-1.114F, -7.217F, -4.248F, -0.16F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup1", CubeListBuilder.m_171558_().m_171514_(52, 47).m_271786_(0.49F, -6.0F, -1.5F, 0.0F, 8.0F, 12.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(-1.114F, -7.217F, -4.248F, -0.16F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup2", CubeListBuilder.m_171558_().m_171514_(12, 81).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.471F, -5.112F, -5.186F, -0.509F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup3", CubeListBuilder.m_171558_().m_171514_(58, 79).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.695F, -7.832F, -3.621F, -0.814F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup4", CubeListBuilder.m_171558_().m_171514_(62, 79).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.638F, -8.408F, 0.493F, -2.036F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup5", CubeListBuilder.m_171558_().m_171514_(16, 81).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.022F, -9.218F, -1.496F, -1.556F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup6", CubeListBuilder.m_171558_().m_171514_(4, 81).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.803F, -6.331F, -3.07F, -1.687F, 0.727F, 0.26F));
        bone2.m_171599_("bone2_kup7", CubeListBuilder.m_171558_().m_171514_(0, 81).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.613F, -4.473F, -0.567F, -2.21F, 0.727F, 0.26F));
        // bone3 is a second cluster on the same wing, offset back and down from kanat3. Its sheet
        // pair is 9x11, and its rods use X tilts from -0.596 to -2.429.
        PartDefinition bone3 = kanat3.m_171599_("bone3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.404F, -0.282F, -5.362F));
        bone3.m_171599_("bone3_kup0", CubeListBuilder.m_171558_().m_171514_(28, 11).m_171488_(-0.5F, -5.0F, -0.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.038F, 0.741F, 0.554F));
        bone3.m_171599_("bone3_kup1", CubeListBuilder.m_171558_().m_171514_(0, 61).m_271786_(0.51F, -7.0F, -1.5F, 0.0F, 9.0F, 11.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(-0.904F, 0.863F, 1.078F, 0.038F, 0.741F, 0.554F));
        bone3.m_171599_("bone3_kup2", CubeListBuilder.m_171558_().m_171514_(0, 61).m_271786_(0.49F, -7.0F, -1.5F, 0.0F, 9.0F, 11.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(-0.904F, 0.863F, 1.078F, 0.038F, 0.741F, 0.554F));
        bone3.m_171599_("bone3_kup3", CubeListBuilder.m_171558_().m_171514_(20, 83).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.18F, -2.064F, 1.769F, -1.294F, 0.727F, 0.26F));
        bone3.m_171599_("bone3_kup4", CubeListBuilder.m_171558_().m_171514_(82, 79).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.888F, -1.843F, 3.687F, -1.905F, 0.727F, 0.26F));
        bone3.m_171599_("bone3_kup5", CubeListBuilder.m_171558_().m_171514_(82, 39).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(5.059F, -0.22F, 5.427F, -2.429F, 0.727F, 0.26F));
        bone3.m_171599_("bone3_kup6", CubeListBuilder.m_171558_().m_171514_(66, 79).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.596F, 0.727F, 0.26F));
        // kanat2 mirrors kanat3 and adds no offset of its own. Its children's Y and Z rotations
        // carry the opposite sign, for example -0.727 and -0.26, and its plate x positions are
        // negated, so any edit to one wing must be mirrored on the other.
        PartDefinition kanat2 = kanatlar.m_171599_("kanat2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // bone10 mirrors bone3. Its sheet pair sits at x -0.49 and -0.51, and its rods reuse
        // bone3's X tilts (-1.294, -1.905, -2.429, -0.596) with negated Y and Z rotations.
        PartDefinition bone10 = kanat2.m_171599_("bone10", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.508F, 0.581F, -4.484F));
        bone10.m_171599_("bone10_kup0", CubeListBuilder.m_171558_().m_171514_(66, 11).m_271786_(-0.49F, -7.0F, -1.5F, 0.0F, 9.0F, 11.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.038F, -0.741F, -0.554F));
        bone10.m_171599_("bone10_kup1", CubeListBuilder.m_171558_().m_171514_(66, 11).m_271786_(-0.51F, -7.0F, -1.5F, 0.0F, 9.0F, 11.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.038F, -0.741F, -0.554F));
        bone10.m_171599_("bone10_kup2", CubeListBuilder.m_171558_().m_171514_(24, 83).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-6.163F, -1.083F, 4.549F, -2.429F, -0.727F, -0.26F));
        bone10.m_171599_("bone10_kup3", CubeListBuilder.m_171558_().m_171514_(28, 83).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.992F, -2.707F, 2.809F, -1.905F, -0.727F, -0.26F));
        bone10.m_171599_("bone10_kup4", CubeListBuilder.m_171558_().m_171514_(32, 83).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.284F, -2.927F, 0.891F, -1.294F, -0.727F, -0.26F));
        bone10.m_171599_("bone10_kup5", CubeListBuilder.m_171558_().m_171514_(80, 51).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.104F, -0.863F, -0.878F, -0.596F, -0.727F, -0.26F));
        bone10.m_171599_("bone10_kup6", CubeListBuilder.m_171558_().m_171514_(76, 51).m_171488_(-0.5F, -5.0F, -0.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.104F, -0.863F, -0.878F, 0.038F, -0.741F, -0.554F));
        // bone11 mirrors bone2. Its pivot (-2.613, -4.473, -0.567) is bone2_kup7's position with x
        // negated, which is why bone11_kup0 sits at zero offset with bone2_kup7's X tilt of -2.21.
        PartDefinition bone11 = kanat2.m_171599_("bone11", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.613F, -4.473F, -0.567F));
        bone11.m_171599_("bone11_kup0", CubeListBuilder.m_171558_().m_171514_(80, 61).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.21F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup1", CubeListBuilder.m_171558_().m_171514_(80, 56).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.81F, -1.859F, -2.503F, -1.687F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup2", CubeListBuilder.m_171558_().m_171514_(8, 81).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.085F, -0.639F, -4.619F, -0.509F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup3", CubeListBuilder.m_171558_().m_171514_(76, 59).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.918F, -3.36F, -3.054F, -0.814F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup4", CubeListBuilder.m_171558_().m_171514_(28, 43).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.409F, -4.745F, -0.929F, -1.556F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup5", CubeListBuilder.m_171558_().m_171514_(54, 79).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.025F, -3.936F, 1.059F, -2.036F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup6", CubeListBuilder.m_171558_().m_171514_(28, 47).m_271786_(-0.49F, -6.0F, -1.5F, 0.0F, 8.0F, 12.0F, EnumSet.of(Direction.EAST)), PartPose.m_171423_(3.927F, -2.744F, -3.881F, -0.16F, -0.727F, -0.26F));
        bone11.m_171599_("bone11_kup7", CubeListBuilder.m_171558_().m_171514_(28, 47).m_271786_(-0.51F, -6.0F, -1.5F, 0.0F, 8.0F, 12.0F, EnumSet.of(Direction.WEST)), PartPose.m_171423_(3.927F, -2.744F, -3.881F, -0.16F, -0.727F, -0.26F));
        // bacak is a pivot-only group for both legs at (-4, 20.263, -1.676). The legs cancel that
        // offset: left_leg adds (6, -8.263, 1.676), giving (2, 12, 0), and right_leg adds (2,
        // -8.263, 1.676), giving (-2, 12, 0).
        PartDefinition bacak = root.m_171599_("bacak", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.0F, 20.263F, -1.676F));
        // Each leg box hangs 12 units down from its hip pivot at y 12, so it reaches y 24. Any leg
        // rotation turns about that pivot and carries the leg's spike group with it.
        PartDefinition left_leg = bacak.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(38, 67).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(6.0F, -8.263F, 1.676F));
        // bone6 undoes left_leg's offset: (2, 12, 0) + (-6, 8.263, -1.676) = (-4, 20.263, -1.676),
        // back at bacak's pivot. Its children are then offset by x 8, which puts them at x 4.
        PartDefinition bone6 = left_leg.m_171599_("bone6", CubeListBuilder.m_171558_(), PartPose.m_171419_(-6.0F, 8.263F, -1.676F));
        // Both spikes tilt -0.829 rad about X. The second is shifted by (0, 1.737, -0.324), which
        // places it just below and in front of the first.
        bone6.m_171599_("bone6_kup0", CubeListBuilder.m_171558_().m_171514_(70, 79).m_171488_(0.0F, -4.0F, 1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(8.0F, 0.0F, 0.0F, -0.829F, 0.0F, 0.0F));
        bone6.m_171599_("bone6_kup1", CubeListBuilder.m_171558_().m_171514_(74, 79).m_171488_(0.0F, -4.0F, 1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(8.0F, 1.737F, -0.324F, -0.829F, 0.0F, 0.0F));
        PartDefinition right_leg = bacak.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(22, 67).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(2.0F, -8.263F, 1.676F));
        // bone7 mirrors bone6 on the right leg. (-2, 12, 0) + (6, 8.263, -1.676) gives (4, 20.263,
        // -1.676), and its children's x of -8 brings them to x -4. Their boxes start at x -1
        // rather than 0, which keeps the mirror exact.
        PartDefinition bone7 = right_leg.m_171599_("bone7", CubeListBuilder.m_171558_(), PartPose.m_171419_(6.0F, 8.263F, -1.676F));
        bone7.m_171599_("bone7_kup0", CubeListBuilder.m_171558_().m_171514_(78, 79).m_171488_(-1.0F, -4.0F, 1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0F, 0.0F, 0.0F, -0.829F, 0.0F, 0.0F));
        bone7.m_171599_("bone7_kup1", CubeListBuilder.m_171558_().m_171514_(80, 6).m_171488_(-1.0F, -4.0F, 1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0F, 1.737F, -0.324F, -0.829F, 0.0F, 0.0F));
        // The 128 by 128 texture size sets the space that all texture offsets above index into.
        // Each cube's unwrapped region, starting at its offset, must fit inside it, and cubes that
        // repeat an offset sample the same pixels.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
