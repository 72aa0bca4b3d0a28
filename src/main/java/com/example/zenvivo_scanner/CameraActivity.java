/*
 * Hosts a two-page camera screen in a ViewPager2. Page 0 is a RecognitionFragment for taking
 * photos and page 1 is a ScanCodeFragment for scanning codes. onCreate reads the launch options
 * from the intent and forces the app locale before setting the tab labels. Tab clicks and page
 * swipes go through selectIndex, which stores the current page in defaultIndex. The pages are
 * built only once camera permission is granted. The flash button acts on the fragment for
 * defaultIndex, while the photo button always goes to the recognition fragment.
 */
package com.example.zenvivo_scanner;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.ArrayList;
import java.util.Locale;

public class CameraActivity extends AppCompatActivity {
    private ImageView iv_back;
    private ImageView iv_flash;
    private TextView recognition_txt;
    private TextView scan_txt;
    private ImageView take_photo_button;
    private ScanCodeFragment mScanCodeFragment;
    private RecognitionFragment mRecognitionFragment;
    private ViewPager2 myViewPager;
    private ViewPagerAdapter myPagerAdapter;
    /**
     * Order matters: index 0 is recognition and 1 is scan, the same as in selectIndex and the tab
     * click handlers.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Holds the starting page from the intent and then the current page as selectIndex rewrites
     * it; the flash button reads it.
     */
    int defaultIndex;
    boolean continuous;
    boolean check;
    String count;
    String locale;
    String localPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        iv_back = findViewById(R.id.iv_back);
        iv_flash = findViewById(R.id.iv_flash);
        recognition_txt = findViewById(R.id.recognition_txt);
        scan_txt = findViewById(R.id.scan_txt);
        take_photo_button = findViewById(R.id.take_photo_button);
        myViewPager = findViewById(R.id.camera_viewpager);
        // Each extra is read only when present, so missing keys leave the fields at null, false or
        // 0; ocrStart in ZenvivoScannerPlugin always puts every key.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("localPath"))
                localPath = intent.getStringExtra("localPath");
            if (intent.hasExtra("locale"))
                locale = intent.getStringExtra("locale");
            if (intent.hasExtra("continuous"))
                continuous = intent.getBooleanExtra("continuous", false);
            if (intent.hasExtra("check"))
                check = intent.getBooleanExtra("check", false);
            if (intent.hasExtra("count"))
                count = intent.getStringExtra("count");
            if (intent.hasExtra("defaultIndex"))
                defaultIndex = intent.getIntExtra("defaultIndex", 0);

        }
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // locale must be non-null here. Matching tests substrings of the lowercased value: "en_US"
        // gives English, "zh_CN" contains "cn" and gives simplified Chinese, and anything else,
        // including "", gives traditional Chinese.
        if (locale.toLowerCase().contains("en")) {
            configuration.locale = Locale.ENGLISH;
        } else if (locale.toLowerCase().contains("cn")) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        }
        // The configuration is updated before setText, so the two labels resolve in the chosen
        // language.
        resources.updateConfiguration(configuration, displayMetrics);
        recognition_txt.setText(R.string.scanner_recognition);
        scan_txt.setText(R.string.scanner_scan);
        // Colours the starting tab before the pager has pages; the pager's own position is set in
        // initView.
        selectIndex(defaultIndex);

        // Swipes keep defaultIndex, the tab colours and the photo button in step with the visible
        // page.
        myViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectIndex(position);
            }
        });

        // Once pages exist, setCurrentItem also fires onPageSelected, so selectIndex can run twice
        // with the same index and produce the same state.
        recognition_txt.setOnClickListener(view -> {
            myViewPager.setCurrentItem(0);
            selectIndex(0);
        });

        scan_txt.setOnClickListener(view -> {
            myViewPager.setCurrentItem(1);
            selectIndex(1);
        });

        // initView runs only with camera permission; until then both fragment fields are null.
        if (AndPermission.hasPermissions(this, Permission.Group.CAMERA)) {
            initView();
        } else {
            AndPermission.with(this)
                    .runtime()
                    .permission(Permission.Group.CAMERA)
                    .onGranted(permissions -> initView())
                    .onDenied(permissions -> {
                        // finish() without setResult returns RESULT_CANCELED, which
                        // ZenvivoScannerPlugin reports to the ocrStart caller as the "cancelled"
                        // error.
                        Toast.makeText(this, "相机权限被禁用，请前往权限管理设置相机权限", Toast.LENGTH_SHORT).show();
                        finish();
                    }).start();
        }

        iv_back.setOnClickListener(view -> finish());

        iv_flash.setOnClickListener(view -> {
            // Flash goes to the fragment of the page last recorded by selectIndex.
            switch (defaultIndex) {
                case 0:
                    mRecognitionFragment.switchFlash();
                    break;
                case 1:
                    mScanCodeFragment.switchFlash();
                    break;
                default:
                    break;
            }
        });

        take_photo_button.setOnClickListener(view -> {
            // selectIndex enables this button only on page 0, so taps reach the recognition
            // fragment.
            mRecognitionFragment.takePhoto();
        });

    }

    /**
     * The fragments are built from the intent options; scan settings go to ScanCodeFragment and
     * localPath goes to RecognitionFragment.
     */
    private void initView() {
        mScanCodeFragment = ScanCodeFragment.newInstance(continuous, check, count, locale);
        mRecognitionFragment = RecognitionFragment.newInstance(localPath);
        fragments.add(mRecognitionFragment);
        fragments.add(mScanCodeFragment);
        myPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        myViewPager.setAdapter(myPagerAdapter);
        // Set after setAdapter so the pager opens on the requested page.
        myViewPager.setCurrentItem(defaultIndex);
        // A limit of 2 with two pages keeps both fragments created while the other page is shown.
        myViewPager.setOffscreenPageLimit(2);
    }

    /**
     * Records the index in defaultIndex and recolours the tabs; indexes other than 0 and 1 only
     * update defaultIndex.
     */
    private void selectIndex(int index) {
        defaultIndex = index;
        switch (index) {
            case 0:
                recognition_txt.setTextColor(getResources().getColor(R.color.color_FFD71A));
                scan_txt.setTextColor(getResources().getColor(R.color.color_ffffff));
                take_photo_button.setImageResource(R.drawable.tackphoto_n);
                take_photo_button.setEnabled(true);
                break;
            case 1:
                recognition_txt.setTextColor(getResources().getColor(R.color.color_ffffff));
                scan_txt.setTextColor(getResources().getColor(R.color.color_FFD71A));
                take_photo_button.setImageResource(R.drawable.tackphoto_g);
                // On the scan page the photo button shows its grey image and ignores taps.
                take_photo_button.setEnabled(false);
                break;
            default:
                break;
        }
    }
}
