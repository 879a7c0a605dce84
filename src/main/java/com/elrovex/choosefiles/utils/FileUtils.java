/*
 * Static file helpers for the picker: listing one folder or a whole tree under the extension
 * filter and size rule, checking the selections' total size against maxSize, and formatting byte
 * counts. judgeMaxSize reads and edits MainActivity.listSelectedFiles directly.
 */
package com.elrovex.choosefiles.utils;

import android.app.Activity;
import android.widget.Toast;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.adapter.PathAdapter;
import com.elrovex.choosefiles.model.ParamEntity;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * 文件夹里（不含子文件夹）通过过滤器和大小条件的文件；文件夹不存在时为空列表
     */
    public static List<File> getRecentFilesByDir(String path, FileFilter filter, boolean isGreater, long fileSize) {
        List<File> list = new ArrayList<>();
        File[] files = new File(path).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // isFile drops the folders that the filter lets through.
                if (file.isFile() && isSizeOk(file, isGreater, fileSize)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * 文件夹及其所有子文件夹里通过过滤器和大小条件的文件；isNeedRareFiles 为 false 时不要以 . 开头的文件和文件夹
     */
    public static List<File> getDeepFilesByDir(String path, FileFilter filter, boolean isGreater, long fileSize, boolean isNeedRareFiles) {
        List<File> list = new ArrayList<>();
        // Listed without the filter, so every folder is descended and the filter applies only to
        // files.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                // Skipping here drops a hidden folder's whole subtree too.
                if (!isNeedRareFiles && file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isDirectory()) {
                    list.addAll(getDeepFilesByDir(file.getPath(), filter, isGreater, fileSize, isNeedRareFiles));
                } else if (filter.accept(file) && isSizeOk(file, isGreater, fileSize)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * isGreater 为 true 时要大于 fileSize 的文件，为 false 时要小于的
     */
    public static boolean isSizeOk(File file, boolean isGreater, long fileSize) {
        // Both tests are strict: with fileSize 1024 and isGreater false a 1023-byte file passes,
        // while a 1024-byte one fails either way.
        return isGreater ? file.length() > fileSize : file.length() < fileSize;
    }

    /**
     * 设了 maxSize 且所选文件总大小超过它时：提示，移出该文件，刷新该项
     */
    public static void judgeMaxSize(ParamEntity param, String path, Activity activity, PathAdapter adapter, int position) {
        if (param == null || param.getMaxSize() == null) {
            return;
        }
        long total = 0;
        for (String selected : MainActivity.listSelectedFiles) {
            // Includes the path just added; a cap of 1000 with picks of 600 and 500 bytes totals
            // 1100, so the new pick comes out.
            total += new File(selected).length();
        }
        if (total > param.getMaxSize()) {
            Toast.makeText(activity, activity.getString(R.string.lfile_OutMaxSize,
                    getReadableFileSize01(param.getMaxSize())), Toast.LENGTH_SHORT).show();
            MainActivity.listSelectedFiles.remove(path);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * 例如 0B、512B、1.5KB、2.25MB
     */
    public static String getReadableFileSize01(long size) {
        if (size <= 0) {
            return "0B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Group is the power of 1024 at or below size: 1536 gives a ratio near 1.06, so group 1
        // and 1.5KB; 1023 stays in group 0.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // Up to two decimals with grouping in the default locale, so 1023 bytes prints 1,023B in
        // an English locale.
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, group)) + units[group];
    }
}
