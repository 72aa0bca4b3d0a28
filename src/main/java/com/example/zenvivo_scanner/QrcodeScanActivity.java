/*
 * Builds the scan screen from intent extras. An optional locale is applied before the layout is
 * inflated, then a ScanCodeFragment is made from the continuous, check, count and locale extras.
 * The fragment is attached only once camera permission is held: the screen asks first if needed
 * and finishes when refused. The static callbacks reach the live fragment through
 * ScanCodeFragment.current, so they do nothing while no scan page exists.
 */
package com.example.zenvivo_scanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * scanStart's screen: the code-scanning page on its own. Returns RESULT_OK with "result", the list
 * of codes; back returns RESULT_CANCELED.
 */
public class QrcodeScanActivity extends AppCompatActivity {
    private ScanCodeFragment mScanCodeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the locale extra is absent, the device configuration is left alone and null is
        // passed on to the fragment.
        String locale = getIntent().getStringExtra("locale");
        if (locale != null) {
            // The same choice as CameraActivity: English, simplified, else traditional Chinese.
            Configuration configuration = getResources().getConfiguration();
            // Checks "en" before "cn" on the lower-cased value. For example, en_US gives English,
            // zh_CN gives simplified Chinese, and zh_TW or any other value gives traditional
            // Chinese.
            configuration.locale = locale.toLowerCase().contains("en") ? Locale.ENGLISH
                    : locale.toLowerCase().contains("cn") ? Locale.SIMPLIFIED_CHINESE : Locale.TRADITIONAL_CHINESE;
            // Runs before setContentView, so the layout inflates its strings in the chosen
            // language.
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_qrcode_scan);
        // The fragment is created before permission is settled, so both the flash button and
        // showScan refer to this one instance.
        mScanCodeFragment = ScanCodeFragment.newInstance(getIntent().getBooleanExtra("continuous", false),
                getIntent().getBooleanExtra("check", false), getIntent().getStringExtra("count"), locale);
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        findViewById(R.id.iv_flash).setOnClickListener(view -> mScanCodeFragment.switchFlash());
        // With permission already granted, the page shows at once. Otherwise the screen asks with
        // request code 1 and waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScan();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private void showScan() {
        // replace leaves at most one fragment in the container, even if showScan runs twice.
        getSupportFragmentManager().beginTransaction().replace(R.id.scan_container, mScanCodeFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked, since only the camera permission was requested. An
        // empty array, as from a cancelled request, counts as refusal and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showScan();
        } else {
            finish();
        }
    }

    /** scanContinue: shows msg as promptType says, shows count, and scanning goes on. */
    public static void continuousCallBack(int promptType, String msg, String count, ArrayList resultList) {
        // A null current means no page has resumed yet or the page has been destroyed, so the call
        // is dropped.
        if (ScanCodeFragment.current != null) {
            ScanCodeFragment.current.next(promptType, msg, count);
        }
    }

    /** scanFinish: ends the screen with resultList and the event stream. */
    public static void finishCallBack(ArrayList resultList) {
        if (ScanCodeFragment.current != null) {
            ScanCodeFragment.current.finish(resultList);
        }
        // Runs whether or not a page was there to finish.
        ZenvivoScannerPlugin.onBarcodeScanReceiverEnd(null);
    }
}
