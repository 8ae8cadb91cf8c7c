/*
 * onCreate starts either the camera, asking for the camera permission first when it is needed, or
 * a content picker. onActivityResult then decodes the returned image, crops and scales it, saves
 * it and finishes with a result. Every path ends in finish, through finishWithError for a denied
 * permission or an unreadable photo.
 */
package com.zalvivik.dragonking.profilePic;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started for a result by ProfileActivity with the "ACTION" extra: "action-camera" asks the camera
 * for a photo, anything else asks for a picked image. The photo is cropped to a centred square of
 * at most MAX_IMAGE_DIMENSION px and saved as a JPEG named AppController.getTempImageName() in the
 * files dir. The result is RESULT_OK with "image-path", RESULT_CANCELED when the user backs out,
 * or RESULT_FIRST_USER with "error_msg".
 */
public class ImageCropActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_GALLERY = 2;
    private static final int MAX_IMAGE_DIMENSION = 512;

    /**
     * Set in onCreate before any branch, so it is ready again when the activity is recreated while
     * the camera is open.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is app-specific external storage, and the camera app writes there through the
        // FileProvider uri from takePhoto.
        cameraFile = new File(getExternalFilesDir(null), "camera.jpg");
        // A recreated screen is already waiting for the camera or the gallery.
        if (savedInstanceState != null)
            return;
        if ("action-camera".equals(getIntent().getStringExtra("ACTION"))) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // The answer arrives in onRequestPermissionsResult, which does not look at the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                        DKGlobal.PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getFileProviderUriForFile throws unless a provider with this authority covers
        // cameraFile's directory.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile));
        // This lets the camera app write the full-size photo to that uri instead of returning a
        // thumbnail.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            finishWithError("Camera permission denied");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result from either request, such as the user backing out, ends with
        // RESULT_CANCELED and no error message.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            InputStream in = requestCode == REQUEST_CODE_CAMERA ? new FileInputStream(cameraFile)
                    : getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data it cannot decode, and that null then fails at
            // getWidth and lands in the catch below.
            Bitmap photo = BitmapFactory.decodeStream(in);
            in.close();
            // A 4000x3000 photo is cropped from x 500, y 0 to 3000x3000 and then scaled to
            // 512x512, while a 400x300 photo stays 300x300.
            int size = Math.min(photo.getWidth(), photo.getHeight());
            Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - size) / 2, (photo.getHeight() - size) / 2, size, size);
            if (size > MAX_IMAGE_DIMENSION)
                square = Bitmap.createScaledBitmap(square, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION, true);
            File file = new File(getFilesDir(), AppController.getTempImageName());
            FileOutputStream out = new FileOutputStream(file);
            // The file is saved as JPEG at quality 90, and the caller gets its path, not the
            // image.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("image-path", file.getPath()));
            finish();
        } catch (Exception e) {
            finishWithError("Could not read the photo");
        }
    }

    private void finishWithError(String message) {
        setResult(RESULT_FIRST_USER, new Intent().putExtra("error_msg", message));
        finish();
    }
}
