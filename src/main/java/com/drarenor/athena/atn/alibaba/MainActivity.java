/*
 * Hosts the Flutter UI and answers the "zenvivo_init" channel, which can start the TBS web and
 * file kernel, set the launcher badge, ask an external fingerprint activity for data, or tell
 * whether a coordinate lies where AMap data exists. configureFlutterEngine registers the generated
 * plugins, the file preview plugin, the Android and image converter channels, and finally this
 * activity as a plugin. The fingerprint request is asynchronous: the pending Result is kept in a
 * field until onActivityResult answers it with the returned string or null.
 */
package com.drarenor.athena.atn.alibaba;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.location.CoordinateConverter;
import com.drarenor.athena.atn.alibaba.badger.ShortcutBadger;
import com.drarenor.athena.atn.alibaba.plugin.filereader.FileReaderViewPlugin;
import com.drarenor.athena.atn.alibaba.utils.AndroidMethodChannel;
import com.drarenor.enterprise.athena.atn.utils.ImageConverterChannel;
import com.tencent.smtt.sdk.QbSdk;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the "zenvivo_init" channel itself. It adds itself as a plugin of its own engine, so
 * onAttachedToEngine creates the channel.
 */
public class MainActivity extends FlutterActivity implements FlutterPlugin,MethodChannel.MethodCallHandler {

  /**
   * Created in onAttachedToEngine; on detach only its handler is cleared.
   */
  private MethodChannel channel;
  /**
   * Pending reply for getFingerData, set when the identify activity is launched and set back to
   * null once answered so it is answered only once.
   */
  private MethodChannel.Result getFingerDataResult;

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    //注册文件预览插件
    flutterEngine.getPlugins().add(new FileReaderViewPlugin());
    // Registers the Android method channel and the image converter plugin on the same engine.
    addMethodchannel(flutterEngine);

    // Adding this activity as a plugin calls onAttachedToEngine, which binds the "zenvivo_init"
    // channel to onMethodCall.
    flutterEngine.getPlugins().add(this);

    super.configureFlutterEngine(flutterEngine);
  }

  private void addMethodchannel(FlutterEngine flutterEngine) {
    // The instance is not stored here.
    new AndroidMethodChannel(flutterEngine, MainActivity.this);

    flutterEngine.getPlugins().add(new ImageConverterChannel());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = getWindow();
    //设置状态栏全透明
    window.setStatusBarColor(Color.TRANSPARENT);

  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    // Dispatches by method name; a name other than these four gets no reply on result.
    if (call.method.equals("init")) {
    initNIMAndTBS();
    result.success(true);
  } else if (call.method.equals("setBadge")) {
      // The argument is the bare badge count as an Integer, and applyCount's return value is sent
      // back as the reply.
      int badgeCount =(Integer)call.arguments;
      result.success(ShortcutBadger.applyCount(this, badgeCount));
    }else if (call.method.equals("getFingerData")) {
      getFingerData(call, result);
    }else if (call.method.equals("inChina")) {
      inChina(call, result);
    }


  }

  /**
   * Launches the external identify activity with request code 100; the reply comes later through
   * onActivityResult, not from this method.
   */
  private void getFingerData(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
    getFingerDataResult = result;
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.regalscan.finger", "com.regalscan.finger.IdentifyActivity"));
    intent.setAction("android.intent.action.finger");
    MainActivity.this.startActivityForResult(intent, 100);
  }

  /**
   * Expects a map with lat and lon as Double and addr as String, and replies with a map of isChina
   * (1 or 0) and addr; any exception, such as a missing coordinate unboxed from null, replies
   * false instead.
   */
  private void inChina(MethodCall call, MethodChannel.Result result){
    try{
      HashMap arguments = call.arguments();
      Double lat = (Double)arguments.get("lat");
      Double lon = (Double)arguments.get("lon");
      String addr = (String)arguments.get("addr");
      // For example, a point inside AMap coverage gives {isChina: 1, addr: the caller's addr}.
      boolean inChina = CoordinateConverter.isAMapDataAvailable(lat,lon);
      Map resultMap = new HashMap();
      if(inChina){
        resultMap.put("isChina",1);
        resultMap.put("addr",addr);
      }else{
        resultMap.put("isChina",0);
        // Outside coverage the platform Geocoder reverse-geocodes the point to replace addr.
        Geocoder mGeocoder = new Geocoder(this);
        try {

          // Two results are requested, but only the first address line of the first result is
          // used. On IOException or with no result the caller's addr is kept.
          List<Address> addresses = mGeocoder.getFromLocation(lat, lon, 2);
          resultMap.put("addr",addresses == null || addresses.isEmpty() ? addr : addresses.get(0).getAddressLine(0));
        } catch (IOException e) {
          resultMap.put("addr",addr);
        }
      }
      result.success(resultMap);
    }catch(Exception e){
      result.success(false);
    }
  }



  /**
   * Lets TBS download without Wi-Fi, applies three class loader settings, then starts X5
   * initialization, whose callback only logs the outcome.
   */
  public void initNIMAndTBS() {
    //TBS初始化
    QbSdk.setDownloadWithoutWifi(true);
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("use_speedy_classloader", true);
    map.put("use_dexloader_service", true);
    map.put("use_private_classloader", true);
    QbSdk.initTbsSettings(map);

    QbSdk.PreInitCallback mPreCallback = new QbSdk.PreInitCallback() {

      @Override
      public void onViewInitFinished(boolean arg0) {
        // x5內核初始化完成的回调，为true表示x5内核加载成功
        Log.e("TAG", " onViewInitFinished is " + arg0);
      }

      @Override
      public void onCoreInitFinished() {

      }
    };
    //x5内核初始化接口
    QbSdk.initX5Environment(getApplicationContext(), mPreCallback);
  }


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {

    // The name must match the channel name used on the Dart side.
    channel = new MethodChannel(binding.getBinaryMessenger(), "zenvivo_init");

    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    channel.setMethodCallHandler(null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 第二个要跟发送的时候一样int resultCode = 100;这个是100
    if (requestCode == 100 && resultCode == 100) {
      if (getFingerDataResult != null && data != null) {
        Bundle bundle  = data.getExtras();

        String fingerData = null;
        if (bundle != null) {
          // If the extra is absent, null is sent.
          fingerData = bundle.getString("fingerData");
          getFingerDataResult.success(fingerData);
          // Clearing the field stops the fallback below from replying a second time.
          getFingerDataResult = null;
        }
      }
    }
    // Cancelled, or no data or extras came back: the call is answered with null.
    if (requestCode == 100 && getFingerDataResult != null) {
      // Here the pending call is answered with null and cleared.
      getFingerDataResult.success(null);
      getFingerDataResult = null;
    }
  }
}
