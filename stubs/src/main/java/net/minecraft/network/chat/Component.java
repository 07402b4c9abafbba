// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** The plain text: own contents, then every sibling. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().asText());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    /** copy: same contents and style, siblings copied */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_()).m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
    }

    /** translatableWithFallback with arguments */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.f_237124_);
    }

    /** JSON form of components, as chat and saved names use it. */
    class Serializer {
        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        /** fromJson: null for JSON null */
        public static MutableComponent m_130701_(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJsonTree(element);
        }

        private static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        if (arg instanceof Component a) with.add(toJsonTree(a));
                        else with.add(new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", contents.asText());
            }
            // Click and hover events, insertion and font are neither written nor read here, unlike
            // in the game.
            Style s = c.m_7383_();
            if (s.getColorFormatting() != null) o.addProperty("color", s.getColorFormatting().m_126666_());
            if (s.m_131154_()) o.addProperty("bold", true);
            if (s.m_131161_()) o.addProperty("italic", true);
            if (s.m_131171_()) o.addProperty("underlined", true);
            if (s.m_131168_()) o.addProperty("strikethrough", true);
            if (s.m_131176_()) o.addProperty("obfuscated", true);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.m_7360_()) extra.add(toJsonTree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) return m_237113_(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement e : element.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(e);
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                if (result == null) throw new IllegalArgumentException("Unexpected empty array of components");
                return result;
            }
            JsonObject o = element.getAsJsonObject();
            MutableComponent result;
            if (o.has("text")) {
                result = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        args[i] = a.isJsonPrimitive() ? a.getAsString() : fromJsonTree(a);
                    }
                }
                result = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
            } else {
                // Only text and translate objects are read; the game also reads score, selector,
                // keybind and nbt components.
                throw new IllegalArgumentException("Don't know how to turn " + element + " into a Component");
            }
            Style style = Style.f_131099_;
            if (o.has("color")) {
                // Only a name that ChatFormatting resolves to a colour is kept; the game also
                // reads hex colours such as #FF0000.
                ChatFormatting color = ChatFormatting.m_126657_(o.get("color").getAsString());
                if (color != null && color.m_126664_()) style = style.m_131157_(color);
            }
            // A flag given as false is ignored in this stub, whereas the game keeps an explicit
            // false that overrides an inherited style.
            if (o.has("bold") && o.get("bold").getAsBoolean()) style = style.m_131157_(ChatFormatting.BOLD);
            if (o.has("italic") && o.get("italic").getAsBoolean()) style = style.m_131157_(ChatFormatting.ITALIC);
            if (o.has("underlined") && o.get("underlined").getAsBoolean()) style = style.m_131157_(ChatFormatting.UNDERLINE);
            if (o.has("strikethrough") && o.get("strikethrough").getAsBoolean()) style = style.m_131157_(ChatFormatting.STRIKETHROUGH);
            if (o.has("obfuscated") && o.get("obfuscated").getAsBoolean()) style = style.m_131157_(ChatFormatting.OBFUSCATED);
            result.m_6270_(style);
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) result.m_7220_(fromJsonTree(e));
            }
            return result;
        }
    }
}
