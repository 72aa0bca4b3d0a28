/*
 * Hosts a continuous barcode scanner from the JourneyApps BarcodeView inside a FrameLayout, driven
 * by string commands that arrive from a Flutter method channel. Construction inflates the layout,
 * creates and resumes the camera view, enables the beep only in normal ringer mode, prepares the
 * player, and registers a lifecycle listener that pauses and resumes the camera along with the
 * shared host activity. "startSpot" restarts the camera and attaches a decoder whose results are
 * throttled, beeped and handed to the OnKeyEventCallback. CustomShared.activity must be set before
 * construction, and dispose releases the camera, the player and the listener.
 */
package com.dw.dw_native_hybridview

import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Context.AUDIO_SERVICE
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/**
 *  JourneyApps中的扫码控件（BarcodeView）自定义调用类
*/
@SuppressLint("ViewConstructor")
class CustomScanView(
    context: Context,
    params: HashMap<String, Any>?
) : FrameLayout(context) {
    // 上次回调扫码结果的时间
    private var intervalTime: Long = 0

    // 是否暂停扫码
    private var isPaused = false

    // 扫码控件
    private var mBarcodeView: BarcodeView? = null

    // key事件回调
    private var onKeyEventCallback: OnKeyEventCallback? = null

    // 扫码布局
    private var barcode_layout: FrameLayout? = null

    // 播放嘟嘟声
    private var playBeep = false

    private var mediaPlayer: MediaPlayer? = null
    private var BEEP_VOLUME = 1.00f

    // 设置重复扫多次的时间
    private var UTIL_TIME = 2000

    // 是否已经授权
    private var permissionGranted = false

    // 生命周期监听，dispose时注销
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Runs after the fields declared above it are initialised. The keep-screen-on flag is set on
     * the shared activity's window, not on this view.
     */
    init {
        // 设置屏幕常亮
        CustomShared.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // With attachToRoot true, inflate returns this view itself, so initView searches this
        // view's own children for barcode_layout.
        val view = LayoutInflater.from(CustomShared.activity)
            .inflate(R.layout.view_qrscan, this, true)
        //初始化View
        initView(view)
    }

    private fun initView(rootView: View) {
        barcode_layout = rootView.findViewById(R.id.barcode_layout)
        // mBarcodeView is still null at this point, so initBarCodeView takes its create-and-resume
        // branch.
        mBarcodeView = initBarCodeView()
        barcode_layout?.addView(mBarcodeView)

        // 读取铃声模式
        playBeep = true
        val audioService = CustomShared.activity?.getSystemService(AUDIO_SERVICE) as AudioManager
        // In silent or vibrate mode playBeep stays false, so initBeepSound creates no player and
        // no beep is ever played.
        if (audioService.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false
        }
        initBeepSound()

        // 监听生命周期
        CustomShared.activity?.application?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                }

                override fun onActivityStarted(activity: Activity) {
                }

                // The camera follows the host activity only when the event is for
                // CustomShared.activity and camera permission is present, because resuming without
                // permission cannot open the camera.
                override fun onActivityResumed(activity: Activity) {
                    if (activity == CustomShared.activity && !isPaused) {
                        if (hasCameraPermission()) {
                            mBarcodeView?.resume()
                        }
                    }
                }

                override fun onActivityPaused(activity: Activity) {
                    if (activity == CustomShared.activity && !isPaused) {
                        if (hasCameraPermission()) {
                            mBarcodeView?.pause()
                        }
                    }
                }

                override fun onActivityStopped(activity: Activity) {
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                }
            }.also { lifecycleCallbacks = it })
    }

    // 接收flutter传过来的指令以及参数
    fun getMethodFromFlutter(call: MethodCall, result: MethodChannel.Result) {
        // Only these six method names are handled, and the Result is never answered here.
        when (call.method) {
            "startSpot" -> {
                // The camera is restarted before the decoder is attached, so a "startSpot" sent
                // after "stopSpot" scans again.
                resumeCamera()
                startScan()
            }
            "stopSpot" -> {
                pauseCamera()
            }
            "openFlashlight" -> {
                //打开手电筒
                mBarcodeView?.setTorch(true)
            }
            "closeFlashlight" -> {
                //关闭手电筒
                mBarcodeView?.setTorch(false)
            }
            "showScanRect" -> {
                Toast.makeText(context, "敬请期待", Toast.LENGTH_SHORT).show()
            }
            "hiddenScanRect" -> {
                Toast.makeText(context, "敬请期待", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun resumeCamera() {
        // Pausing first means resume always starts from a closed camera, whether or not the
        // preview was already running.
        mBarcodeView?.pause()
        mBarcodeView?.resume()
    }

    private fun pauseCamera() {
        mBarcodeView?.pause()
    }

    private fun startScan() {
        // Qr条形码扫码
        val formatList = ArrayList<BarcodeFormat>()
        try {
            // If permission is missing, this starts an asynchronous request and scanning is still
            // set up. The grant is delivered to the activity under CustomShared.CAMERA_REQUEST_ID.
            checkAndRequestPermission()
            formatList.add(BarcodeFormat.UPC_A)
            formatList.add(BarcodeFormat.UPC_E)
            formatList.add(BarcodeFormat.EAN_13)
            formatList.add(BarcodeFormat.EAN_8)
            formatList.add(BarcodeFormat.RSS_14)
            formatList.add(BarcodeFormat.CODE_39)
            formatList.add(BarcodeFormat.CODE_93)
            formatList.add(BarcodeFormat.CODE_128)
            formatList.add(BarcodeFormat.ITF)
            formatList.add(BarcodeFormat.DATA_MATRIX)
            formatList.add(BarcodeFormat.QR_CODE)

        } catch (e: Exception) {
        }
        mBarcodeView?.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // intervalTime starts at 0, so the first result always passes. After that, with
                // UTIL_TIME 2000, a result 1500 ms after the last accepted one is dropped, while
                // one at 2000 ms or later is accepted and resets the timer.
                if (System.currentTimeMillis() - intervalTime >= UTIL_TIME) {
                    intervalTime = System.currentTimeMillis()
                    //播放音频
                    playBeepSound()
                    // Only the decoded text goes to the owner. Without a callback set, the beep
                    // still plays but the result is lost.
                    onKeyEventCallback?.onKeyEventCallback(result.text)
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }
        })
    }

    /**
     * 播放嘟嘟声
     */
    private fun playBeepSound() {
        if (playBeep) {
            mediaPlayer?.start()
        }
    }

    private fun initBeepSound() {
        // The player is built at most once, and only when beeping is enabled.
        if (playBeep && mediaPlayer == null) {
            CustomShared.activity?.volumeControlStream = AudioManager.STREAM_MUSIC
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer?.setOnCompletionListener(beepListener)
            // A raw resource lives inside the APK, so the shared descriptor must be read with its
            // start offset and length and not from position zero.
            val file: AssetFileDescriptor = context.resources.openRawResourceFd(R.raw.scan)
            try {
                mediaPlayer?.setDataSource(file.fileDescriptor, file.startOffset, file.length)
                file.close()
                mediaPlayer?.setVolume(BEEP_VOLUME, BEEP_VOLUME)
                mediaPlayer?.prepare()
            } catch (e: IOException) {
                // If loading fails, the player is dropped, so playBeepSound does nothing from then
                // on.
                mediaPlayer = null
            }
        }
    }

    private val beepListener = MediaPlayer.OnCompletionListener {
        it.seekTo(0)
    }

    /**
     * The camera is paused before the reference is cleared, so it is not left open once the view
     * is gone.
     */
    fun dispose() {
        mBarcodeView?.pause()
        mBarcodeView = null
        mediaPlayer?.release()
        mediaPlayer = null
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }


    // 设置回调
    fun setOnKeyEventCallback(_onKeyEventCallback: OnKeyEventCallback?) {
        onKeyEventCallback = _onKeyEventCallback
    }

    /**
     * A cached true is taken from checkAndRequestPermission. Otherwise the permission is checked
     * live each time, and a null activity counts as not granted.
     */
    private fun hasCameraPermission(): Boolean {
        return if (permissionGranted) {
            true
        } else {
            CustomShared.activity?.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * On the first call this creates and resumes a back-facing view. On later calls it resumes the
     * existing view or asks for permission.
     */
    private fun initBarCodeView(): BarcodeView? {
        if (mBarcodeView == null) {
            mBarcodeView = BarcodeView(CustomShared.activity)
            mBarcodeView!!.cameraSettings?.requestedCameraId = CAMERA_FACING_BACK
            mBarcodeView!!.resume()
        } else {
            if (hasCameraPermission()) {
                if (!isPaused) mBarcodeView!!.resume()
            } else {
                checkAndRequestPermission()
            }
        }
         return mBarcodeView
    }

    /**
     * permissionGranted becomes true only when the permission is already held at call time. A
     * grant that arrives later from the request is not recorded here.
     */
    private fun checkAndRequestPermission() {
        if (CustomShared.activity?.checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true
        } else {
            CustomShared.activity?.requestPermissions(
                arrayOf(CAMERA),
                CustomShared.CAMERA_REQUEST_ID
            )
        }
    }

}
