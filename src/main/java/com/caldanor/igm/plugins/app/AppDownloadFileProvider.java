package com.caldanor.igm.plugins.app;

import android.support.v4.content.FileProvider;

/**
 * 用于安装下载好的apk的FileProvider
 */

public class AppDownloadFileProvider extends FileProvider {
}
