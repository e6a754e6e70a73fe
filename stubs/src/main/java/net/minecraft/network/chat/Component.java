/*
 * Looks up translations only in en_us.json files on the class path, which it reads again whenever
 * the mod list changes, unlike the game, which loads them through its resource manager for the
 * selected language.
 */
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * Stand-in for the game's text component: a literal text, or a translation key with arguments.
 * Translations come from assets/&lt;namespace&gt;/lang/en_us.json on the class path, for "minecraft"
 * and every loaded mod; an unknown key shows the key itself.
 */
public class Component {
    private static Map<String, String> language = Map.of();
    private static List<String> languageNamespaces = List.of();

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!translatable) return text;
        String pattern = language().getOrDefault(text, text);
        try {
            // This applies the full Java format syntax, while the game's translations accept only
            // %s, %n$s and %%.
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** Loaded again whenever the set of loaded mods has changed. */
    private static synchronized Map<String, String> language() {
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        ModList.get().getMods().stream().map(ModContainer::getModId).forEach(namespaces::add);
        if (!namespaces.equals(languageNamespaces)) {
            Map<String, String> loaded = new HashMap<>();
            for (String namespace : namespaces) {
                InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
                if (in == null) continue;
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    loaded.putAll(new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read the language file of " + namespace, e);
                }
            }
            language = loaded;
            languageNamespaces = namespaces;
        }
        return language;
    }
}
