/*
 * Checks the mixin config against its refmap. For each mixin listed under mixins and client, the
 * target names collected from its annotations must equal that mixin's refmap keys, and each mapped
 * string must resolve to a real field or method. mixinTarget reads the @Mixin value from the class
 * file with ASM. mojangTargets gathers the method targets, @At targets, and accessor and invoker
 * names whose remap flag is on. assertResolves parses each mapped string with TARGET and looks it
 * up by reflection. Mixins for which no target class is found must have no entry, and both the
 * Minecraft mixin count and the mapping group count must be 22.
 */
package morph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.Introspector;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The mixin config names the refmap, which maps every Mojang-named target of the mixins on Minecraft classes. */
class MixinRefmapTest {
    /**
     * Classes are loaded with initialize false, so reading a mixin or target class never runs its
     * static initializers.
     */
    private static final ClassLoader LOADER = MixinRefmapTest.class.getClassLoader();
    /** An SRG target: [Lowner;]name then :fieldDescriptor or (method descriptor). */
    private static final Pattern TARGET = Pattern.compile("(?:L([^;]+);)?([\\w$]+)(?::(.+)|(\\(.*))");

    @Test
    void refmapCoversEveryMojangTargetAndResolvesInTheStandIn() throws Exception {
        JsonObject config = read("morphsofpkg.mixins.json");
        // An absent refmap key compares as null, so it fails as an inequality rather than a
        // NullPointerException.
        assertEquals("morphsofpkg.refmap.json", config.has("refmap") ? config.get("refmap").getAsString() : null);
        JsonObject refmap = read(config.get("refmap").getAsString());
        JsonObject mappings = refmap.getAsJsonObject("mappings");
        // Both copies of the mapping table must be identical, which is why every later check reads
        // only mappings.
        assertTrue(mappings.equals(refmap.getAsJsonObject("data").getAsJsonObject("searge")), "data.searge != mappings");
        int onMinecraft = 0;
        for (String side : new String[] {"mixins", "client"}) {
            for (JsonElement name : config.getAsJsonArray(side)) {
                String internal = "morph/mixin/" + name.getAsString();
                JsonObject entries = mappings.getAsJsonObject(internal);
                Class<?> target = mixinTarget(internal);
                // @Pseudo mixins on other mods name their targets by string, unmapped: no entries.
                if (target == null) {
                    assertNull(entries, internal);
                    continue;
                }
                onMinecraft++;
                Set<String> named = new TreeSet<>();
                // Every declared method of the mixin contributes targets. The TreeSet drops
                // duplicates named by several handlers before the set is compared with the refmap
                // keys.
                for (Method m : Class.forName(internal.replace('/', '.'), false, LOADER).getDeclaredMethods()) {
                    named.addAll(mojangTargets(m));
                }
                assertEquals(named, entries.keySet(), internal);
                for (String key : entries.keySet()) {
                    // For a key foo()V mapped to m_1_()V, both reduce to ()V once the leading name
                    // is replaced, so the endsWith check passes. Keys without a parenthesis, such
                    // as fields, skip this check.
                    String srg = entries.get(key).getAsString();
                    // The descriptor (and owner, for an @At target) stays as written; only the name is mapped.
                    assertTrue(!key.contains("(")
                            || srg.replaceFirst("[\\w$]+\\(", "(").endsWith(key.replaceFirst("[\\w$]+\\(", "(")), key);
                    assertResolves(target, srg);
                }
            }
        }
        assertEquals(22, onMinecraft);
        assertEquals(22, mappings.size());
    }

    /** The class given as @Mixin's value (read from the class file: the annotation is not kept at run time). */
    private static Class<?> mixinTarget(String internal) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = LOADER.getResourceAsStream(internal + ".class")) {
            // SKIP_CODE reads only the declarations and annotations, which is all this lookup
            // needs.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode a : node.invisibleAnnotations) {
            // ASM stores annotation values as a flat name/value list, so the value for "value"
            // sits at the next index. It is a list of Types, and the first one becomes the target
            // class.
            int at = a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null ? a.values.indexOf("value") : -1;
            if (at >= 0) return Class.forName(((Type) ((List<?>) a.values.get(at + 1)).get(0)).getClassName(), false, LOADER);
        }
        return null;
    }

    /** Each method and @At target the handler names, and the field or method an accessor or invoker names. */
    private static List<String> mojangTargets(Method m) {
        List<String> out = new ArrayList<>();
        Inject inject = m.getAnnotation(Inject.class);
        // Each handler annotation counts only when its remap flag is on. @ModifyConstant
        // contributes only its method names, with no @At targets.
        if (inject != null && inject.remap()) add(out, inject.method(), inject.at());
        Redirect redirect = m.getAnnotation(Redirect.class);
        if (redirect != null && redirect.remap()) add(out, redirect.method(), redirect.at());
        ModifyVariable variable = m.getAnnotation(ModifyVariable.class);
        if (variable != null && variable.remap()) add(out, variable.method(), variable.at());
        ModifyArg arg = m.getAnnotation(ModifyArg.class);
        if (arg != null && arg.remap()) add(out, arg.method(), arg.at());
        ModifyConstant constant = m.getAnnotation(ModifyConstant.class);
        if (constant != null && constant.remap()) add(out, constant.method());
        Accessor accessor = m.getAnnotation(Accessor.class);
        if (accessor != null && accessor.remap()) out.add(inferred(accessor.value(), m));
        Invoker invoker = m.getAnnotation(Invoker.class);
        if (invoker != null && invoker.remap()) out.add(inferred(invoker.value(), m));
        return out;
    }

    private static void add(List<String> out, String[] methods, At... ats) {
        out.addAll(Arrays.asList(methods));
        for (At at : ats) {
            // An @At adds its target only when it names one and its own remap is on, so a point
            // with an empty target adds nothing.
            if (!at.target().isEmpty() && at.remap()) out.add(at.target());
        }
    }

    /** An accessor's or invoker's own name, or the one inferred from its method (getCubes: cubes). */
    private static String inferred(String value, Method m) {
        // The prefix is stripped only at the start. decapitalize leaves a name unchanged when its
        // first two letters are upper case, so getURL gives URL.
        return !value.isEmpty() ? value
                : Introspector.decapitalize(m.getName().replaceFirst("^(get|set|is|call|invoke)", ""));
    }

    /** The owner (or the mixin's target) declares a field or method of that name and descriptor. */
    private static void assertResolves(Class<?> target, String srg) throws Exception {
        Matcher x = TARGET.matcher(srg);
        assertTrue(x.matches(), srg);
        Class<?> owner = x.group(1) == null ? target : Class.forName(x.group(1).replace('/', '.'), false, LOADER);
        if (x.group(3) != null) {
            // The field must exist on the owner and its type's descriptor must equal the text
            // after the colon exactly.
            assertEquals(x.group(3), owner.getDeclaredField(x.group(2)).getType().descriptorString(), srg);
        } else {
            // A method matches when some declared method has the name and a descriptor, built from
            // its return and parameter types, equal to the mapped one. Inherited methods are not
            // searched.
            assertTrue(Arrays.stream(owner.getDeclaredMethods()).anyMatch(m -> m.getName().equals(x.group(2))
                    && MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString()
                            .equals(x.group(4))), srg);
        }
    }

    private static JsonObject read(String resource) throws Exception {
        // A missing resource yields a null stream, and the reader then throws, which fails the
        // test.
        try (InputStream in = LOADER.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
