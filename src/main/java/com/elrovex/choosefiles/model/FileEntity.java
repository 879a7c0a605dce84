/*
 * Immutable record of one file's details, set once through the constructor with no setters; since
 * fastjson works from the getters, renaming a getter renames its key in the callback JSON.
 */
package com.elrovex.choosefiles.model;

/**
 * 文件详情；fastjson 由 getter 生成回调里的 name、path、lastModified、size、type
 */
public class FileEntity {
    private final String name;
    private final String path;
    private final long lastModified;
    private final long size;
    private final String type;

    public FileEntity(String name, String path, long lastModified, long size, String type) {
        this.name = name;
        this.path = path;
        this.lastModified = lastModified;
        this.size = size;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }
}
