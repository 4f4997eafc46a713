/*
 * Integer codes for AI-lesson practice link types; the values run from 201 through 211, then 215,
 * so the codes are not contiguous.
 */
package app.constant

// ai 课程练习类型
class DalvaLorLinkType {
    companion object {

        const val TYPE_201 = 201
        const val TYPE_202 = 202
        const val TYPE_203 = 203
        const val TYPE_204 = 204
        const val TYPE_205 = 205
        const val TYPE_206 = 206
        const val TYPE_207 = 207
        const val TYPE_208 = 208
        const val TYPE_209 = 209
        const val TYPE_210 = 210
        const val TYPE_211 = 211
        /**
         * 212 to 214 are not defined here, so any code in that range has no constant.
         */
        const val TYPE_215 = 215

    }
}
