// Stand-in for net.minecraft.commands.arguments.EntityArgument (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    /** player: one player, by name or @s/@p/@r/@a */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            if ("sapr".indexOf(type) < 0) {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '@" + type + "'");
            }
            // @a passes here and fails later only if several players are online, while Minecraft's
            // player() rejects it during parsing.
            return new EntitySelector(null, type);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        // Minecraft also accepts a UUID here, but this stub does not.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(name, ' ');
    }
}
