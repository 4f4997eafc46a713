/*
 * Gives the signed-in user's token, id, profile, coin numbers and one-time guide flags. All of
 * them are stored in the default MMKV instance, so they survive restarts and read back as 0, empty
 * or false before login. Most writes go through the nested CoinManager, and UserSession's own
 * getters mostly delegate to it. Several members are alternative names for the same key. Nothing
 * is cached in memory except CoinManager.fillInToken, so every getter reflects the last write.
 */
package app.config

import app.constant.MMKVKey
import app.oss.analytics.UmengAnalytics
import com.melledor.common.ACZApplication
import com.tencent.mmkv.MMKV

/**
 * 登录会话：当前用户的 token、id、资料、金币数与各类引导标记，全部保存在 MMKV 中（键见 MMKVKey）
 */
object UserSession {

    /**
     * Fetched on each access rather than stored; it is the same default store that DiffCoinManager
     * uses.
     */
    private val kv: MMKV
        get() = MMKV.defaultMMKV()

    /** The same [CoinManager], under the field name the Java callers use. */
    @JvmField
    val coinManager = CoinManager

    fun getUserId(): Long = CoinManager.getUserId()

    val userId: Long
        @JvmName("userIdValue") get() = getUserId()

    /** 学生id即当前用户id */
    val stuId: Long
        get() = CoinManager.getStuId()

    /** 分享链接里的推荐人，即当前用户 */
    fun getReferrerId(): Long = getUserId()

    fun getUserName(): String = CoinManager.getEnglishName()

    fun getPhone(): String = CoinManager.getPhone()

    /** 登录时输入的手机号，请求前即保存 */
    fun setLoginPhone(phone: String) = CoinManager.setPhone(phone)

    fun getFace(): String = CoinManager.getPortrait()

    fun getToken(): String = CoinManager.getToken()

    val accessToken: String
        get() = CoinManager.accessToken

    fun getCoinCount(): Int = CoinManager.getCoinCount()

    val coinCount: Int
        /**
         * Renamed for the same reason as userId: the default getter name getCoinCount would clash
         * with the function.
         */
        @JvmName("coinCountValue") get() = getCoinCount()

    /**
     * getTotalCoin and getTotalCoinCount both return the single stored coinCount; no separate
     * total is kept.
     */
    fun getTotalCoin(): Int = getCoinCount()

    fun getTotalCoinCount(): Int = getCoinCount()

    /** 今日还可获得的金币 */
    fun getTodayCoin(): Int = kv.decodeInt(MMKVKey.remainCoinCountToday, 0)

    /** 每日可获得金币的上限 */
    fun getAddCoin(): Int = kv.decodeInt(MMKVKey.dailyGetCoinLimit, 0)

    /**
     * Star counts live under the plain keys declared below rather than MMKVKey, and read 0 until
     * stored.
     */
    fun getStarCount(): Int = kv.decodeInt(KEY_STAR_COUNT, 0)

    fun getTotalStarCount(): Int = kv.decodeInt(KEY_TOTAL_STAR_COUNT, 0)

    fun getSlogan(): String = CoinManager.getSlogan()

    /** 直播课可提前进入教室的秒数 */
    fun getPreStartSeconds(): Int = kv.decodeInt(MMKVKey.aheadEnterRoomTime, 0)

    /**
     * Reads the same key as getPreStartSeconds, which CoinManager.setAheadEnterRoomTime writes.
     */
    fun getLiveLeadSeconds(): Int = getPreStartSeconds()

    /** 上次关闭/下载的可选更新的 buildId */
    fun getUpdateDialogBuildId(): Int = kv.decodeInt(MMKVKey.showUpdateVersion, 0)

    /**
     * The count and time of the notification prompt are stored by the setters below, and both
     * start at 0.
     */
    fun getNotifyDialogCount(): Int = kv.decodeInt(MMKVKey.checkNotificationTimes, 0)

    fun setNotifyDialogCount(count: Int) {
        kv.encode(MMKVKey.checkNotificationTimes, count)
    }

    fun getNotifyDialogTime(): Long = kv.decodeLong(MMKVKey.checkNotificationDate, 0L)

    fun setNotifyDialogTime(time: Long) {
        kv.encode(MMKVKey.checkNotificationDate, time)
    }

    /** 新手引导（指向"学习"页）未显示过 */
    fun isNeedNewGuide(): Boolean = kv.decodeBool(MMKVKey.showNewGuide, true)

