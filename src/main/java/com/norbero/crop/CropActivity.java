package com.norbero.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.norbero.constants.Constants;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the image given as the intent's data (a centre square when Constants.FLAG_IS_SQUARE is
 * true, otherwise the whole image), saves it as a JPEG in Constants.App_ROOT_FOLDER (a full path
 * on external storage) and returns its path in the Constants.image extra. An image that cannot be
 * read or saved returns RESULT_CANCELED.
 */
public class CropActivity extends Activity {

    private static final String TAG = "CropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();

            Bitmap cropped = source;
            if (getIntent().getBooleanExtra(Constants.FLAG_IS_SQUARE, false)) {
                int size = Math.min(source.getWidth(), source.getHeight());
                cropped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            }

            File folder = new File(Constants.App_ROOT_FOLDER);
            folder.mkdirs();
            File file = new File(folder, "IMG_CAM_" + MyUtils.GetCurrentNanoTime() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            LogUtil.Print(TAG, "cropped image --> " + file.getAbsolutePath());

            Intent result = new Intent();
            result.putExtra(Constants.image, file.getAbsolutePath());
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
