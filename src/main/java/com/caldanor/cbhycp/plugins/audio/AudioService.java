/*
 * Records audio through the system recorder and reports the saved file's path to the page. record
 * chooses a file under FileUtil.AUDIO_FOLDER, registers it in MediaStore and starts the recorder
 * for a result. onActivityResult then finds the recorded file, moves it into place if needed and
 * calls back with the path. callback and filename are static and carry the pending request from
 * record to onActivityResult, so a second record call overwrites the first.
 */
package com.caldanor.cbhycp.plugins.audio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.MediaColumns;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.MyUtil;

import java.io.File;
import java.io.IOException;

@CMPlugin
public class AudioService extends CMPluginImpl {

    //录音服务
    public static final int AUDIO_RECORD_CODE = 3;
    private static String callback;
    private static String filename;

    /**
     * 启动系统录音
     * 参数 callback：回调，filename：录音文件名
     */
    @CMPluginMethod
    @CMPluginPermission(value = {Manifest.permission.RECORD_AUDIO},msg = {"录音权限"})
    public void record(final JSONObject params) {
        callback = params.getString("callback");
        filename = params.getString("filename");
        // A missing or empty name becomes a UUID followed by .mp3.
        if (filename == null || filename.length() == 0) {
            filename = MyUtil.getUuid() + ".mp3";
        }
        String filePath = FileUtil.AUDIO_FOLDER + File.separator + filename;
        File mAudioFile = new File(filePath);
        // Names from params that resolve outside the audio folder, such as ../x, are rejected. The
        // pending state is cleared and no callback is made.
        if (!isInAudioFolder(mAudioFile)) {
            callback = null;
            filename = null;
            return;
        }
        // An existing file with this name is deleted so the new recording replaces it.
        if (mAudioFile.exists()) {
            mAudioFile.delete();
        }
        Intent recorderIntent = new Intent(Audio.Media.RECORD_SOUND_ACTION);
        // When no app handles the record action, nothing starts, and callback and filename stay
        // set.
        if (recorderIntent.resolveActivity(getContext().getPackageManager()) != null) {
            ContentValues cv = new ContentValues(3);
            cv.put(MediaColumns.TITLE, filename);
            cv.put(MediaColumns.DATA, filePath);
            cv.put(Audio.Media.MIME_TYPE, "audio/mp3");
            // The MediaStore entry's DATA column points at the target path, and its uri is passed
            // as EXTRA_OUTPUT.
            Uri uri = getContext().getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, cv);
            recorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            igm.startActivityForResult(this,recorderIntent, AUDIO_RECORD_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Without a pending request from record, nothing is done.
        if (filename == null || callback == null) {
            return;
        }

        // Only RESULT_OK is handled; on any other result the pending state stays until the next
        // record call replaces it.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Uri mAudioingUri = intent.getData();
                String pathName = FileUtil.AUDIO_FOLDER + File.separator + filename;
                // The uri returned by the recorder is resolved to a file path through MediaStore.
                File recorded = new File(getAudioFilePathFromUri(mAudioingUri));
                // 录音机已录入目标文件时无需移动
                if (!recorded.equals(new File(pathName))) {
                    FileUtil.movefile(recorded, new File(pathName));
                }
                // The reported path is always the target path, after any move.
                commAsyncCallback(FileUtil.AUDIO_FOLDER + File.separator + filename, callback);
                // Cleared so a later result without a new record call is ignored.
                callback = null;
                filename = null;
                break;
            default:
                break;
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * check. The appended separator stops a sibling folder such as audio2 from matching a base of
     * audio. Any IOException counts as outside.
     */
    private static boolean isInAudioFolder(File file) {
        try {
            String base = new File(String.valueOf(FileUtil.AUDIO_FOLDER)).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据Uri获录音文件路径
     */
    private String getAudioFilePathFromUri(Uri uri) {
        // Reads the DATA column from the first row returned for the uri.
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        cursor.close();
        return path;
    }

}
