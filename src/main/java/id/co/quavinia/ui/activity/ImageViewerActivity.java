/*
 * Shows one image full screen with zoom and lets the user save a copy into a chosen folder. The
 * image address arrives as an intent extra and is loaded into the zoomable view; setupContent adds
 * a Save action whose click, once write permission is held, opens a directory picker. Choosing a
 * folder runs saveImage, which shows a blocking progress dialog, fetches the file through
 * ImageLoader on a background task, copies it into the folder as a .jpg and reports the saved path
 * or a failure in a toast. When permission arrives later, onRequestPermissionsResult repeats the
 * click.
 */
package id.co.quavinia.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.ZoomableImageView;
import id.co.quavinia.ui.component.sortablelistview.DirectorySelectorDialog;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import technology.mainspring.babenews.R;

public class ImageViewerActivity extends BaseThemeActivity implements View.OnClickListener {

    /**
     * Kept from the intent so the save flow downloads the same address that was displayed.
     */
    private String imageSource;
    /**
     * Shared between saveImage and the task's showResult; a result is reported only while this
     * dialog is still showing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expected extras are:
        // 1. extra_image_source
        setContentView(R.layout.activity_image_viewer);
        ZoomableImageView imgImage = (ZoomableImageView) findViewById(R.id.imgImage);
        imageSource = getIntent().getStringExtra("extra_image_source");
        imgImage.loadImage(imageSource, R.drawable.ic_babe_default);
    }

    @Override
    protected void setupContent() {

        // The Save view routes clicks to this activity's onClick, whose save branch is keyed on
        // the view id layoutText.
        FrameLayout flSave = (FrameLayout) inflater.inflate(R.layout.action_text, null);
        flSave.setOnClickListener(this);
        JTextView txtLabel = (JTextView) flSave.findViewById(R.id.txtLabel);
        txtLabel.setText(R.string.action_save);
        txtLabel.setTextColor(ActivityCompat.getColor(this, R.color.JTWhite));
        addActionView(flSave);
    }

    private void saveImage(final String source, final File folder) {

        progressDialog = ProgressDialog.show(this, getString(R.string.popup_save_image_title),
                getString(R.string.popup_save_image_msg), true);

        // Parameters travel as an Object array in a fixed order of context, image address and
        // target folder, matching the execute call below.
        AsyncTask<Object, Integer, String> task = new AsyncTask<Object, Integer, String>() {

            @Override
            protected String doInBackground(Object... params) {
                return saveAndGetPath(params);
            }

            @Override
            protected void onPostExecute(String s) {
                showResult(s);
            }

            protected String saveAndGetPath(Object... params) {

                Context context = (Context) params[0];
                String url = (String) params[1];
                File folder = (File) params[2];

                // Creates the target folder and any missing parents when it does not exist yet.
                if (!folder.exists()) {

                    folder.mkdirs();
                }

                File letMeSeeYa = null;
                try {

                    // get blocks this background thread until the download finishes; an exception
                    // returns an empty path, and a null file leaves the path empty too.
                    File cachedImage = (File) ImageLoader.downloadFile(context, url).get();
                    if (cachedImage != null) {

                        String extension = ".jpg";
                        // Keeps the cached name up to its first dot and appends .jpg, so abc.tmp
                        // becomes abc.jpg and a.b.png becomes a.jpg; a name with no dot is kept
                        // whole.
                        String fileName = cachedImage.getName().split("\\.")[0] + extension;
                        letMeSeeYa = new File(folder, fileName);

                        try {

                            copyFile(cachedImage, letMeSeeYa);

                        } catch (IOException e) {

                            e.printStackTrace();
                            return "";
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    return "";
                }

                // An empty string is the failure signal that showResult checks.
                return letMeSeeYa != null ? letMeSeeYa.getAbsolutePath() : "";
            }

            protected void showResult(String path) {

                // If the dialog was already dismissed, no toast is shown and the result is
                // dropped.
                if (progressDialog.isShowing()) {

                    if (!path.isEmpty()) {

                        PopupHelper.showInfoToast(ImageViewerActivity.this, String.format(
                                getString(R.string.popup_save_image_success), path));
                        TrackerHub.logGaEvent(ImageViewerActivity.this,
                                TrackerHub.GaAction.KGaArticleDetailAct, "Save Image");
                    } else {

                        PopupHelper.showInfoToast(ImageViewerActivity.this,
                                getString(R.string.popup_save_image_fail));
                    }

                    progressDialog.dismiss();
                }
            }
        };

        task.execute(this, source, folder);
    }

    /**
     * Copies in 1024-byte chunks until read reports end of stream; an existing file at the
     * destination is overwritten.
     */
    private void copyFile(File src, File dst) throws IOException {

        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    @Override
    public void onClick(View v) {
        // Exceptions from either branch are printed and swallowed, so a failed click shows
        // nothing.
        try {

            switch (v.getId()) {

                case R.id.layoutText:

                    // When this returns false no dialog opens here; the click is replayed from
                    // onRequestPermissionsResult once the permission is granted.
                    if (AppUtils.checkAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        DirectorySelectorDialog dialog = new DirectorySelectorDialog(this,
                                new DirectorySelectorDialog.DirectorySelectedListener() {
                                    @Override
                                    public void onDirectorySelected(File directory) {
                                        saveImage(imageSource, directory);
                                    }
                                });
                        // The dialog's window attributes are copied and widened to fill the
                        // screen, then applied after show.
                        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
                        dialogParams.copyFrom(dialog.getWindow().getAttributes());
                        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        dialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dialog.show();
                        dialog.getWindow().setAttributes(dialogParams);
                    }
                    break;
                case R.id.imgBack:
                    finish();
                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 100:
                // Only a non-empty result whose first entry is granted replays the click; a denial
                // does nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls onClick again with the save view, which opens the directory dialog.
                    onClick(findViewById(R.id.layoutText));
                }
                break;
            default:
                // Any other request code goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
