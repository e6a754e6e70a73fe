/*
 * Writes timestamped, level-tagged lines to debug.log under the config directory, and can also
 * forward each message to one registered listener such as a UI status display. init() must be
 * called to open the file; before that, and after close(), messages reach only the listener. Each
 * init truncates the previous log. Every write is flushed at once, so the file stays current even
 * if the game stops.
 */
package com.dordebex.saverestorer.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 调试日志工具类。
 * 将所有日志记录写入 `config/saverestorer/debug.log`。
 */
public class DebugLogger {
    /**
     * Null when init has not run, has failed, or close has run, so write checks it before every
     * use.
     */
    private static BufferedWriter writer;
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 该回调会在每次写入日志时被触发，用于将日志转发到 UI 组件。
     */
    @Nullable
    private static Consumer<String> onLogConsumer;

    /**
     * 设置日志监听器。设置后，所有日志信息也会被传递给该监听器。
     * @param consumer 日志消费者，参数为日志内容字符串
     */
    public static void setOnLogConsumer(@Nullable Consumer<String> consumer) {
        // Only one listener is held: setting a new one replaces the old, and passing null stops
        // forwarding.
        onLogConsumer = consumer;
    }

    public static void init() {
        try {
            File logDir = FMLPaths.CONFIGDIR.get().resolve("saverestorer").toFile();
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, "debug.log");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8));
            logInfo("===== SaveRestorer 深度清理日志 =====");
            logInfo("存档清理与修复已启动。所有被移除的数据将在此记录。");
        } catch (IOException e) {
            System.err.println("[SaveRestorer] 无法创建日志文件: " + e.getMessage());
            e.printStackTrace();
            writer = null;
        }
    }

    public static void logInfo(String message) {
        write("[信息]", message);
    }

    public static void logWarning(String message) {
        write("[警告]", message);
    }

    public static void logFatal(String message) {
        write("[致命]", message);
    }

    private static void write(String level, String message) {
        // 写入日志文件
        if (writer != null) {
            try {
                String time = LocalDateTime.now().format(FORMATTER);
                String line = String.format("[%s] %s %s%n", time, level, message);
                writer.write(line);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 同时发送给日志监听器
        if (onLogConsumer != null) {
            // The listener receives only the level tag and message, without the timestamp written
            // to the file.
            onLogConsumer.accept(level + " " + message);
        }
    }

    public static void close() {
        if (writer != null) {
            try {
                // The closing banner is logged while writer is still open so that it reaches the
                // file, and writer is reset to null even if close throws.
                logInfo("===== 清理完成，日志记录结束 =====");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                writer = null;
            }
        }
    }
}
