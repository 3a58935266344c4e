// Stand-in for com.vincent.filepicker.activity.ImagePickActivity (MultiType-FilePicker library): lists the device's
// images (MediaStore.Images), up to extra "MaxNumber" can be chosen, returned as ImageFile under "ResultPickImage".
package com.vincent.filepicker.activity;

import android.net.Uri;
import android.provider.MediaStore;

import com.vincent.filepicker.filter.entity.ImageFile;

public class ImagePickActivity extends BasePickActivity<ImageFile> {

    @Override
    String title() {
        return "选择图片";
    }

    @Override
    Uri contentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String resultKey() {
        return "ResultPickImage";
    }

    @Override
    ImageFile newFile(String path) {
        return new ImageFile(path);
    }
}
