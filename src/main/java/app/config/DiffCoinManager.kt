/*
 * Keeps one boolean in the default MMKV under MMKVKey.hasFillBlanksPrompted; isNoCoin reads it and
 * stays false until setHandGuideShown(true) writes it.
 */
package app.config

import app.constant.MMKVKey
import com.tencent.mmkv.MMKV

/**
 * 填空题的手势引导标记：显示过一次后 isNoCoin() 为 true，不再显示
 */
object DiffCoinManager {

    fun setHandGuideShown(shown: Boolean) {
        MMKV.defaultMMKV().encode(MMKVKey.hasFillBlanksPrompted, shown)
    }

    fun isNoCoin(): Boolean = MMKV.defaultMMKV().decodeBool(MMKVKey.hasFillBlanksPrompted, false)
}
