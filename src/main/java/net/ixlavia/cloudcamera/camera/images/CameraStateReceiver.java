package net.ixlavia.cloudcamera.camera.images;

/**
 * Implemented by classes that must react when the camera view or recording state changes.
 */
public interface CameraStateReceiver {
    /**
     * Update the view state.
     *
     * @param viewState the new view state.
     */
    abstract void ChangeViewState(boolean viewState);

    /**
     * Update the record state to indicate if images are being recorded
     *
     * @param recordState indicates if starting or ending recording.
     */
    abstract void ChangeRecordState(boolean recordState);
}
