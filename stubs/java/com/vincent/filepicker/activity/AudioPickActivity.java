// Stand-in for com.vincent.filepicker.activity.AudioPickActivity (MultiType-FilePicker library): lists the device's
// audio files (MediaStore.Audio), up to extra "MaxNumber" can be chosen, returned as AudioFile under "ResultPickAudio".
package com.vincent.filepicker.activity;

import android.net.Uri;
import android.provider.MediaStore;

import com.vincent.filepicker.filter.entity.AudioFile;

public class AudioPickActivity extends BasePickActivity<AudioFile> {

    @Override
    String title() {
        return "选择音频";
    }

    @Override
    Uri contentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String resultKey() {
        return "ResultPickAudio";
    }

    @Override
    AudioFile newFile(String path) {
        return new AudioFile(path);
    }
}
