/*
 * Builds a BarcodeView limited to eleven formats and decodes one code at a time. Each resume
 * starts a single decode, and in continuous mode the next decode starts only when next is called.
 * A code either goes to the plugin (continuous mode) or ends the activity at once. The shape of
 * that result depends on the host: CameraActivity gets type "scan" and a string, any other host a
 * one-item list. current is set on resume and cleared on destroy, giving QrcodeScanActivity's
 * static callbacks a way in.
 */
package com.example.zenvivo_scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The code-scanning page of both screens. One code ends the screen; in continuous mode each code
 * goes to Dart and scanning waits for scanContinue (next) or scanFinish (finish).
 */
public class ScanCodeFragment extends Fragment {
    /** The page scanning now, which QrcodeScanActivity's static callbacks reach. */
    static ScanCodeFragment current;
    /**
     * Assigned in onCreateView, so switchFlash and next need the view to exist.
     */
    private BarcodeView barcodeView;
    private TextView tv_count;
    private boolean flash;

    /**
     * Everything is stored in the arguments bundle, so the fragment can be recreated with the same
     * settings.
     */
    public static ScanCodeFragment newInstance(boolean continuous, boolean check, String count, String locale) {
        ScanCodeFragment fragment = new ScanCodeFragment();
        Bundle args = new Bundle();
        args.putBoolean("continuous", continuous);
        args.putBoolean("check", check);
        args.putString("count", count);
        args.putString("locale", locale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_code, container, false);
        barcodeView = view.findViewById(R.id.barcode_view);
        // Only these formats are tried; for example, PDF417, Aztec and Codabar are not in the
        // list.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE)));
        tv_count = view.findViewById(R.id.tv_count);
        // The counter is shown only when check is set, but it is filled in either way.
        tv_count.setVisibility(getArguments().getBoolean("check") ? View.VISIBLE : View.GONE);
        showCount(getArguments().getString("count"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume and not cleared on pause, so a paused page can still be reached
        // until it is destroyed.
        current = this;
        barcodeView.resume();
        // decodeSingle stops after one result. The next code needs a new call, which comes either
        // from next or from the next resume.
        barcodeView.decodeSingle(result -> onCode(result.getText()));
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the field only when it still points here, so a newer page that has already set
        // current is kept.
        if (current == this) {
            current = null;
        }
    }

    private void showCount(String count) {
        // A null count shows as 0.
        tv_count.setText(getString(R.string.scanner_count, count == null ? "0" : count));
    }

    private void onCode(String code) {
        if (getArguments().getBoolean("continuous")) {
            // No new decodeSingle is started, so scanning stays paused until Dart answers through
            // next or finish.
            ZenvivoScannerPlugin.onBarcodeScanReceiver(code);
            return;
        }
        Activity activity = requireActivity();
        Intent intent = new Intent();
        // CameraActivity expects a type and a single string. Any other host gets a list holding
        // the code, the same key and shape that finish sends.
        if (activity instanceof CameraActivity) {
            intent.putExtra("type", "scan");
            intent.putExtra("result", code);
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add(code);
            intent.putExtra("result", list);
        }
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /** Dart's verdict on the last code: the prompt, the new count, and scanning goes on. */
    void next(int promptType, String msg, String count) {
        // An alert shows a dialog with an OK button and a toast shows briefly. Any other type
        // shows nothing but still updates the count and restarts scanning.
        if (promptType == PromptType.PROMPT_TYPE_ALERT) {
            new AlertDialog.Builder(requireContext()).setMessage(msg)
                    .setPositiveButton(R.string.scanner_ok, null).show();
        } else if (promptType == PromptType.PROMPT_TYPE_TOAST) {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        }
        showCount(count);
        // Starts the next single decode; without it the page would stay frozen after the previous
        // code.
        barcodeView.decodeSingle(result -> onCode(result.getText()));
    }

    /** Ends the screen with the codes Dart kept. */
    void finish(ArrayList resultList) {
        Intent intent = new Intent();
        // The list from Dart is passed through as is under "result".
        intent.putExtra("result", resultList);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    public void switchFlash() {
        flash = !flash;
        // The torch state is tracked only by this flag, which starts false, so the first tap turns
        // the torch on.
        barcodeView.setTorch(flash);
    }
}
