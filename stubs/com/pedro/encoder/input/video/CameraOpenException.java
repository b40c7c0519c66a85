// Stand-in for the RTMP camera library's CameraOpenException: a camera could not be opened or switched to.
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
