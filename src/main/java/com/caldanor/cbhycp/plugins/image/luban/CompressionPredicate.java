/*
 * Decides from a file path whether an image should be compressed.
 */
package com.caldanor.cbhycp.plugins.image.luban;

public interface CompressionPredicate {

    //根据文件路径判断是否需要压缩
    boolean apply(String path);
}
