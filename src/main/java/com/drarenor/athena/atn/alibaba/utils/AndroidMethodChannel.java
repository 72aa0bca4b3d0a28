/*
 * Connects a Flutter app to native Android features through one MethodChannel, which dispatches on
 * the method name. It covers AMap driving-route planning, AMap address geocoding, a
 * microphone-busy check, speech recognition and Alibaba text-to-speech; an EventChannel keeps the
 * sink that TTS streaming pushes audio events through. Every incoming call overwrites the shared
 * methodResult, so each asynchronous AMap search captures its own Result before it starts and
 * answers through that one. The TTS send calls need an earlier AliTTSStart, because only that call
 * creates the TTS helper.
 */
package com.drarenor.athena.atn.alibaba.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.DrivePlanStep;
import com.amap.api.services.route.DriveRoutePlanResult;
import com.amap.api.services.route.RouteSearch;
import com.drarenor.enterprise.athena.atn.alitts.AliTTSUtil;
import com.drarenor.enterprise.athena.atn.utils.NativeRecognizerTool;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;

public class AndroidMethodChannel implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Result of the most recent method call; it is replaced on every call, so code that answers
     * later must copy it first.
     */
    private MethodChannel.Result methodResult;
    private GeocodeSearch geocoderSearch;

    private EventChannel eventChannel;
    /**
     * Set while the Dart side listens on the TTS event channel and null otherwise; it is passed
     * along as it stands to the TTS send calls.
     */
    private EventChannel.EventSink eventSink;
    private static final String CHANNEL = "com.flutter.native";
    //配置flutter与Android 里Text To Speech的通行的 EventChannel
    private static final String EVENT_CHANNEL = "com.flutter.ali.tts";

    /**
     * Created by AliTTSStart and reused by the send, end and stop calls until the next AliTTSStart
     * replaces it.
     */
    private AliTTSUtil mAliTTSUtil;
    /**
     * At most one recognizer is kept; a new startRecognizer destroys the previous one first.
     */
    private NativeRecognizerTool nativeRecognizerTool;

    /**
     * Both channels are registered on the engine's Dart executor, so they live as long as that
     * engine.
     */
    public AndroidMethodChannel(FlutterEngine flutterEngine, Activity activity) {
        //创建EventChannel传递数据
        eventChannel = new EventChannel(flutterEngine.getDartExecutor(), EVENT_CHANNEL);
        //设置流的处理器（StreamHandler）来处理 EventChannel 的请求
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                //保存eventSink对象，用来发送消息
                AndroidMethodChannel.this.eventSink = eventSink;
            }

            @Override
            public void onCancel(Object arguments) {

                // Dropping the sink stops later TTS calls from sending events to a stream that
                // Dart has cancelled.
                AndroidMethodChannel.this.eventSink = null;
            }
        });


        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            // The Result of the call being handled; a search keeps its own for its asynchronous answer.
            this.methodResult = result;
            if (call.method.equals("routeLineSearch")) {

                Log.i("routeline", "flutter传的参数 -- " + call.arguments.toString() + "==" + call.arguments.getClass().toString());
                if (call.arguments != null) {
                    // The coordinates must arrive as Dart doubles, which come through as Double,
                    // under the keys slat, slon, dlat and dlon.
                    Map<String, Object> requestData = (Map<String, Object>) call.arguments;
                    try {
                        Double slat = (Double) requestData.get("slat");
                        Double slon = (Double) requestData.get("slon");
                        Double dlat = (Double) requestData.get("dlat");
                        Double dlon = (Double) requestData.get("dlon");
                        // The reply is sent later from the route listener, not here.
                        beginSearch(activity, slat, slon, dlat, dlon);
                    } catch (AMapException e) {
                        e.printStackTrace();
                        Log.i("routeline", "beginSearch -" + e.getErrorMessage());
                    }
                }

            } else if (call.method.equals("mapGeoCode")) {
                // The AMap search classes need privacy consent flags set before they are
                // constructed; beginSearch does the same for the route search.
                ServiceSettings.updatePrivacyShow(activity, true, true);
                ServiceSettings.updatePrivacyAgree(activity, true);
                Map<String, Object> requestData = (Map<String, Object>) call.arguments;
                String address = (String) requestData.get("address");
                geoSearch(address, activity);
            } else if(call.method.equals("checkMicrophoneIsBusy")) {
                // "busy" means another app holds the audio in call or communication mode;
                // otherwise the reply is "success".
                boolean isBusy = checkMicrophoneHolding(activity);
                if(isBusy) {
                    result.success("busy");
                }else {
                    result.success("success");
                }

            } else if (call.method.equals("startRecognizer")) {
                Map<String, Object> jsonObject = (Map<String, Object>) call.arguments;
                String apiKey = (String) jsonObject.get("apiKey");
                String secretKey = (String) jsonObject.get("secretKey");
                String appId = (String) jsonObject.get("appId");
                String type = (String) jsonObject.get("type");

                if (type.equals("baidu") || type.equals("native")) {
                    if (nativeRecognizerTool != null) {
                        // Releasing the old recognizer first keeps two recognizers from running at
                        // the same time.
                        nativeRecognizerTool.destroy();
                    }
                    // The recognizer receives this call's Result and answers Flutter through it
                    // itself.
                    nativeRecognizerTool = new NativeRecognizerTool(activity, flutterEngine, result);
                    nativeRecognizerTool.start();
                } else if (type.equals("microsoft")) {
                }
            } else if (call.method.equals("stopRecognizer")) {
                if (nativeRecognizerTool != null) {
                    nativeRecognizerTool.stop();
                }
                // The reply is true even when no recognizer was ever started.
                result.success(true);

            }else if(call.method.equals("AliTTSStart")){
                // Each AliTTSStart builds a fresh helper and drops the earlier one, and the helper
                // sends the reply for this call.
                mAliTTSUtil =new AliTTSUtil(activity);
                mAliTTSUtil.aliSpeechInit(this.methodResult); // android传值给flutter

            }else if(call.method.equals("AliTTSSendText")){
                Map<String, Object> requestData = (Map<String, Object>) call.arguments;
                String token = (String) requestData.get("token");
                String text = (String) requestData.get("text");
                // The helper replies through this call's Result and streams through eventSink,
                // which may be null if Dart is not listening.
                mAliTTSUtil.sendText(text,token,this.methodResult, eventSink);

            } else if(call.method.equals("AliTTSSendStreamTextEnd")){
                // Ends a streaming session that AliTTSSendStreamText began, then replies true
                // straight away.
                mAliTTSUtil.stopStreamInputTts();
                result.success(true);

            } else if(call.method.equals("AliTTSSendStreamText")){
                Map<String, Object> requestData = (Map<String, Object>) call.arguments;
                String token = (String) requestData.get("token");
                String text = (String) requestData.get("text");
                mAliTTSUtil.sendStreamText(text,token,this.methodResult, eventSink);

            }else if(call.method.equals("AliTTSStop")){
                // AliTTSStop before any AliTTSStart only replies.
                if(mAliTTSUtil != null){
                    mAliTTSUtil.stop();

                }
                result.success(true);

            }

        });
    }

    /**
     * Treats the microphone as taken when the system audio mode shows a phone or VoIP call; a
     * missing AudioManager counts as free.
     */
    private boolean checkMicrophoneHolding(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return false;
        int audioMode = audioManager.getMode();
        return audioMode == AudioManager.MODE_IN_COMMUNICATION || audioMode == AudioManager.MODE_IN_CALL;

    }

    /**
     * 路线规划
     * @param activity
     * @param slat
     * @param slon
     * @param dlat
     * @param dlon
     * @throws AMapException
     */
    public void beginSearch(Context activity, double slat, double slon, double dlat, double dlon) throws AMapException {
        ServiceSettings.updatePrivacyShow(activity, true, true);
        ServiceSettings.updatePrivacyAgree(activity, true);
        // Captured now because a later channel call would overwrite methodResult before the
        // asynchronous answer arrives.
        final MethodChannel.Result result = methodResult;
        RouteSearch mRouteSearch = null;
        try {
            mRouteSearch = new RouteSearch(activity);
        } catch (AMapException e) {
            e.printStackTrace();
            // 向flutter发送error
            result.error(e.getErrorType(), e.getErrorMessage(), e);
            // Returning here means no listener is set, so this call gets exactly one reply: the
            // error.
            return;
        }
        /**
         * 解析规划返回的数据
         */
        mRouteSearch.setOnRoutePlanSearchListener(new RouteSearch.OnRoutePlanSearchListener() {
            @Override
            public void onDriveRoutePlanSearched(DriveRoutePlanResult driveRoutePlanResult, int errorCode) {
                ArrayList<String> stringArrayList = new ArrayList<String>();
                // With no result or no paths, the empty list is still sent, so Flutter always gets
                // one answer.
                if (driveRoutePlanResult != null && driveRoutePlanResult.getPaths() != null
                        && !driveRoutePlanResult.getPaths().isEmpty()) {
                    // Only the first planned path is used.
                    for (DrivePlanStep steps : driveRoutePlanResult.getPaths().get(0).getSteps()
                    ) {
                        // Each step adds the first point of its polyline, so the list has one
                        // "lat,lon" string per step; a step starting at latitude 1.5 and longitude
                        // 2.25 gives "1.5,2.25".
                        LatLonPoint latLonPoint = steps.getPolyline().get(0);
                        stringArrayList.add(latLonPoint.getLatitude() + "," + latLonPoint.getLongitude());
                    }
                }

                // 向flutter发送数据
                result.success(stringArrayList);

            }
        });


        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                new LatLonPoint(slat, slon), new LatLonPoint(dlat, dlon));
        RouteSearch.DrivePlanQuery drivePlanQuery = new RouteSearch.DrivePlanQuery(
                fromAndTo, 1, 1, 48);
        // The search runs asynchronously, and the method returns before the listener fires.
        mRouteSearch.calculateDrivePlanAsyn(drivePlanQuery);

    }

    /**
     * Starts an asynchronous forward geocode of the address; the coordinates are sent to Flutter
     * later as "lat,lon" strings.
     */
    public void geoSearch(String address, Context activity) {
        try {
            geocoderSearch = new GeocodeSearch(activity);
        } catch (AMapException e) {
            // On construction failure the current methodResult gets the error and no search is
            // started.
            e.printStackTrace();
            // 向flutter发送error
            methodResult.error(e.getErrorType(), e.getErrorMessage(), e);
            return;
        }
        // This search's own Result is the one onGeocodeSearched answers.
        final MethodChannel.Result result = methodResult;
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                AndroidMethodChannel.this.onRegeocodeSearched(regeocodeResult, i);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                // Restores this search's Result into the shared field, because the class-level
                // handler replies through methodResult and other calls may have replaced it in the
                // meantime.
                methodResult = result;
                AndroidMethodChannel.this.onGeocodeSearched(geocodeResult, i);
            }
        });
        // name表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
        GeocodeQuery query = new GeocodeQuery(address, null);
        // The answer comes back in onGeocodeSearched through this search's Result.
        geocoderSearch.getFromLocationNameAsyn(query);// 设置异步地理编码请求


    }

    /**
     * 根据经纬度查询返回的地址

     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Reverse-geocode results are only logged; nothing is sent to Flutter.
        Log.i("routeline", "反编码数据返回 -- " + regeocodeResult.getRegeocodeAddress());
    }

    /**
     * 根据地址查询返回的经纬度
     *
     * @param geocodeResult
     * @param i
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        ArrayList<String> stringArrayList = new ArrayList<String>();

        // When the search fails (no result) or nothing matches, an empty list is still sent; each
        // match becomes a "lat,lon" string.
        if (geocodeResult != null && geocodeResult.getGeocodeAddressList().size() > 0) {
            for (GeocodeAddress geocodeAddress :
                    geocodeResult.getGeocodeAddressList()) {
                // Each match adds one string in the same "lat,lon" format as the route points, in
                // the order the search returned them.
                stringArrayList.add(geocodeAddress.getLatLonPoint().getLatitude() + "," + geocodeAddress.getLatLonPoint().getLongitude());


            }
        }
        // Answers through methodResult, so callers must have set it to the intended Result first,
        // as the geocode listener does.
        methodResult.success(stringArrayList);

    }

}
