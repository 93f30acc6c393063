/*
 * Downloads one image over HTTP on a background AsyncTask, writes it to a file in the app's files
 * directory, decodes it into a Bitmap and hands it to a DownloadCallback. load and cacheImage both
 * go through startDownload, which is guarded by the loading flag, and then through download, which
 * runs off the main thread. The callback always receives the fileName, title and category last
 * stored by load, and on an exception it receives a null bitmap. Files fetched by load are deleted
 * after the callback, while files fetched by cacheImage are kept under the numeric id.
 */
package id.co.quavinia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    private String fileName;
    private String title;
    private String category;

    /**
     * Set true by the first startDownload and not cleared anywhere in this class, so each instance
     * starts at most one download; later load or cacheImage calls do nothing.
     */
    private boolean loading = false;

    private final DownloadCallback callback;
    private final Context context;

    public interface DownloadCallback {

        /**
         * Called on the background thread that ran the download, not on the main thread.
         */
        void onImageLoaded(Context context, String fileName, String title, String category, Bitmap bitmap);
    }

    public ImageDownloader(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void load(String fileName, String title, String category, String imgurl, int imageMode) {
        this.fileName = fileName;
        this.title = title;
        this.category = category;

        startDownload(imgurl, fileName, false, imageMode);
    }

    /**
     * Saves the file under the id as its name and keeps it. imageMode 0 means the bitmap is also
     * cropped square before the callback.
     */
    public void cacheImage(int id, String imgUrl) {
        AppLogger.log("JImageManager", "start cache image: " + imgUrl);

        startDownload(imgUrl, id + "", true, 0);
    }

    private void deleteFile(String fileName) {
        File dir = context.getFilesDir();
        File file = new File(dir, fileName);

        if (file.exists()) {
            final boolean deleted = file.delete();

            if (!deleted) {
                AppLogger.log("JImageManager", "delete file FAIL: " + file.getAbsolutePath());
            }
        }
    }

    private void startDownload(final String aUrl, final String aFileName, final boolean doCacheOnly, final int imageMode) {
        if (!loading) {
            loading = true;

            // The params carry the URL and the file name. doCacheOnly and imageMode reach the task
            // through the captured final arguments.
            new AsyncTask<String, String, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String url = params[0];
                    String fileName = params[1];

                    download(url, fileName, doCacheOnly, imageMode);

                    return null;
                }
            }.execute(aUrl, aFileName);
        }
    }

    private void download(String aUrl, String aFileName, boolean doCacheOnly, int imageMode) {
        AppLogger.log("JImageManager", "aUrl: " + aUrl);
        AppLogger.log("JImageManager", "aFileName: " + aFileName);

        try {
            URL url;
            HttpURLConnection connection;

            url = new URL(aUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            AppLogger.log("JImageManager", "aFileName: " + context.getFilesDir() + aFileName);

            // Removes any earlier file of the same name before the new bytes are written.
            deleteFile(aFileName);

            File file = new File(context.getFilesDir(), aFileName);
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = connection.getInputStream();

            byte[] buffer = new byte[64];
            int bufferLength;

            // Copies 64 bytes at a time until read reports no more data.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            fileOutput.close();

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            // Mode 0 crops to a square. Any other mode keeps the decoded bitmap as it is, which is
            // null if the bytes are not an image.
            if (imageMode == 0) {
                bitmap = AppUtils.cropToSquare(context, bitmap);
            }

            if (callback != null) {
                callback.onImageLoaded(context, fileName, title, category, bitmap);
            }

            // Images fetched by load stay on disk only until the callback returns; cached ones
            // stay.
            if (!doCacheOnly) {
                file.delete();
            }

        } catch (final Exception e) {
            if (callback != null) {
                callback.onImageLoaded(context, fileName, title, category, null);
            }
        }
    }

}
