/*
 * Removes entries for invalid ids from each per-player JSON file in a world's advancements folder.
 * A top-level key is dropped only when ValidationUtil.isInvalid flags it and
 * FilterUtil.shouldProcess accepts it under the context's filter mode and list, and each removal
 * adds one to ctx.advancementsFixed. A file is rewritten only when something was removed, and an
 * error in one file is logged before moving on to the next.
 */
package com.dordebex.saverestorer.repair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.FilterUtil;
import com.dordebex.saverestorer.repair.context.ValidationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class AdvancementCleaner {

    public void clean(File worldDir, CleanupContext ctx) {
        File advDir = new File(worldDir, "advancements");
        if (!advDir.exists() || !advDir.isDirectory()) return;

        // Only names ending in ".json" are read; listFiles returns null when the folder can't be
        // listed, which ends the pass.
        File[] files = advDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;

        for (File file : files) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                boolean modified = false;

                // Keys are gathered first and removed after the loop, so the object's key set is
                // never changed while it is being iterated.
                List<String> toRemove = new ArrayList<>();
                for (String key : json.keySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    // Keys that don't parse as resource locations are kept untouched.
                    if (id == null) continue;

                    if (ValidationUtil.isInvalid(id, null)) {
                        if (FilterUtil.shouldProcess(id, ctx.getFilterMode(), ctx.getFilterList())) {
                            toRemove.add(key);
                        }
                    }
                }

                if (!toRemove.isEmpty()) {
                    modified = true;
                    for (String key : toRemove) {
                        json.remove(key);
                        ctx.advancementsFixed.incrementAndGet();
                        DebugLogger.logWarning("移除无效进度记录: " + key + " 来自玩家文件: " + file.getName());
                    }
                }

                if (modified) {
                    try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                        // Gson's toString writes compact JSON, so the rewritten file loses any
                        // earlier indentation.
                        writer.write(json.toString());
                    }
                }

            } catch (Exception e) {
                DebugLogger.logWarning("处理进度文件出错: " + file.getName() + " - " + e.getMessage());
            }
        }
    }
}
