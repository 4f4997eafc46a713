// Stand-in for the Agora RTC SDK 2.x/3.x (io.agora.rtc, not served here): the constants the app passes.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
}
