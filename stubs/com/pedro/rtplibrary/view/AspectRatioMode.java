// Stand-in for the RTMP camera library's AspectRatioMode: how the preview fills its view.
package com.pedro.rtplibrary.view;

public enum AspectRatioMode {
    Adjust, Fill
}
