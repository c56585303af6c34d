/*
 * Loads a user's face image as a Bitmap from the file "<userId>.jpg". When external storage is
 * mounted, it reads a cached copy first; otherwise it downloads the image with HTTP GET and writes
 * a successfully decoded download back to the cache. When storage is not mounted, it only
 * downloads. Any image that is missing, fails to decode or throws an exception falls back to the
 * bundled default_face drawable.
 */
package com.beltanex.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.beltanex.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * download user face img through network
 * 
 */
public class GetUserFace {
    private static final String FACE_REMOTE_PATH = "http://facehost.example/beltanex/face/";
    /**
     * Evaluated once, when the class loads; the cache uses the same file name as the remote path.
     */
    private static final String FACE_CACHE_PATH = Environment
            .getExternalStorageDirectory() + "/beltanex/facecache/";

    public Bitmap getBmp(String userId, Resources res) {
        String fileName = userId + ".jpg";
        Bitmap bmp = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File f = new File(FACE_CACHE_PATH + fileName);
                // A cached file is decoded as-is; if it decodes to null, the final check after
                // both branches supplies the default.
                if (f.exists()) { // check for cache
                    FileInputStream fstream = new FileInputStream(f);
                    bmp = BitmapFactory.decodeStream(fstream);
                    fstream.close();
                } else {
                    InputStream in = getImageStream(FACE_REMOTE_PATH + fileName);
                    bmp = BitmapFactory.decodeStream(in);
                    if (in != null) {
                        in.close();
                    }
                    // Only a decoded download is saved, so the default drawable is never written
                    // into the cache.
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(res,
                                R.drawable.default_face);
                    } else {
                        saveFile(bmp, fileName);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            // Without mounted storage, every call downloads again and nothing is cached.
            try {
                InputStream in = getImageStream(FACE_REMOTE_PATH + fileName);
                bmp = BitmapFactory.decodeStream(in);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Catches null results from the unmounted branch, a bad cached file, or an exception
        // thrown before decoding finished.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(res, R.drawable.default_face);
        }
        return bmp;
    }

    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 设置超时间为5秒
        conn.setConnectTimeout(5 * 1000);
        // 设置请求类型为Get类型
        conn.setRequestMethod("GET");
        // 判断请求Url是否成功
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }

    public void saveFile(Bitmap bm, String newName) throws IOException {
        File dirf = new File(FACE_CACHE_PATH);
        // If the directory is missing and cannot be created, saving is skipped without an error.
        if (!dirf.exists() && !dirf.mkdirs()) {
            return;
        }
        File myCaptureFile = new File(FACE_CACHE_PATH + newName);
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(myCaptureFile));
        // Re-encodes the bitmap as JPEG at quality 80 of 100, matching the ".jpg" name.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }
}
