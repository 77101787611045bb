// Stand-in for the uCrop library, which no registry serves: crops the input image at once, centred, to the
// first ratio asked for, writes it to the file that the output uri names and returns RESULT_OK with that uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.AspectRatio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UCropActivity extends Activity {
    private static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    private static final String EXTRA_ASPECT_RATIO_OPTIONS = "com.yalantis.ucrop.AspectRatioOptions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getParcelableExtra(EXTRA_INPUT_URI);
        Uri output = getIntent().getParcelableExtra(EXTRA_OUTPUT_URI);
        // Only the first ratio counts; uCrop's default-selected index and single-ratio extras are
        // ignored.
        ArrayList<AspectRatio> ratios = getIntent().getParcelableArrayListExtra(EXTRA_ASPECT_RATIO_OPTIONS);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            Bitmap source = BitmapFactory.decodeStream(in);
            int width = source.getWidth();
            int height = source.getHeight();
            if (ratios != null && !ratios.isEmpty()) {
                AspectRatio ratio = ratios.get(0);
                if (width * ratio.getY() > height * ratio.getX()) {
                    width = Math.round(height * ratio.getX() / ratio.getY());
                } else {
                    height = Math.round(width * ratio.getY() / ratio.getX());
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                // uCrop reads format and quality from its options, not the file ending.
                cropped.compress(output.getPath().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_URI, output));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // uCrop reports failure as RESULT_ERROR with the error attached.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
