/*
 * Two integer codes, 0 and 1, for the kind of info record.
 */
package app.constant

// 资料类型
class InfoType {
    companion object {
        const val TYPE_0 = 0
        const val TYPE_1 = 1

    }
}
