/*
 * Runs the whole world repair on one background worker thread and owns the shared stop flag that
 * the cleaners poll. startRepair logs, optionally backs up the world, builds a CleanupContext from
 * the filter settings, then runs the cleaners in a fixed order, mapping each stage to a percent
 * for the caller. Between stages it checks the flag; a stop or any throwable ends the run with
 * onFinish(false), and a finished run reports true.
 */
package com.dordebex.saverestorer.repair;

import com.dordebex.saverestorer.backup.WorldBackupManager;
import com.dordebex.saverestorer.config.SaveRestorerConfig;
import com.dordebex.saverestorer.logger.DebugLogger;
import com.dordebex.saverestorer.repair.context.CleanupContext;
import com.dordebex.saverestorer.repair.context.ValidationUtil;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class RepairManager {
    /**
     * A single worker means repair runs queue up and never run at the same time; the daemon thread
     * doesn't keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SaveRestorer-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Shared by every run and read by the cleaners through isStopRequested; the atomic flag makes
     * a stop set on another thread visible to the worker.
     */
    static final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * Only sets the flag; work stops when the running code next checks it, between stages or
     * between files and chunks.
     */
    public static void requestStop() {
        stopRequested.set(true);
        DebugLogger.logWarning("用户请求中止修复任务。");
    }

    public static boolean isStopRequested() {
        return stopRequested.get();
    }

    @FunctionalInterface
    public interface RepairProgressUpdater {
        void update(String key, int percent, String message);
    }

    /**
     * Returns at once; all work and every call to progressUpdater and onFinish happen on the
     * worker thread.
     */
    public static void startRepair(File worldDir, RepairProgressUpdater progressUpdater, Consumer<Boolean> onFinish) {
        CompletableFuture.runAsync(() -> {
            // The flag is cleared when the run starts on the worker and again in finally, so a
            // stop left from an earlier run doesn't cancel this one, and starting a run doesn't
            // undo a stop meant for the run still going.
            stopRequested.set(false);
            try {
                DebugLogger.init();
                ValidationUtil.capture();

                progressUpdater.update("saverestorer.progress.clearing_old", 5, "正在初始化清理任务...");

                // With backup enabled, a failed backup ends the run before any world file is
                // changed.
                if (SaveRestorerConfig.ENABLE_BACKUP.get()) {
                    progressUpdater.update("saverestorer.progress.backing_up", 10, "正在备份世界存档...");
                    boolean backupOk = WorldBackupManager.createBackup(worldDir);
                    if (!backupOk) {
                        DebugLogger.logFatal("备份失败，为保护存档安全，修复任务已中止。");
                        safeFinish(onFinish, false);
                        return;
                    }
                }

                CleanupContext context = new CleanupContext();
                String filterMode = SaveRestorerConfig.FILTER_MODE.get();
                // Entries are trimmed and blank ones dropped, so " mod:x " becomes "mod:x" and ""
                // is ignored.
                Set<String> filterList = SaveRestorerConfig.FILTER_LIST.get().stream()
                    .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());

                context.setFilter(filterMode, filterList);

                // Each stage is preceded by a stop check, so a stop takes effect at the next stage
                // at the latest.
                if (isStopRequested()) { safeFinish(onFinish, false); return; }

                progressUpdater.update("saverestorer.progress.cleaning_data", 15, "清理 level.dat");
                new LevelDatCleaner().clean(worldDir, context);

                if (isStopRequested()) { safeFinish(onFinish, false); return; }
                progressUpdater.update("saverestorer.progress.cleaning_data", 20, "清理无效 Mod 遗留文件");
                new DeletedModPathCleaner().clean(worldDir, context);

                if (isStopRequested()) { safeFinish(onFinish, false); return; }
                progressUpdater.update("saverestorer.progress.cleaning_data", 30, "清理玩家数据 (playerdata)");
                new PlayerDataCleaner().clean(worldDir, context);

                if (isStopRequested()) { safeFinish(onFinish, false); return; }
                progressUpdater.update("saverestorer.progress.cleaning_data", 40, "清理进度文件 (advancements)");
                new AdvancementCleaner().clean(worldDir, context);

                if (isStopRequested()) { safeFinish(onFinish, false); return; }
                // Maps the stage's 0 to 100 into 45 to 65: a reported 50 gives 45 + 10 = 55.
                new WorldDataCleaner().clean(worldDir, context, (progress, fileName) -> {
                    if (isStopRequested()) return;
                    progressUpdater.update("saverestorer.progress.cleaning_data", 45 + (int)(progress * 0.20), fileName);
                });

                if (isStopRequested()) { safeFinish(onFinish, false); return; }
                // Maps into 65 to 100: a reported 37 gives 65 + (int) 12.95 = 77, and 100 gives
                // exactly 100.
                new RegionCleaner().clean(worldDir, context, (progress, fileName) -> {
                    if (isStopRequested()) return;
                    progressUpdater.update("saverestorer.progress.scanning_region", 65 + (int)(progress * 0.35), fileName);
                });

                // A stop that arrives after the last stage still reports failure.
                if (isStopRequested()) { safeFinish(onFinish, false); return; }

                DebugLogger.logInfo("修复成功完成！统计信息: " + context.getSummary());
                safeFinish(onFinish, true);

            } catch (Throwable t) {
                DebugLogger.logFatal("修复过程中发生致命错误: " + t.getClass().getName() + ": " + t.getMessage());
                for (StackTraceElement element : t.getStackTrace()) {
                    DebugLogger.logFatal("  at " + element.toString());
                }
                safeFinish(onFinish, false);
            } finally {
                // Runs on every exit, including the early returns after a stop, which report
                // failure through onFinish. It resets the flag and releases the logger.
                stopRequested.set(false);
                DebugLogger.close();
                DebugLogger.setOnLogConsumer(null);
            }
        }, EXECUTOR);
    }

    /**
     * onFinish may be null; it runs before the finally block, so the logger is still open during
     * the callback.
     */
    private static void safeFinish(Consumer<Boolean> onFinish, boolean success) {
        if (onFinish != null) {
            onFinish.accept(success);
        }
    }
}