    /**
     * Unlike the other guide flags, this one defaults to true, so the guide counts as needed until
     * false is stored.
     */
    fun setNeedNewGuide(need: Boolean) {
        kv.encode(MMKVKey.showNewGuide, need)
    }

    /** 翻牌题的手势引导 */
    fun isGuideShown(): Boolean = kv.decodeBool(MMKVKey.hasTurnOverCardPrompted, false)

    /**
     * Each guide pair reads and writes one boolean key, and storing false makes that guide
     * eligible again.
     */
    fun setGuideShown(shown: Boolean) {
        kv.encode(MMKVKey.hasTurnOverCardPrompted, shown)
    }

    /** 直播选择题的引导 */
    fun isChoiceGuideShown(): Boolean = kv.decodeBool(MMKVKey.keyHasLiveChoosePrompted, false)

    fun setChoiceGuideShown(shown: Boolean) {
        kv.encode(MMKVKey.keyHasLiveChoosePrompted, shown)
    }

    /** 直播情景题的引导 */
    fun isSceneGuideShown(): Boolean = kv.decodeBool(MMKVKey.keyHasLiveScenePrompted, false)

    fun setSceneGuideShown(shown: Boolean) {
        kv.encode(MMKVKey.keyHasLiveScenePrompted, shown)
    }

    /** 直播点击题的引导 */
    fun isClickGuideShown(): Boolean = kv.decodeBool(MMKVKey.keyHasLiveClickPrompted, false)

    fun setClickGuideShown(shown: Boolean) {
        kv.encode(MMKVKey.keyHasLiveClickPrompted, shown)
    }

    /** 检查课程资源模式：下载有失败时弹出资源检查报告 */
    val isCoinDialogEnabled: Boolean
        get() = kv.decodeBool(MMKVKey.isCheckLessonResourceMode, false)

    /** 登录埋点，参数为登录方式 */
    fun trackLogin(loginType: String) {
        // Sends a "login" event with one parameter, login_type, through UmengAnalytics using the
        // application context.
        UmengAnalytics.trackEventWithParams(ACZApplication.application, "login", mapOf("login_type" to loginType))
    }

    /**
     * These keys share the default MMKV with the MMKVKey entries, so their names must not collide
     * with any of those.
     */
    private const val KEY_STAR_COUNT = "starCnt"
    private const val KEY_TOTAL_STAR_COUNT = "totalStarCnt"
    private const val KEY_LOGIN_TYPE = "login_type"
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_LOGIN_TIME = "login_time"

    /**
     * 用户资料与金币
     */
    object CoinManager {

        /**
         * decodeString is nullable, so a missing token reads as an empty string, which accessToken
         * treats as absent.
         */
        fun getToken(): String = kv.decodeString(MMKVKey.token, "") ?: ""

        fun setToken(token: String) {
            kv.encode(MMKVKey.token, token)
        }

        /** 请求头 access-token 的值：保存的 token，没有时为填写资料中的新用户的 token */
        val accessToken: String
            get() = getToken().ifEmpty { fillInToken }

        /** A new user's token while the fill-in is not saved: kept in memory only, never stored. */
        var fillInToken: String = ""

        /**
         * setAccessToken, saveAccessToken and setToken all write the same token key.
         */
        fun setAccessToken(token: String) = setToken(token)

        fun saveAccessToken(token: String) = setToken(token)

        fun getUserId(): Long = kv.decodeLong(MMKVKey.userId, 0L)

        fun setUserId(userId: Long) {
            kv.encode(MMKVKey.userId, userId)
        }

        fun getStuId(): Long = getUserId()

        /** 个推别名，即用户id */
        fun getAlias(): String = getUserId().toString()

        fun getPhone(): String = kv.decodeString(MMKVKey.phone, "") ?: ""

        fun setPhone(phone: String) {
            kv.encode(MMKVKey.phone, phone)
        }

        fun getSex(): Int = kv.decodeInt(MMKVKey.sex, 0)

        fun setSex(sex: Int) {
            kv.encode(MMKVKey.sex, sex)
        }

        fun getEnglishName(): String = kv.decodeString(MMKVKey.userName, "") ?: ""

        fun setEnglishName(name: String) {
            kv.encode(MMKVKey.userName, name)
        }

        fun getBirthdayDate(): Long = kv.decodeLong(MMKVKey.birthDate, 0L)

