/*
 * Callback interface that reports the stream state: idle, thumbnail or live.
 */
package net.ixlavia.cloudcamera.camera.images;

interface StreamProvider
{
    void StreamState(STATE state);

    enum STATE
    {
        IDLE,
        THUMB,
        LIVE
    }
}
