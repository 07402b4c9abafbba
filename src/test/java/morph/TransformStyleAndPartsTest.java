/*
 * Tests two separate pure helpers. MorphTransformStyle keeps a style per player id, with a config
 * default when none is chosen, a temporary override that get prefers, and getEffective falling
 * back when config disables styles. TwilightForestModelParts computes naga segment counts and
 * trailing positions, yaw between points and the hydra head and neck chains; these assertions pin
 * its numbers.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The transform style a player picked (job 47) and the Twilight Forest part geometry (job 58). */
class TransformStyleAndPartsTest {

    @Test
    void styleChoiceOverrideAndFallback() {
        // A fresh random id has no stored choice, so get must return the config default.
        UUID id = UUID.randomUUID();
        assertFalse(MorphTransformStyle.hasChosen(id));
        assertEquals((int) Config.TRANSFORM_STYLE_DEFAULT.get(), MorphTransformStyle.get(id));
        MorphTransformStyle.set(id, MorphTransformStyle.SHADOW);
        assertTrue(MorphTransformStyle.hasChosen(id));
        assertEquals(MorphTransformStyle.SHADOW, MorphTransformStyle.get(id));

        // The showcase override wins until cleared; stepping past the last style drops it.
        MorphTransformStyle.setTemporaryOverride(id, MorphTransformStyle.AURA);
        assertEquals(MorphTransformStyle.AURA, MorphTransformStyle.get(id));
        MorphTransformStyle.clearTemporaryOverride(id);
        assertEquals(MorphTransformStyle.SHADOW, MorphTransformStyle.get(id));
        MorphTransformStyle.setTemporaryOverride(id, MorphTransformStyle.AURA);
        // Setting COUNT, one past the last style, drops the override instead of storing it.
        MorphTransformStyle.setTemporaryOverride(id, MorphTransformStyle.COUNT);
        assertEquals(MorphTransformStyle.SHADOW, MorphTransformStyle.get(id));

        // The finally block re-enables both styles so later tests see the default config even if
        // an assertion fails.
        try {
            Config.TRANSFORM_STYLE_SHADOW_ENABLED.set(false);
            Config.TRANSFORM_STYLE_GLITCH_ENABLED.set(false);
            assertFalse(MorphTransformStyle.isEnabled(MorphTransformStyle.SHADOW));
            // With shadow and glitch disabled, getEffective for a SHADOW choice gives MUTATION;
            // re-enabled, it gives SHADOW again.
            assertEquals(MorphTransformStyle.MUTATION, MorphTransformStyle.getEffective(id));
        } finally {
            Config.TRANSFORM_STYLE_SHADOW_ENABLED.set(true);
            Config.TRANSFORM_STYLE_GLITCH_ENABLED.set(true);
        }
        assertEquals(MorphTransformStyle.SHADOW, MorphTransformStyle.getEffective(id));
    }

    @Test
    void nagaSegmentsShrinkWithHealthAndTrailAtSpacing() {
        // The count scales with health: 20 of 20 gives 12 and 10 of 20 gives 6; a sliver of health
        // still gives 2, zero health gives 0, and a max health of 0 gives the full 12.
        assertEquals(12, TwilightForestModelParts.nagaSegmentCount(20f, 20f));
        assertEquals(6, TwilightForestModelParts.nagaSegmentCount(10f, 20f));
        assertEquals(2, TwilightForestModelParts.nagaSegmentCount(0.1f, 20f));
        assertEquals(0, TwilightForestModelParts.nagaSegmentCount(0f, 20f));
        assertEquals(12, TwilightForestModelParts.nagaSegmentCount(5f, 0f));

        TwilightForestModelParts.Point head = new TwilightForestModelParts.Point(0, 64, 0);
        // The target lies 5 away, so the point is placed 1.7 toward it, a factor of 0.34: x = 3 *
        // 0.34 = 1.02 and z = 4 * 0.34 = 1.36.
        TwilightForestModelParts.Point next = TwilightForestModelParts.follow(head,
                new TwilightForestModelParts.Point(3, 64, 4), 1.7);
        assertEquals(1.02, next.x(), 1e-9);
        assertEquals(1.36, next.z(), 1e-9);
        // A target at the head itself returns the same head object.
        assertSame(head, TwilightForestModelParts.follow(head, head, 1.7));
        // A segment behind the head (-Z) faces +Z, which is yaw 0.
        assertEquals(0.0, TwilightForestModelParts.yawTo(new TwilightForestModelParts.Point(0, 64, -2), head), 1e-9);
        // Looking from the head toward -X gives yaw 90.
        assertEquals(90.0, TwilightForestModelParts.yawTo(head, new TwilightForestModelParts.Point(-1, 64, 0)), 1e-9);
    }

    @Test
    void hydraChainsRunFromTheNeckRootToTheHead() {
        TwilightForestModelParts.Point o = new TwilightForestModelParts.Point(10, 64, 10);
        // The chain has 5 points and starts at the attach point for index 1.
        List<TwilightForestModelParts.Point> chain = TwilightForestModelParts.hydraChain(o, 90.0, 37, 1);
        assertEquals(5, chain.size());
        assertEquals(TwilightForestModelParts.hydraAttach(o, 90.0, 1), chain.get(0));
        // Body yaw 90 looks along -X: the heads reach out in front of the body.
        assertTrue(chain.get(4).x() < o.x() - 2.5);
        // Index 4 yields the same chain as index 1, and hydraDrawnIndex maps 4 to 1.
        assertEquals(chain, TwilightForestModelParts.hydraChain(o, 90.0, 37, 4));
        assertEquals(1, TwilightForestModelParts.hydraDrawnIndex(4));

        TwilightForestModelParts.Point tip = chain.get(4);
        // The neck chain starts at the tip with the given yaw and pitch, and each later node lies
        // closer to the root than the one before.
        List<TwilightForestModelParts.NeckNode> neck = TwilightForestModelParts.hydraNeckChain(
                chain.get(0), tip, 90.0, 75.0, 12.0, -15.0);
        assertEquals(5, neck.size());
        TwilightForestModelParts.NeckNode first = neck.get(0);
        assertEquals(tip.x(), first.pos().x(), 1e-9);
        assertEquals(tip.y(), first.pos().y(), 1e-9);
        assertEquals(75.0, first.yaw());
        assertEquals(12.0, first.pitch());
        for (int i = 1; i < neck.size(); i++) {
            assertTrue(dist(neck.get(i).pos(), chain.get(0)) < dist(neck.get(i - 1).pos(), chain.get(0)));
        }
    }

    /**
     * Plain Euclidean distance in three dimensions.
     */
    private static double dist(TwilightForestModelParts.Point a, TwilightForestModelParts.Point b) {
        return Math.sqrt(Math.pow(a.x() - b.x(), 2) + Math.pow(a.y() - b.y(), 2) + Math.pow(a.z() - b.z(), 2));
    }
}
