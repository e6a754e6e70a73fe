/*
 * Holds the counters and filter settings shared by one cleanup run. Cleaners increment the atomic
 * counters, removal checks read the filter mode and list through FilterUtil, and getSummary
 * formats the totals.
 */
package com.dordebex.saverestorer.repair.context;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// CleanupContext 清理上下文：携带一次清理任务中的所有统计计数器和过滤配置
public class CleanupContext {
    /**
     * Atomic counters let several workers increment the same context without locking.
     */
    public final AtomicInteger blocksFixed = new AtomicInteger(0);
    public final AtomicInteger entitiesRemoved = new AtomicInteger(0);
    public final AtomicInteger itemsRemoved = new AtomicInteger(0);
    public final AtomicInteger advancementsFixed = new AtomicInteger(0);
    public final AtomicInteger chunksProcessed = new AtomicInteger(0);
    public final AtomicInteger dataValuesRemoved = new AtomicInteger(0);
    public final AtomicInteger dataFilesProcessed = new AtomicInteger(0);
    public final AtomicInteger filesDeleted = new AtomicInteger(0);
    public final AtomicInteger dimensionsDeleted = new AtomicInteger(0);

    /**
     * FilterUtil processes every id when the mode is "none" or unknown. An empty list means
     * process everything in blacklist mode and nothing in whitelist mode.
     */
    private String filterMode = "none";// 当前过滤模式："none"/"blacklist"/"whitelist"
    private Set<String> filterList = Set.of();// 过滤列表

    // 设置过滤模式和列表
    public void setFilter(String mode, Set<String> list) {
        this.filterMode = mode;
        this.filterList = list;
    }
    public String getFilterMode() { return filterMode; }
    public Set<String> getFilterList() { return filterList; }

    /**
     * Only the counters are zeroed; the filter mode and list set by setFilter stay in place.
     */
    public void reset() {
        blocksFixed.set(0);
        entitiesRemoved.set(0);
        itemsRemoved.set(0);
        advancementsFixed.set(0);
        chunksProcessed.set(0);
        dataValuesRemoved.set(0);
        dataFilesProcessed.set(0);
        filesDeleted.set(0);
        dimensionsDeleted.set(0);
    }

    // 生成清理结果摘要字符串
    public String getSummary() {
        // chunksProcessed is not part of this summary.
        return String.format(
            "blocks: %d, entities: %d, items: %d, advancements: %d, data values: %d, data files: %d, deleted files: %d, deleted dimensions: %d",
            blocksFixed.get(), entitiesRemoved.get(), itemsRemoved.get(), advancementsFixed.get(),
            dataValuesRemoved.get(), dataFilesProcessed.get(), filesDeleted.get(), dimensionsDeleted.get()
        );
    }
}
