/*
 * Decodes the image file named by the "filePath" argument with BitmapFactory and writes it as a
 * PNG beside the original, replying over the "dw_image_converter" channel with the new path.
 * onAttachedToEngine must register the handler before any call can arrive. Only "convertHEICToPNG"
 * is served; any other method name gets notImplemented.
 */
package com.drarenor.enterprise.athena.atn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageConverterChannel implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "dw_image_converter");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("convertHEICToPNG")) {
            String filePath = call.argument("filePath");
            try {
                // Decode or write failures come back as IOException and are reported to Dart as
                // the "conversion_failed" error instead of a path.
                String convertedPath = convertHEICToPNG(filePath);
                result.success(convertedPath);
            } catch (IOException e) {
                result.error("conversion_failed", "HEIC to PNG conversion failed", e);
            }
        } else {
            result.notImplemented();
        }
    }

    private String convertHEICToPNG(String filePath) throws IOException {
        // HEIC解码
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // decodeFile returns null when the bytes cannot be decoded; turning that into an
        // IOException sends it down the same error reply as a write failure.
        if (bitmap == null) {
            throw new IOException("Failed to decode HEIC file");
        }

        // 构建输出路径
        String pngPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".png";
        File pngFile = new File(pngPath);
        // try-with-resources closes the stream even if compress or flush throws.
        try (FileOutputStream outputStream = new FileOutputStream(pngFile)) {
            // 转换为PNG并写入到文件中
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        }

        return pngPath;
    }


}
