/*
 * Registers the file reader platform view factory with the engine under a fixed view type.
 * onAttachedToEngine creates the factory and onAttachedToActivity hands it the activity, so the
 * engine attach must come first or the factory is still null when the activity arrives. The method
 * call handler and the detach and reattach callbacks do nothing.
 */
package com.drarenor.athena.atn.alibaba.plugin.filereader;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * file reader
 */
public class FileReaderViewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private FileReaderViewFactory fileReaderViewFactory;

    /**
     * Dart code must use this exact view type string to create a file reader view.
     */
    private String FILE_READER_VIEW_TYPE = "flutter.plugin.native/fileReaderView";

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // StandardMessageCodec decodes the Dart creation arguments into the Map the factory casts.
        fileReaderViewFactory = new FileReaderViewFactory(new StandardMessageCodec());
        binding.getPlatformViewRegistry().registerViewFactory(FILE_READER_VIEW_TYPE, fileReaderViewFactory);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Gives the factory the activity it passes to each new view.
        fileReaderViewFactory.setActivity(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }
}
