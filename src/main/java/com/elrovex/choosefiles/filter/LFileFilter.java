/*
 * FileFilter used when listing folders; matching ignores case and needs the dot, so types {"PDF"}
 * accept "a.pdf" and "b.Pdf" but not a file named just "pdf".
 */
package com.elrovex.choosefiles.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * 按扩展名过滤文件；文件夹总是通过，类型为空时所有文件都通过
 */
public class LFileFilter implements FileFilter {
    private final String[] mTypes;

    public LFileFilter(String[] types) {
        mTypes = types;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() || mTypes == null || mTypes.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String type : mTypes) {
            // Null entries in the type list are skipped.
            if (type != null && name.endsWith("." + type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
