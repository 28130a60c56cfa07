/*
 * Measures and empties the app's internal and external cache directories. Sizes are summed
 * recursively and formatted in 1024-based units. Clearing deletes everything inside both
 * directories but keeps the directories themselves, which includes photos that
 * CustomizedPageActivity copies into cacheDir.
 */
package cn.zenmeno.zxbl.manager

import android.content.Context

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 应用缓存管理：统计与清除内部和外部缓存目录
 */
object CacheDataManager {

    /**
     * 缓存总大小，如 "0K"、"12.50KB"、"3.20MB"
     */
    fun getTotalCacheSize(context: Context): String {
        var size = getFolderSize(context.cacheDir)
        size += getFolderSize(context.externalCacheDir)
        return getFormatSize(size)
    }

    fun clearAllCache(context: Context) {
        deleteDirContents(context.cacheDir)
        deleteDirContents(context.externalCacheDir)
    }

    private fun deleteDirContents(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun getFolderSize(file: File?): Long {
        // A null external cache directory, a missing path and a directory that listFiles() cannot
        // read all count as 0.
        if (file == null || !file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0
    }

    private fun getFormatSize(size: Long): String {
        // Units step by 1024, and anything under 1024 bytes reads 0K. For example, 1536 bytes is
        // 1.5 KB, shown as 1.50KB, and 5242880 bytes is shown as 5.00MB.
        val kiloByte = size / 1024.0
        if (kiloByte < 1) {
            return "0K"
        }
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            return format(kiloByte) + "KB"
        }
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            return format(megaByte) + "MB"
        }
        return format(gigaByte) + "GB"
    }

    private fun format(value: Double): String {
        return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString()
    }
}
