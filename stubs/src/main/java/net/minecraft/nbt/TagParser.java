// Stand-in for net.minecraft.nbt.TagParser (Minecraft 1.20.1): reads SNBT text (as CompoundTag.toString writes it).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: one compound, nothing after it */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.readCompound();
        p.skipWhitespace();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, text, pos);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipWhitespace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String key = readString();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, readValue());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (peek('{')) return readCompound();
        if (peek('[')) return readListOrArray();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(readQuoted());
        String s = readUnquoted();
        if (s.isEmpty()) throw error("Expected value");
        return typed(s);
    }

    private Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NS.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return ByteTag.m_128273_(true);
            if ("false".equalsIgnoreCase(s)) return ByteTag.m_128273_(false);
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        return StringTag.m_129297_(s);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        // Only the int array prefix is recognized; the game also reads [B; byte and [L; long
        // arrays, which here go down the list path and end in an "Expected ']'" error at the
        // semicolon.
        if (text.startsWith("I;", pos)) {
            pos += 2;
            List<Integer> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = readValue();
                if (!(t instanceof IntTag i)) throw error("Int array holds only ints");
                values.add(i.m_7047_());
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            try {
                list.add(readValue());
            } catch (UnsupportedOperationException e) {
                throw error(e.getMessage());
            }
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private String readString() throws CommandSyntaxException {
        skipWhitespace();
        return peek('"') || peek('\'') ? readQuoted() : readUnquoted();
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Keeps whatever character follows a backslash; brigadier's reader, which the game
            // uses, accepts only a backslash or the opening quote there and throws on any other.
            if (c == '\\') {
                if (pos >= text.length()) break;
                b.append(text.charAt(pos++));
            } else if (c == quote) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }
}
