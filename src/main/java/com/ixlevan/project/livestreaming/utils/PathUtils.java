package com.ixlevan.project.livestreaming.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class PathUtils {

    /**
     * The folder recordings go to: Movies/LiveStreaming on the shared storage.
     */
    public static File getRecordPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "LiveStreaming");
    }

    /**
     * Tells the media scanner about a finished file so the gallery lists it.
     */
    public static void updateGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
