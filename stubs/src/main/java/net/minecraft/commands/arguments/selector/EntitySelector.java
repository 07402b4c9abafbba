// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector (Minecraft 1.20.1): a player name or @s/@p/@r/@a.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String playerName;
    private final char selector;

    /** Either a player name, or a selector letter (s, p, r, a) with a null name. */
    public EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> found = new ArrayList<>();
        if (playerName != null) {
            for (ServerPlayer p : online) {
                // Matches the exact, case-sensitive name, while Minecraft's
                // PlayerList.getPlayerByName ignores case, so a lower-case spelling of an online
                // name finds the player there but not here.
                if (p.m_7755_().getString().equals(playerName)) found.add(p);
            }
            return found;
        }
        Entity self = source.m_81373_();
        switch (selector) {
            case 's':
                if (self instanceof ServerPlayer p) found.add(p);
                break;
            case 'p': {
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    double d = p.m_20182_().m_82557_(source.m_81371_());
                    if (d < best) {
                        best = d;
                        nearest = p;
                    }
                }
                if (nearest != null) found.add(nearest);
                break;
            }
            case 'r':
                if (!online.isEmpty()) found.add(online.get(ThreadLocalRandom.current().nextInt(online.size())));
                break;
            default:
                found.addAll(online);
        }
        return found;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (players.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return players.get(0);
    }
}
