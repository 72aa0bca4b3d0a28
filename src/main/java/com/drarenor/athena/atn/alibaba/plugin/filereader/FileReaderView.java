/*
 * Wraps a TBS reader view as a Flutter platform view that shows one local file. The constructor
 * asks the reader whether it can open the given extension and opens the file only if so, passing
 * the app cache directory as its temp path; otherwise the view stays empty.
 */
package com.drarenor.athena.atn.alibaba.plugin.filereader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tencent.smtt.sdk.TbsReaderView;

import io.flutter.plugin.platform.PlatformView;

public class FileReaderView implements PlatformView {

    private TbsReaderView tbsReaderView;

    public FileReaderView(Activity activity, String filePath, String extension){
        tbsReaderView = new TbsReaderView(activity, new TbsReaderView.ReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object result) {

            }
        });
        // Returns false for an unsupported extension, which skips openFile.
        boolean preOpen = tbsReaderView.preOpen(extension, false);
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("tempPath", activity.getCacheDir().getPath());

        if (preOpen) {
            tbsReaderView.openFile(bundle);
        }
    }

    @Override
    public View getView() {
        return tbsReaderView;
    }

    @Override
    public void dispose() {
        if(tbsReaderView!=null){
            // Stops the reader when Flutter disposes the view.
            tbsReaderView.onStop();
        }
    }

}
