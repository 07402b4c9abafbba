package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class JobsAScratchTest {
    @Test
    void scratch() {
        Main.startGame();
        Main.logIn();
        Config.ONLINE_PLAYER_LOOKUP.set(false);
        for (String l : new String[]{"/morph me clear", "/morph me transform morphsofpkg:soul_parazite"}) {
            System.out.println("### " + l + "\n" + Main.run(l));
        }
        System.out.println("CLIENT0 " + Main.logIn().m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_).m_22135_() + " speed " + Main.logIn().m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22135_()+ " h " + Main.logIn().m_20206_());
        Main.run("tick 1");
        System.out.println("CLIENT " + Minecraft.m_91087_().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).map(c -> c.getCurrentMorph()).orElse(null));
    }
}
