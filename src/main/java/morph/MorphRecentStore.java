package morph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Son morph'lari config/morphsofpkg-recent.txt dosyasina kaydeder.
 * En fazla 8 satir, en yeni ustte.
 *
 * Satir bicimi (tab ile ayrilmis; # ile baslayan satirlar yorum):
 * <pre>
 *   m  entity-id
 *   v  entity-id  snbt-nbt
 *   p  oyuncu-uuid  oyuncu-adi
 * </pre>
 *
 * Bozuk satirlar sessizce atlanir; dosya hic yoksa bos liste dondurulur.
 */
public final class MorphRecentStore {

    public static final String FILE_NAME = "morphsofpkg-recent.txt";
    /**
     * Written as the first line of every file. Because it starts with #, read skips it.
     */
    public static final String HEADER = "# morphosofpkg recent (v1, en yeni once, en fazla 8 satir)";
    public static final int MAX_ENTRIES = 8;

    private MorphRecentStore() {
    }

    /** Parse edilmis tek bir son-kayit. */
    public static final class Stored {
        /** 'm' = sade morph, 'v' = varyant, 'p' = oyuncu morph. */
        public final char kind;
        public final ResourceLocation id;
        /** {@code 'v'} icin ham SNBT metni; diger turlerde null. */
        public final String variantKey;
        /** {@code 'v'} icin parse edilmis NBT; diger turlerde null. */
        public final CompoundTag nbt;

        /** kind=='p' icin oyuncu UUID'i. */
        public final UUID playerId;
        /** kind=='p' icin oyuncu adi; yoksa "?". */
        public final String playerName;

        Stored(char kind, ResourceLocation id, String variantKey, CompoundTag nbt, UUID playerId, String playerName) {
            this.kind = kind;
            this.id = id;
            this.variantKey = variantKey;
            this.nbt = nbt;
            this.playerId = playerId;
            this.playerName = playerName;
        }

        /** Yuklu entity turu; bulunamazsa veya hata olursa null. */
        public EntityType<?> resolveType() {
            if (id == null) return null;
            try {
                return ForgeRegistries.ENTITY_TYPES.getValue(id);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /** Config klasorundeki son dosya; config dizini alinamazsa null. */
    public static File file() {
        try {
            // If the config directory cannot be resolved, this returns null, and write and read
            // then do nothing.
            return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME).toFile();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Verilen satir listesini (yeni-ilk) yazar; bos satirlar atlanir,
     * [MAX_ENTRIES] ustu kesilir. Once .tmp dosyasina yazip rename eder.
     */
    public static boolean write(List<String> lines) {
        File f = file();
        if (f == null) return false;
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        int written = 0;
        if (lines != null) {
            for (String raw : lines) {
                // Null or empty lines are skipped and do not count toward MAX_ENTRIES. With null
                // input or no usable lines, the file holds only the header.
                if (raw == null || raw.isEmpty()) continue;
                if (written >= MAX_ENTRIES) break;
                out.append(raw).append('\n');
                written++;
            }
        }
        // Content goes first to a .tmp file beside the target and is renamed onto it afterwards.
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        try (Writer w = new FileWriter(tmp, StandardCharsets.UTF_8)) {
            w.write(out.toString());
        } catch (IOException e) {
            return false;
        }
        // If the old file exists and cannot be deleted, the content is written into it directly
        // instead of renaming.
        if (f.exists() && !f.delete()) {
            // Eski dosya silinemezse dogrudan uzerine yaz.
            try (Writer w = new FileWriter(f, StandardCharsets.UTF_8)) {
                w.write(out.toString());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return tmp.renameTo(f);
    }

    /** Diskten en fazla [MAX_ENTRIES] kaydi okur; bozuk satirlari atlar, hata olursa bos liste. */
    public static List<Stored> read() {
        List<Stored> out = new ArrayList<>();
        File f = file();
        if (f == null || !f.isFile()) return out;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            BufferedReader br = new BufferedReader(r);
            String line;
            while ((line = br.readLine()) != null) {
                // The limit counts parsed entries only, so the header, comments and bad lines use
                // no slots. Reading stops once 8 are collected.
                if (out.size() >= MAX_ENTRIES) break;
                Stored s = parseLine(line);
                if (s != null) out.add(s);
            }
        } catch (Throwable t) {
            // Any read error discards entries already parsed and returns an empty list.
            return new ArrayList<>();
        }
        return out;
    }

    /**
     * Tek satiri ayristirir. Bos, yorum (#) veya parse edilemeyen satirlar icin null.
     */
    public static Stored parseLine(String line) {
        if (line == null) return null;
        // Trimming removes trailing tabs too. A 'p' line whose name field is empty therefore ends
        // up with two fields and gets "?".
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return null;
        // En fazla 3 parca: son alan (SNBT veya oyuncu adi) tab disinda her seyi icerebilir.
        String[] parts = s.split("\t", 3);
        if (parts.length < 2 || parts[0].isEmpty()) return null;
        // Only the first character of the first field selects the kind, so a field such as "mx" is
        // read as 'm'.
        char kind = parts[0].charAt(0);
        try {
            switch (kind) {
                case 'm': {
                    ResourceLocation id = ResourceLocation.m_135820_(parts[1]);
                    if (id == null) return null;
                    return new Stored('m', id, null, null, null, null);
                }
                case 'v': {
                    if (parts.length < 3) return null;
                    ResourceLocation id = ResourceLocation.m_135820_(parts[1]);
                    if (id == null) return null;
                    // An SNBT parse error is caught below and drops the line. The raw text is kept
                    // alongside the parsed tag.
                    CompoundTag nbt = TagParser.m_129359_(parts[2]);
                    return new Stored('v', id, parts[2], nbt, null, null);
                }
                case 'p': {
                    UUID uid = UUID.fromString(parts[1]);
                    String name = parts.length >= 3 ? parts[2] : "?";
                    return new Stored('p', null, null, null, uid, name);
                }
                default:
                    return null;
            }
        } catch (Throwable t) {
            // Any exception, such as a bad UUID or an invalid id, drops just this line instead of
            // failing the whole read.
            return null;
        }
    }

    /** Yeni bir sade-morph girdisi icin satir serilestirir. */
    public static String lineForMorph(ResourceLocation id) {
        if (id == null) return null;
        return "m\t" + id;
    }

    /** Yeni bir varyant girdisi icin satir serilestirir. */
    public static String lineForVariant(ResourceLocation id, CompoundTag nbt) {
        if (id == null) return null;
        // A null tag is written as {}, which parses back to an empty compound.
        String snbt = nbt == null ? "{}" : nbt.toString();
        return "v\t" + id + "\t" + snbt;
    }

    /**
     * Verilen oyuncu UUID'si icin satir serilestirir; ad yoksa "?" kullanilir.
     */
    public static String lineForPlayer(UUID uuid, String name) {
        if (uuid == null) return null;
        // The name is written as given. Since parsing splits into at most three fields, tabs
        // inside the name stay part of it.
        return "p\t" + uuid + "\t" + (name == null ? "?" : name);
    }

}
