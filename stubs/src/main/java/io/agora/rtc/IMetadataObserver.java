// Stand-in for the Agora RTC SDK (io.agora.rtc, not served here): the media-metadata observer the app
// registers. The stand-in engine carries no media, so it never delivers metadata.
package io.agora.rtc;

public interface IMetadataObserver {
    byte[] onReadyToSendMetadata(long timeStampMs);

    int getMaxMetadataSize();

    void onMetadataReceived(byte[] buffer, int uid, long timeStampMs);
}
