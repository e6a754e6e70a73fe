package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Stand-in for the game client and its mod loader, run in a terminal.
 * Arguments: the game directory (default "run"), then the ids of other installed mods.
 * It loads every mod whose META-INF/neoforge.mods.toml is on the class path, constructing its
 * client-side @Mod class, and shows the mod list. Each frame is printed as text; type a widget's
 * number to click it, "esc" to close the screen, an empty line to redraw, "quit" to end.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // The game directory is the first positional argument in this stub, whereas the game's
        // launcher passes it as the --gameDir option.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        FMLPaths.setGameDir(gameDir);
        Minecraft minecraft = new Minecraft(gameDir.toFile());

        List<ModContainer> mods = new ArrayList<>();
        for (String id : List.of("minecraft", "neoforge")) mods.add(new ModContainer(id));
        for (int i = 1; i < args.length; i++) mods.add(new ModContainer(args[i]));
        Map<ModContainer, Class<?>> modClasses = new LinkedHashMap<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path root = classPathRoot(url);
            for (Config mod : new TomlParser().parse(url).<List<Config>>get("mods")) {
                ModContainer container = new ModContainer(mod.get("modId"));
                mods.add(container);
                modClasses.put(container, findModClass(root, container.getModId()));
            }
        }
        ModList.get().setMods(mods);
        for (Map.Entry<ModContainer, Class<?>> entry : modClasses.entrySet()) {
            if (entry.getValue() != null) {
                // Only a public constructor taking exactly an IEventBus and a ModContainer works
                // in this stub, where NeoForge also accepts other mixes of its allowed parameter
                // types; each mod gets a fresh bus that nothing ever posts to, so no mod lifecycle
                // events such as client setup fire here, unlike under NeoForge.
                entry.getValue().getConstructor(IEventBus.class, ModContainer.class)
                        .newInstance(BusBuilder.builder().build(), entry.getKey());
            }
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            minecraft.runTasks();
            if (minecraft.screen == null) minecraft.setScreen(new ModListScreen());
            GuiGraphics graphics = new GuiGraphics();
            minecraft.screen.render(graphics, 0, 0, 0f);
            print(graphics);
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) break;
            line = line.trim();
            if (line.equals("esc")) {
                minecraft.screen.onClose();
            } else if (line.matches("\\d+")) {
                int index = Integer.parseInt(line) - 1;
                if (index >= 0 && index < graphics.widgets.size() && graphics.widgets.get(index).active) {
                    graphics.widgets.get(index).onPress();
                }
            }
        }
        System.exit(0);
    }

    /** The class path entry (folder or jar) that holds this META-INF/neoforge.mods.toml. */
    private static Path classPathRoot(URL modsToml) throws Exception {
        URI uri = modsToml.toURI();
        if (uri.getScheme().equals("jar")) FileSystems.newFileSystem(uri, Map.of());
        return Path.of(uri).getParent().getParent();
    }

    /** The client-side class marked @Mod with this id, in the given class path entry. */
    private static Class<?> findModClass(Path root, String modId) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> candidate = Class.forName(name, false, Main.class.getClassLoader());
                Mod mod = candidate.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** Each text on the line of its y, at the column of its x. */
    private static void print(GuiGraphics graphics) {
        System.out.println("-".repeat(Minecraft.WIDTH / 6));
        List<GuiGraphics.Text> texts = new ArrayList<>(graphics.texts);
        texts.sort(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x));
        StringBuilder row = new StringBuilder();
        int rowY = Integer.MIN_VALUE;
        for (GuiGraphics.Text text : texts) {
            if (text.y() != rowY) {
                if (row.length() > 0) System.out.println(row);
                row.setLength(0);
                rowY = text.y();
            }
            int column = Math.max(text.x() / 6, row.length() == 0 ? 0 : row.length() + 1);
            row.append(" ".repeat(column - row.length())).append(text.text());
        }
        if (row.length() > 0) System.out.println(row);
    }

    /** The mod list: each installed mod, with a Config button where it registered a config screen. */
    static class ModListScreen extends Screen {
        ModListScreen() {
            super(Component.literal("Mods"));
        }

        @Override
        protected void init() {
            List<ModContainer> mods = ModList.get().getMods();
            for (int i = 0; i < mods.size(); i++) {
                ModContainer container = mods.get(i);
                int y = 30 + i * 24;
                addRenderableWidget(new StringWidget(20, y, 150, 20, Component.literal(container.getModId()), font));
                container.getExtensionPoint(IConfigScreenFactory.class).ifPresent(factory -> addRenderableWidget(
                        Button.builder(Component.literal("Config"), b -> minecraft.setScreen(factory.createScreen(minecraft, this)))
                                .bounds(200, y, 60, 20).build()));
            }
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        }
    }
}
