package app.utils2

/**
 * Any transport other than Wi-Fi or cellular is reported as NONE.
 */
enum class NetworkType {
    /**
     * Code constant indicating the device is not connected to a network.
     */
    NONE,

    /**
     * Code constant indicating the device is connected using Wi-Fi.
     */
    WIFI,

    /**
     * Code constant indicating the device is connected using the Mobile network.
     */
    MOBILE
}
