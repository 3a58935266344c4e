/*
 * Starts the system camera to take a photo into a file under the app's photo folder and returns
 * that file's path through the caller's named callback. photograph picks or generates a file name,
 * finds or creates a MediaStore image row for that path, and launches the capture activity with
 * the row's Uri as output. The Uri and callback name sit in static fields between photograph and
 * onActivityResult, so only one capture can be pending; a second call overwrites the first.
 * onActivityResult reads the stored path back from MediaStore, reports it and clears both fields
 * on each return.
 */
package com.caldanor.cbhycp.plugins.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPlugin;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.plugins.CMPluginMethod;
import com.caldanor.cbhycp.plugins.CMPluginPermission;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.MyUtil;
import com.caldanor.cbhycp.utils.StringUtil;

import java.io.File;

@CMPlugin
public class PhotoService extends CMPluginImpl {
    private static final String TAG="PhotoService";

    /**
     * Request code used when starting the camera activity.
     */
    public static final int CAPUTRE_FUN_CODE = 1;

    /**
     * Output Uri of the pending capture; set in photograph, read and cleared in onActivityResult.
     */
    private static Uri mPhotoUri;
    /**
     * Callback name of the pending capture; shares the lifetime of mPhotoUri.
     */
    private static String callback;

    @CMPluginMethod
    @CMPluginPermission(value = Manifest.permission.CAMERA, msg = "摄像头权限")
    public void photograph(JSONObject param){
        callback = param.getString("callback");
        // When the name is absent or empty, a random UUID plus ".jpeg" is used, giving
        // PHOTO_FOLDER/<uuid>.jpeg.
        String filename = param.getString("filename"); ///文件名、带后缀
        if(StringUtil.isEmpty(filename)){
            filename = MyUtil.getUuid()+".jpeg";
        }
        String filePath = FileUtil.PHOTO_FOLDER + File.separator + filename;
        // Reuses an existing MediaStore row for this exact path if there is one.
        mPhotoUri = getMediaUriFromPath(getContext(),filePath);
        ContentResolver resolver = getContext().getContentResolver();

        // No row yet: insert one with the path and JPEG type so the camera output is tied to that
        // file.
        if (mPhotoUri == null) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.DATA,filePath);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mPhotoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }else {
            // A row exists but its file is gone: delete the stale rows for the path and insert a
            // fresh one; if the file exists, the existing row and Uri are kept.
            File file = new File(filePath);
            if(!file.exists()){
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA + "= ?",new String[]{filePath});
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA,filePath);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                mPhotoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is started only if some activity can handle capture; otherwise no callback
        // follows and both static fields stay set.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            igm.startActivityForResult(this, intent, PhotoService.CAPUTRE_FUN_CODE);
        }
    }

    /**
     * Finds the image row whose DATA column equals path and builds its content Uri from the first
     * match's _ID; returns null if the query yields no cursor or no row.
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                mediaUri, null,
                MediaStore.Images.Media.DATA + "= ?",
                new String[]{path},
                null);

        Uri uri = null;
        if (cursor == null) {
            return uri;
        }
        if (cursor.moveToFirst()) {
            uri = ContentUris.withAppendedId(mediaUri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
        }

        cursor.close();
        return uri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "resultCode:" + resultCode);
        // Cancelled or failed captures give the caller no callback; state is cleared so a later
        // result can't reuse it.
        if(Activity.RESULT_OK != resultCode){
            Log.e(TAG, "onActivityResult not RESULT_OK,resultCode="+resultCode);
            callback = null;
            mPhotoUri = null;
            return;
        }
        // Guards against a result that arrives without a pending photograph call.
        if(mPhotoUri == null || callback == null){
            Log.e(TAG, "onActivityResult error:callback="+callback + ";mPhotoUri="+mPhotoUri);
            callback = null;
            mPhotoUri = null;
            return;
        }
        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE};

        // The path is read from the DATA column of mPhotoUri, the row the camera was told to write
        // to, not from the returned Intent.
        Cursor cursor = getContext().getContentResolver().query(mPhotoUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            cursor.moveToFirst();
            String filePath = cursor.getString(column_index);
            cursor.close();
            // An empty path is only logged; the caller gets no callback then.
            if(!StringUtil.isEmpty(filePath)){
                commAsyncCallback(filePath,callback);
            }else{
                Log.e(TAG, "onActivityResult error:filePath is null! mPhotoUri = " + mPhotoUri);
            }
        }else{
            Log.e(TAG, "onActivityResult error:cursor is null! mPhotoUri = " + mPhotoUri);
        }
        // Cleared after the lookup whatever it found, so the next photograph starts fresh.
        callback = null;
        mPhotoUri = null;
    }
}