        fun setBirthdayDate(date: Long) {
            kv.encode(MMKVKey.birthDate, date)
        }

        fun getPortrait(): String = kv.decodeString(MMKVKey.portrait, "") ?: ""

        fun setPortrait(portrait: String) {
            kv.encode(MMKVKey.portrait, portrait)
        }

        /** 登录方式（1: 手机号登录） */
        fun getLoginType(): Int = kv.decodeInt(KEY_LOGIN_TYPE, 0)

        /**
         * Writes the login_type key that getLoginType reads, despite the different name.
         */
        fun setUserType(type: Int) {
            kv.encode(KEY_LOGIN_TYPE, type)
        }

        /**
         * Stored as the raw string given; it is not parsed here.
         */
        fun setUserInfo(userInfo: String) {
            kv.encode(KEY_USER_INFO, userInfo)
        }

        fun setLoginTime(time: Long) {
            kv.encode(KEY_LOGIN_TIME, time)
        }

        /**
         * Read by UserSession.getCoinCount and its aliases, and 0 before the first save.
         */
        fun getCoinCount(): Int = kv.decodeInt(MMKVKey.coinCount, 0)

        fun setCoinCnt(coinCnt: Int) {
            kv.encode(MMKVKey.coinCount, coinCnt)
        }

        fun saveCoinCount(coinCnt: Int) = setCoinCnt(coinCnt)

        /**
         * Holds the coins remaining for today, which UserSession.getTodayCoin reads back.
         */
        fun setCoinCntRemainToday(count: Int) {
            kv.encode(MMKVKey.remainCoinCountToday, count)
        }

        /**
         * Holds the daily limit, which UserSession.getAddCoin reads back. setDailyCoinCntLimit
         * writes the same key.
         */
        fun setDailyUserCoinCntLimit(limit: Int) {
            kv.encode(MMKVKey.dailyGetCoinLimit, limit)
        }

        fun setDailyCoinCntLimit(limit: Int) = setDailyUserCoinCntLimit(limit)

        /** 最近一次达到金币上限的日期（yyyy-MM-dd，服务器时间） */
        fun getLastCoinDate(): String? = kv.decodeString(MMKVKey.coinLimitTime, null)

        /**
         * Stored as given; getLastCoinDate returns null until this is first called.
         */
        fun setLastCoinDate(date: String) {
            kv.encode(MMKVKey.coinLimitTime, date)
        }

        /** 本次达到上限是否与已记录的日期相同，即今日已提醒过 */
        fun setDateMatched(matched: Boolean) {
            // Writes hasTipCoinToLimitToday, the same flag isCoinLimitShown reads back.
            kv.encode(MMKVKey.hasTipCoinToLimitToday, matched)
        }

        fun isCoinLimitShown(): Boolean = kv.decodeBool(MMKVKey.hasTipCoinToLimitToday, false)

        /**
         * Writes the seconds that getPreStartSeconds and getLiveLeadSeconds read.
         */
        fun setAheadEnterRoomTime(seconds: Int) {
            kv.encode(MMKVKey.aheadEnterRoomTime, seconds)
        }

        fun getSlogan(): String = kv.decodeString(MMKVKey.appSlogan, "") ?: ""

        fun setSlogan(slogan: String?) {
            // A null slogan is stored as an empty string, matching what getSlogan returns when
            // nothing is stored.
            kv.encode(MMKVKey.appSlogan, slogan ?: "")
        }

        /** 记录关闭/下载过的可选更新 */
        fun saveBuildId(buildId: Int) {
            // Writes the key that UserSession.getUpdateDialogBuildId reads.
            kv.encode(MMKVKey.showUpdateVersion, buildId)
        }

        /** 连线题的引导 */
        fun hasShownConnectionGuide(): Boolean = kv.decodeBool(MMKVKey.hasConnectionQuestionPrompted, false)

        fun setConnectionGuideShown(shown: Boolean) {
            kv.encode(MMKVKey.hasConnectionQuestionPrompted, shown)
        }

        /** 听音选图题的手势引导 */
        fun isHandGesturesGuideShown(): Boolean = kv.decodeBool(MMKVKey.hasListenAndChoosePrompted, false)

        fun setHandGesturesGuideShown(shown: Boolean) {
            kv.encode(MMKVKey.hasListenAndChoosePrompted, shown)
        }
    }
}
