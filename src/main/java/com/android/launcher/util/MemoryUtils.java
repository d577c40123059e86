/*
 * Reports memory and storage figures and formats byte counts for display. Total RAM is parsed once
 * from /proc/meminfo and cached in a static field, and free RAM comes from ActivityManager.
 * Internal storage sizes come from StatFs on the data directory, and the two format methods turn
 * any of these byte counts into short strings such as "1.5G".
 */
package com.android.launcher.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

public class MemoryUtils {

    /**
     * Cached total RAM in bytes. A value of 0 means it has not been read yet, so a failed read
     * leaves it at 0 and the next call tries again.
     */
    private static long memTotal = 0;
    private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
    private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");
    private static DecimalFormat fileDecimalDoubleFormat = new DecimalFormat("#0.##");

    /**
     * 获取系统总内存
     *
     * @param context 可传入应用程序上下文。
     * @return 系统总内存，单位为字节。
     */
    public static long getTotalMemorySize(Context context) {
        long total = 0;
        if (memTotal != 0) {
            return memTotal;
        }

        String dir = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));
            br.close();
            // Strips every non-digit and treats what is left as kilobytes. For example, "MemTotal:
            // 3882560 kB" gives 3882560, and times 1024 that is 3,975,741,440 bytes. The 1024L
            // makes the multiplication long so it cannot overflow an int.
            total = Integer.parseInt(subMemoryLine.replaceAll("\\D+", "")) * 1024L;
            memTotal = total;
        } catch (IOException e) {
            e.printStackTrace();
            total = 0;
        }
        return total;
    }

    /**
     * 获取当前可用内存
     *
     * @param context 可传入应用程序上下文。
     * @return 当前可用内存大小，单位为字节。
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager mgr = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(memoryInfo);
        // availMem is in bytes, the same unit as getTotalMemorySize, so the two can go straight
        // into getUsedPercentValue.
        return memoryInfo.availMem;
    }

    /**
     * 获取已使用内存占总内存的百分比
     *
     * @param total 总内存
     * @param available 剩余内存
     * @return 使用百分比
     */
    public static int getUsedPercentValue(long total, long available) {
        // Divides as floats and then truncates. Total 4000 and available 1000 give 3000 / 4000 =
        // 0.75, so 75, and 0.759 would also give 75. A total of 0 does not throw because the
        // division is on floats.
        return (int) (((float) (total - available) / total) * 100);
    }

    /**
     * 获取ROM总容量
     * @return
     */
    public static long getRomTotalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // blockSize is already a long, so the product is computed in long and large partitions do
        // not overflow.
        return blockSize * totalBlocks;
    }

    /**
     * 获取ROM可用容量
     * @return
     */
    public static long getRomAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    public static String formatFileSize(long bytes,boolean isInteger) {
        String fileSizeString = "";
        // Units step up at 1024, 1048576 (1024²) and 1073741824 (1024³). With isInteger, the "#0"
        // pattern rounds half-even, so both 1536 and 2560 bytes give "2K". Otherwise "#0.#" keeps
        // one decimal, so 1536 bytes gives "1.5K".
        DecimalFormat df = isInteger?fileIntegerFormat:fileDecimalFormat;
        if (bytes < 1024) {
            fileSizeString = df.format((double) bytes) + "B";
        } else if (bytes < 1048576) {
            fileSizeString = df.format((double) bytes / 1024) + "K";
        } else if (bytes < 1073741824) {
            fileSizeString = df.format((double) bytes / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) bytes / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * 最大支持2位小数,整数则直接显示,小数则最多只显示2位
     * @param bytes
     * @return
     */
    public static String formatFileSizeDoubleOrInt(long bytes){
        String fileSizeString = "";
        // Zero or negative sizes print as "0M". Below a gigabyte the values are whole numbers, and
        // only gigabytes show up to two decimals, with trailing zeros dropped. For example,
        // 1610612736 bytes gives "1.5G" and 1073741824 gives "1G".
        if(bytes <= 0){
            fileSizeString = "0M";
        }else if (bytes < 1024) {
            fileSizeString = fileIntegerFormat.format((double) bytes) + "B";
        } else if (bytes < 1048576) {
            fileSizeString = fileIntegerFormat.format((double) bytes / 1024) + "K";
        } else if (bytes < 1073741824) {
            fileSizeString = fileIntegerFormat.format((double) bytes / 1048576) + "M";
        } else {
            fileSizeString =  fileDecimalDoubleFormat.format((double) bytes / 1073741824) + "G";
        }
        return fileSizeString;
    }

}
