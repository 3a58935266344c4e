/*
 * Maps a file path to the replacement name string to use.
 */
package com.caldanor.cbhycp.plugins.image.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
