/*
 * Bridges four plugin calls to pickers for images, videos, audio and office documents, then
 * reports the chosen file paths back. Each open method stores its callbackId in a shared field,
 * caps the selection count and starts a picker activity with its own request code. When a picker
 * returns, onActivityResult matches that code to read the right result list and joins the paths
 * with semicolons. Because one field holds the callback, only the most recent open call gets the
 * reply.
 */
package com.caldanor.igm.plugins.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.igm.core.PluginResult;
import com.vincent.filepicker.activity.AudioPickActivity;
import com.vincent.filepicker.activity.ImagePickActivity;
import com.vincent.filepicker.activity.NormalFilePickActivity;
import com.vincent.filepicker.activity.VideoPickActivity;
import com.vincent.filepicker.filter.entity.AudioFile;
import com.vincent.filepicker.filter.entity.ImageFile;
import com.vincent.filepicker.filter.entity.NormalFile;
import com.vincent.filepicker.filter.entity.VideoFile;

import java.util.ArrayList;

/**
 * 文件选择插件
 */
@CMPlugin
public class FilePickerPlugin extends CMPluginImpl {

    //回调id
    private String callbackId = null;

    /**
     * 从相册里选择照片(可多张)
     */
    @CMPluginMethod
    @CMPluginPermission(value = Manifest.permission.CAMERA, msg = "摄像头权限")
    public void openImagePicker(JSONObject args) {

        // Kept in a field rather than a local because the reply is sent later from
        // onActivityResult; a second open call made before the first picker returns replaces it.
        callbackId = args.getString("callbackId");
        //最大选择数量
        int maxNumber = args.getIntValue("maxCount");
        // A missing maxCount reads as 0 through fastjson getIntValue, and anything outside 1 to 9
        // falls back to 9: 0 or 12 give 9, while 4 stays 4. The same cap is repeated in the other
        // three open methods.
        maxNumber = (maxNumber < 1 || maxNumber > 9) ? 9 : maxNumber;
        //打开文件选择器
        Intent intent = new Intent(getContext(), ImagePickActivity.class);
        // Asks the picker to offer a camera entry next to the existing images, which is why this
        // method asks for the CAMERA permission.
        intent.putExtra("IsNeedCamera", true);
        intent.putExtra("MaxNumber", maxNumber);
        // onActivityResult switches on request code 256 to read ResultPickImage; the video, audio
        // and document pickers use 512, 768 and 1024.
        igm.startActivityForResult(this, intent, 256);
    }

    /**
     * 从相册里选择视频(可多个)
     */
    @CMPluginMethod
    @CMPluginPermission(value = Manifest.permission.CAMERA, msg = "摄像头权限")
    public void openVideoPicker(JSONObject args) {

        callbackId = args.getString("callbackId");
        //最大选择数量
        int maxNumber = args.getIntValue("maxCount");
        maxNumber = (maxNumber < 1 || maxNumber > 9) ? 9 : maxNumber;
        //打开文件选择器
        Intent intent = new Intent(getContext(), VideoPickActivity.class);
        intent.putExtra("IsNeedCamera", true);
        intent.putExtra("MaxNumber", maxNumber);
        igm.startActivityForResult(this, intent, 512);
    }

    /**
     * 从相册里选择音频(可多个)
     */
    @CMPluginMethod
    @CMPluginPermission(value = Manifest.permission.RECORD_AUDIO, msg = "录音权限")
    public void openAudioPicker(JSONObject args) {

        callbackId = args.getString("callbackId");
        //最大选择数量
        int maxNumber = args.getIntValue("maxCount");
        maxNumber = (maxNumber < 1 || maxNumber > 9) ? 9 : maxNumber;
        //打开文件选择器
        Intent intent = new Intent(getContext(), AudioPickActivity.class);
        // The audio picker gets a recorder entry instead of a camera one, matching the
        // RECORD_AUDIO permission on this method.
        intent.putExtra("IsNeedRecorder", true);
        intent.putExtra("MaxNumber", maxNumber);
        igm.startActivityForResult(this, intent, 768);
    }

    /**
     * 从文件夹里选择文件(可多个)
     */
    @CMPluginMethod
    public void openFilePicker(JSONObject args) {

        callbackId = args.getString("callbackId");
        //最大选择数量
        int maxNumber = args.getIntValue("maxCount");
        maxNumber = (maxNumber < 1 || maxNumber > 9) ? 9 : maxNumber;
        //打开文件选择器
        Intent intent = new Intent(getContext(), NormalFilePickActivity.class);
        intent.putExtra("MaxNumber", maxNumber);
        // Only documents with these extensions are listed, and this picker gets no camera or
        // recorder option.
        intent.putExtra("Suffix", new String[]{"xlsx", "xls", "doc", "docx", "ppt", "pptx", "pdf"});
        igm.startActivityForResult(this, intent, 1024);
    }

    /**
     * Runs when any of the four pickers returns, and each path through it ends in exactly one
     * sendPluginResult to the stored callbackId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out, is reported as
        // PARAMS_EXCEPTION with the cancel message before data is read.
        if (resultCode != Activity.RESULT_OK) {
            sendPluginResult(new PluginResult(PluginResult.Status.PARAMS_EXCEPTION, "filePicker: user cancel!", callbackId));
            return;
        }
        StringBuilder builder = new StringBuilder();
        // The request code decides which extra key and entity type are read; a code not listed
        // here leaves the builder empty.
        switch (requestCode) {
            case 256:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<ImageFile> imgList = data.getParcelableArrayListExtra("ResultPickImage");
                    for (ImageFile imageFile : imgList) {
                        builder.append(imageFile.getPath() + ";");
                    }
                }
                break;

            case 512:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<VideoFile> videoList = data.getParcelableArrayListExtra("ResultPickVideo");
                    for (VideoFile videoFile : videoList) {
                        builder.append(videoFile.getPath() + ";");
                    }
                }
                break;

            case 768:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<AudioFile> audioList = data.getParcelableArrayListExtra("ResultPickAudio");
                    for (AudioFile audioFile : audioList) {
                        builder.append(audioFile.getPath() + ";");
                    }
                }
                break;

            case 1024:
                if (resultCode == Activity.RESULT_OK) {
                    // The extra key here is ResultPickFILE, with FILE in capitals, unlike the
                    // other three keys.
                    ArrayList<NormalFile> fileList = data.getParcelableArrayListExtra("ResultPickFILE");
                    for (NormalFile normalalFile : fileList) {
                        builder.append(normalalFile.getPath() + ";");
                    }
                }
                break;
        }

        //多个路径以分号分隔,去掉末尾的分号
        if (builder.length() == 0) {
            // An empty selection or an unknown request code still counts as success and sends an
            // empty string.
            sendPluginResult(new PluginResult(PluginResult.Status.OK, "", callbackId));
        } else {
            // Every path was appended with a trailing semicolon, so dropping the last character
            // gives "/a.jpg;/b.jpg" for two picks.
            sendPluginResult(new PluginResult(PluginResult.Status.OK, builder.substring(0, builder.length() - 1), callbackId));
        }
    }
}
