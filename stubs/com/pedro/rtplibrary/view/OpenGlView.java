// Stand-in for the RTMP camera library's OpenGlView: the SurfaceView the camera previews into.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {
    private boolean keepAspectRatio;
    private AspectRatioMode aspectRatioMode = AspectRatioMode.Adjust;

    public OpenGlView(Context context) {
        super(context);
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setAspectRatioMode(AspectRatioMode aspectRatioMode) {
        this.aspectRatioMode = aspectRatioMode;
    }
}
