/*
 * Packs a world folder into one ZIP under the config directory's saverestorer folder. It writes to
 * a temporary file first and renames that file over any earlier backup only after the stream has
 * closed. Each call replaces the single world_backup.zip, so only the latest backup is kept.
 * Failures are logged through DebugLogger and reported as false rather than thrown.
 */
package com.dordebex.saverestorer.backup;

import com.dordebex.saverestorer.logger.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 世界备份管理器。
 * 负责将指定的世界目录打包为 ZIP 文件并保存到配置目录下。
 */
public class WorldBackupManager {

    /**
     * 备份指定世界目录。
     *
     * @param worldDir 存档目录（例如 "saves/myworld"）
     * @return 是否备份成功
     */
    public static boolean createBackup(File worldDir) {
        // 备份目标路径：<configdir>/saverestorer/world_backup.zip
        File backupDir = FMLPaths.CONFIGDIR.get().resolve("saverestorer").toFile();
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        File backupFile = new File(backupDir, "world_backup.zip");
        // Writing under the .tmp name means an exception partway through the walk leaves the
        // previous world_backup.zip untouched.
        File tmpFile = new File(backupDir, "world_backup.tmp");

        DebugLogger.logInfo("开始打包备份存档: " + worldDir.getAbsolutePath());

        try {
            try (
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    ZipOutputStream zos = new ZipOutputStream(fos)
            ) {
                Path sourcePath = worldDir.toPath();
                // walkFileTree hands only files to visitFile, and directories get no entries of
                // their own, so empty folders are not stored in the archive.
                Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // 跳过 session.lock 以及符号链接
                        if (file.getFileName().toString().equals("session.lock") || Files.isSymbolicLink(file)) {
                            return FileVisitResult.CONTINUE;
                        }
                        // 创建 ZIP 条目（相对于存档根目录的路径）
                        Path relativePath = sourcePath.relativize(file);
                        // ZIP entry names need forward slashes, so on Windows a path such as
                        // region\r.0.0.mca becomes region/r.0.0.mca.
                        String entryName = relativePath.toString().replace('\\', '/');
                        ZipEntry zipEntry = new ZipEntry(entryName);
                        zos.putNextEntry(zipEntry);
                        // Copies the file bytes straight into the open entry, and closeEntry must
                        // follow before the next putNextEntry.
                        Files.copy(file, zos);
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            // 备份完成且流已关闭，重命名临时文件为最终文件
            if (backupFile.exists()) {
                backupFile.delete();
            }
            if (!tmpFile.renameTo(backupFile)) {
                throw new IOException("Cannot rename temporary backup file to " + backupFile.getAbsolutePath());
            }
            DebugLogger.logInfo("备份成功创建至: " + backupFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            DebugLogger.logWarning("备份存档时发生严重异常: " + e.getMessage());
            e.printStackTrace();
            // 如果临时文件存在，删除它
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            return false;
        }
    }
}
