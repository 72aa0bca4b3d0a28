/*
 * Builds a FileReaderView for each platform view request, reading filePath and extension from the
 * creation map decoded by the codec. The Activity handed to each view comes from setActivity, so
 * that call must come before create, since the view reads the activity's cache directory.
 */
package com.drarenor.athena.atn.alibaba.plugin.filereader;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class FileReaderViewFactory extends PlatformViewFactory {

    private Activity activity;

    public FileReaderViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The creation arguments arrive as a map; a missing key yields a null path or extension.
        Map<String, Object> params = (Map<String, Object>) args;
        String filePath = (String) params.get("filePath");
        String extension = (String) params.get("extension");
        return new FileReaderView(activity, filePath, extension);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
