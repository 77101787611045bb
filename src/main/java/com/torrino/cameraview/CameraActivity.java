/*
 * Shows a full-screen camera preview and saves each photo it takes under DCIM in the folder named
 * by subFolder. Tapping the shutter calls takePicture, and the listener registered in onCreate
 * picks a save path by API level. From API 29 the picture is decoded to a bitmap and written
 * through MediaStore by saveBitmap. Below that it is written straight to a file from
 * createPhotoFile and then handed to the media scanner. The camera is opened in onResume, closed
 * in onPause and released in onDestroy, so it is held only while the activity is in the
 * foreground.
 */
package com.torrino.cameraview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends AppCompatActivity {
    protected CameraView camera;


    private ImageView btn_settings;
    private ImageView btn_flash;
    private ImageView btn_direction;
    private ImageView btn_take_photo;

    /**
     * Both save paths read this folder name. Subclasses can change it before a picture is taken;
     * in saveBitmap an empty value puts photos directly in DCIM.
     */
    protected String subFolder = "Pic";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        camera = findViewById(R.id.camera);
        camera.setPlaySounds(false);//禁止设置 shuttersound == false,|1.关闭部分手机快门声音|
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // The MediaStore RELATIVE_PATH column used by saveBitmap exists only from API 29,
                // so older devices write to a file path instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    // The bitmap is decoded asynchronously, and saving happens in the callback.
                    // Any IOException from saveBitmap ends in a short toast rather than a crash.
                    result.toBitmap(bitmap -> {
                        try {
                            saveBitmap(CameraActivity.this, bitmap, createPhotoName(), null, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(CameraActivity.this, R.string.photo_not_saved, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // toFile writes the JPEG bytes to the new file, and the scan then makes the
                    // file visible in gallery apps.
                    result.toFile(createPhotoFile(), file -> MediaScannerConnection.scanFile(CameraActivity.this, new String[]{file.toString()}, null, null));
                }
            }
        });
        /**
         * 设置首次加载时使用的默认闪光灯模式
         */
        camera.setFlash(Flash.AUTO);

        /**
         * 设置首次加载时使用的默认的前后置模式
         */
        camera.setFacing(Facing.BACK);

        //按钮 绑定 XML
        btn_settings = findViewById(R.id.btn_settings);
        btn_flash = findViewById(R.id.btn_flash);
        btn_direction = findViewById(R.id.btn_direction);
        btn_take_photo = findViewById(R.id.btn_take_photo);

        //设置照片尺寸 为最大
        camera.setPictureSize(SizeSelectors.biggest());


        /*
         * 切换闪光灯-自动/常亮/关闭
         * 自动-闪电-灰色 auto
         * 常亮-闪电-高亮 on
         * 关闭-闪电-斜线 off
         */
        btn_flash.setOnClickListener((View v) -> {
            // Cycles AUTO to ON to OFF and back to AUTO, changing the icon to match the new mode.
            // Any mode other than AUTO or ON, such as one set elsewhere, falls to the last branch
            // and resets to AUTO.
            if (camera.getFlash() == Flash.AUTO) {
                camera.setFlash(Flash.ON);
                btn_flash.setImageResource(R.drawable.ic_flash_on_white_24dp);
            } else if (camera.getFlash() == Flash.ON) {
                camera.setFlash(Flash.OFF);
                btn_flash.setImageResource(R.drawable.ic_flash_off_white_24dp);
            } else {
                camera.setFlash(Flash.AUTO);
                btn_flash.setImageResource(R.drawable.ic_flash_auto_white_24dp);
            }
        });

        /*
         * 切换前后置摄像头
         */
        btn_direction.setOnClickListener((View v) -> {
            // Any facing that is not BACK switches to BACK, so the button always toggles between
            // the two cameras.
            if (camera.getFacing() == Facing.BACK) {
                camera.setFacing(Facing.FRONT);
                btn_direction.setImageResource(R.drawable.ic_camera_front_white_24dp);
            } else {
                camera.setFacing(Facing.BACK);
                btn_direction.setImageResource(R.drawable.ic_camera_rear_white_24dp);
            }
        });


        btn_take_photo.setOnClickListener((View v) -> {
            camera.takePicture();
        });

    }


    /**
     * Millisecond resolution, so two shots in the same second get names of their own.
     */
    private String createPhotoName() {
        // 创建带有时间戳的图像文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        // The name has 19 characters (8 date digits, 6 time digits, 3 millisecond digits and two
        // underscores) and no extension. Callers add ".jpg" or pass it as DISPLAY_NAME.
        return timeStamp;
    }

    protected File createPhotoFile() {
        // Create an image file name
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), subFolder);
        // Only the directory is created here, including any missing parents. The image file itself
        // is written later by toFile.
        if (!path.exists()) {
            path.mkdirs();
        }

        String imageFileName = createPhotoName();
        File image = new File(path, imageFileName + ".jpg");

        return image;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.close();
    }

    /**
     * Gives subclasses a way to capture without the on-screen button. The result still arrives
     * through the listener set in onCreate.
     */
    protected void takePicture() {
        camera.takePicture();
    }

    /**
     * Inserts a MediaStore image record, streams the compressed bitmap into it and returns its
     * content Uri. A null format or mimeType defaults to JPEG, which is how the activity calls it.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap, String displayName, Bitmap.CompressFormat format, String mimeType) throws IOException {

        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }

        if (mimeType == null) {
            mimeType = "image/jpeg";
        }

        String relativePath = Environment.DIRECTORY_DCIM;

        if (!TextUtils.isEmpty(subFolder)) {
            // With subFolder "Pic" this gives "DCIM/Pic".
            relativePath = Environment.DIRECTORY_DCIM + File.separator + subFolder;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;

        try {
            // The record is created before any bytes are written, so every later failure must
            // remove it.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            // try-with-resources closes the stream before the Uri is returned, so the data is
            // complete by the time the caller sees it.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }
                // Quality 100 is the highest setting. compress returns false instead of throwing
                // when encoding fails.
                if (!bitmap.compress(format, 100, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
            }
            return uri;
        } catch (IOException e) {
            // Remove the half-written MediaStore entry
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            // Rethrowing after cleanup lets onPictureTaken show the not-saved toast.
            throw e;
        }
    }

}
