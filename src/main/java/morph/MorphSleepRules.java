/*
 * Decides whether a morph id may sleep. natureOf flags a few ids as phantom-like or fire-natured.
 * parse turns config lines into a Rules value that holds allow and deny sets. Rules.decide checks
 * those sets first, then falls back on nature, a hostile flag and the default. Ids pass through
 * MorphRestrictions.mobId both when parsed and when decided, so set entries and lookups are put in
 * the same form.
 */
package morph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MorphSleepRules
{
    private MorphSleepRules() {}

    public enum Nature { NONE, PHANTOM, FIRE, HOSTILE }

    public enum Decision { ALLOW, DENY, DEFAULT }

    /**
     * Returns only NONE, PHANTOM or FIRE; HOSTILE is never produced here, and hostility reaches
     * decide through its boolean argument instead.
     */
    public static Nature natureOf(String rawMobId)
    {
        String id = MorphRestrictions.mobId(rawMobId);

        return switch (id)
        {
            case "minecraft:phantom" -> Nature.PHANTOM;
            case "minecraft:blaze", "minecraft:magma_cube",
                 "minecraft:strider", "minecraft:zombified_piglin" -> Nature.FIRE;
            default -> Nature.NONE;
        };
    }

    public record Rules(boolean allowedByDefault, Set<String> allow, Set<String> deny)
    {
        public static final Rules EMPTY = new Rules(true, Set.of(), Set.of());

        /**
         * Each set is copied into an unmodifiable LinkedHashSet, so later changes to the caller's
         * sets don't reach the rules and iteration keeps insertion order; a null set becomes an
         * empty one.
         */
        public Rules
        {
            allow = allow == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(allow));
            deny = deny == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(deny));
        }

        public Decision decide(String rawMobId)
        {
            return decide(rawMobId, false);
        }

        /**
         * The explicit lists beat every later check, so a phantom listed in allow gets ALLOW even
         * though its nature alone would deny it. An id present in both sets is denied because deny
         * is checked first.
         */
        public Decision decide(String rawMobId, boolean hostile)
        {
            String id = MorphRestrictions.mobId(rawMobId);

            // An id that normalizes to empty is allowed rather than denied.
            if (id.isEmpty())
                return Decision.ALLOW;

            if (deny.contains(id))
                return Decision.DENY;

            if (allow.contains(id))
                return Decision.ALLOW;

            if (natureOf(id) != Nature.NONE)
                return Decision.DENY;

            if (hostile)
                return Decision.DENY;

            return allowedByDefault ? Decision.ALLOW : Decision.DENY;
        }
    }

    /**
     * Reads one entry per line. Blank lines and lines starting with # are skipped, and a bare id
     * means allow. In the "id = value" form, true, yes, 1 or an empty value means allow and false,
     * no or 0 means deny, in any letter case; any other value drops the line.
     */
    public static Rules parse(boolean allowedByDefault, List<? extends String> lines)
    {
        Set<String> allow = new LinkedHashSet<>();
        Set<String> deny = new LinkedHashSet<>();

        if (lines != null)
        {
            for (String raw : lines)
            {
                if (raw == null)
                    continue;

                String s = raw.trim();

                if (s.isEmpty() || s.startsWith("#"))
                    continue;

                boolean value = true;
                int eq = s.indexOf('=');

                if (eq >= 0)
                {
                    String rhs = s.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                    s = s.substring(0, eq).trim();

                    if (rhs.isEmpty() || rhs.equals("true") || rhs.equals("yes") || rhs.equals("1"))
                        value = true;
                    else if (rhs.equals("false") || rhs.equals("no") || rhs.equals("0"))
                        value = false;
                    else
                        continue;
                }

                String id = MorphRestrictions.mobId(s);

                // Ids that fail validId are dropped without notice.
                if (!validId(id))
                    continue;

                // Removing the id from both sets first makes the last line for an id win; e.g.
                // "minecraft:cow" followed by "minecraft:cow = No" leaves that id only in deny.
                allow.remove(id);
                deny.remove(id);
                (value ? allow : deny).add(id);
            }
        }

        return new Rules(allowedByDefault, allow, deny);
    }

    /**
     * Accepts namespace:path ids made of lowercase letters, digits, _ . - / and colons. The first
     * colon may be neither the first nor the last character, so ":cow" and "minecraft:" fail,
     * while further colons are tolerated.
     */
    private static boolean validId(String id)
    {
        if (id == null || id.isEmpty())
            return false;

        int colon = id.indexOf(':');

        if (colon <= 0 || colon == id.length() - 1)
            return false;

        for (int i = 0; i < id.length(); i++)
        {
            char c = id.charAt(i);

            if (c == ':')
                continue;

            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-' || c == '/';

            if (!ok)
                return false;
        }

        return true;
    }
}
