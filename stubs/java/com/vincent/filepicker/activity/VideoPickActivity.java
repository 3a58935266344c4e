// Stand-in for com.vincent.filepicker.activity.VideoPickActivity (MultiType-FilePicker library): lists the device's
// videos (MediaStore.Video), up to extra "MaxNumber" can be chosen, returned as VideoFile under "ResultPickVideo".
package com.vincent.filepicker.activity;

import android.net.Uri;
import android.provider.MediaStore;

import com.vincent.filepicker.filter.entity.VideoFile;

public class VideoPickActivity extends BasePickActivity<VideoFile> {

    @Override
    String title() {
        return "选择视频";
    }

    @Override
    Uri contentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String resultKey() {
        return "ResultPickVideo";
    }

    @Override
    VideoFile newFile(String path) {
        return new VideoFile(path);
    }
}
