/*
 * Hosts a zxing CameraPreview whose camera instance is a PhotoCamera kept in a field, so takePhoto
 * can reach the underlying android.hardware.Camera. The preview follows the fragment's resume and
 * pause. takePhoto chooses the target file and asks the camera for a JPEG. The callback writes the
 * JPEG, then on the UI thread sets RESULT_OK with the type and path and finishes the activity.
 */
package com.example.zenvivo_scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photo page: a camera preview; takePhoto writes the camera's JPEG to localPath (a file in the
 * cache when it is empty) and ends the screen with type "recognition" and that path.
 */
public class RecognitionFragment extends Fragment {
    private static final String TAG = "RecognitionFragment";
    private CameraPreview preview;
    /**
     * Set whenever the preview asks for a camera instance, and null before that first happens;
     * takePhoto checks it before use.
     */
    private PhotoCamera camera;
    private boolean flash;

    /** zxing's camera, with the open Camera reachable for takePicture. */
    private static class PhotoCamera extends CameraInstance {
        PhotoCamera(Context context) {
            super(context);
        }

        /**
         * getCameraManager is not public on CameraInstance, so this subclass hands out the Camera
         * that the manager holds.
         */
        Camera camera() {
            return getCameraManager().getCamera();
        }
    }

    public static RecognitionFragment newInstance(String localPath) {
        RecognitionFragment fragment = new RecognitionFragment();
        Bundle args = new Bundle();
        args.putString("localPath", localPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An anonymous subclass swaps in PhotoCamera while still applying the preview's own camera
        // settings.
        preview = new CameraPreview(getContext()) {
            @Override
            protected CameraInstance createCameraInstance() {
                camera = new PhotoCamera(getContext());
                camera.setCameraSettings(getCameraSettings());
                return camera;
            }
        };
        // Draws the preview into a TextureView instead of a SurfaceView.
        preview.setUseTextureView(true);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        preview.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        preview.pause();
    }

    public void switchFlash() {
        flash = !flash;
        preview.setTorch(flash);
    }

    public void takePhoto() {
        // Without an open camera, for example before the preview has started, the tap is ignored
        // and gives no feedback.
        Camera open = camera == null || !camera.isOpen() ? null : camera.camera();
        if (open == null) {
            return;
        }
        // Captured before the picture is taken, so the callback uses this activity even if it runs
        // after the fragment has gone.
        Activity activity = requireActivity();
        String localPath = getArguments().getString("localPath");
        // A missing or empty localPath gives a new file in the cache directory named
        // photo_<current millis>.jpg; otherwise the given path is used, and any existing file
        // there is overwritten.
        File file = TextUtils.isEmpty(localPath)
                ? new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg")
                : new File(localPath);
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        open.takePicture(null, null, (data, c) -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + file, e);
                // If writing fails, no result is set and the screen stays open.
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("type", "recognition");
            intent.putExtra("result", file.getAbsolutePath());
            // setResult and finish run on the main thread; if the callback is already on it,
            // runOnUiThread runs the block at once.
            activity.runOnUiThread(() -> {
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            });
        });
    }
}
