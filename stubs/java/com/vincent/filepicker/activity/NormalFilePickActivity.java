// Stand-in for com.vincent.filepicker.activity.NormalFilePickActivity (MultiType-FilePicker library): lists the
// device's files (MediaStore.Files) whose extension is one of extra "Suffix", up to extra "MaxNumber" can be chosen,
// returned as NormalFile under "ResultPickFILE".
package com.vincent.filepicker.activity;

import android.net.Uri;
import android.provider.MediaStore;

import com.vincent.filepicker.filter.entity.NormalFile;

public class NormalFilePickActivity extends BasePickActivity<NormalFile> {

    @Override
    String title() {
        return "选择文件";
    }

    @Override
    Uri contentUri() {
        return MediaStore.Files.getContentUri("external");
    }

    @Override
    String resultKey() {
        return "ResultPickFILE";
    }

    @Override
    NormalFile newFile(String path) {
        return new NormalFile(path);
    }

    /** 按扩展名过滤：_data LIKE '%.pdf' OR ... */
    @Override
    String selection() {
        String[] suffix = getIntent().getStringArrayExtra("Suffix");
        if (suffix == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < suffix.length; i++) {
            sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
        }
        return sb.toString();
    }

    @Override
    String[] selectionArgs() {
        String[] suffix = getIntent().getStringArrayExtra("Suffix");
        if (suffix == null) {
            return null;
        }
        String[] args = new String[suffix.length];
        for (int i = 0; i < suffix.length; i++) {
            args[i] = "%." + suffix[i];
        }
        return args;
    }
}
