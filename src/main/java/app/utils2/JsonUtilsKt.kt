/*
 * Wraps one shared Gson instance in top-level and extension helpers that turn objects into JSON
 * and parse JSON from strings or readers. The @JvmName variants give Java callers plain static
 * names that do not clash with the extension functions.
 */
package app.utils2

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.Reader

/**
 * 单例Gson实例
 */
val gson = Gson()

@JvmName("gsonInstance")
fun getGson(): Gson = gson

/**
 * 将任意对象序列化成json字符串
 */
fun Any.toJson(): String = gson.toJson(this)

@JvmName("toJsonOf")
fun toJson(any: Any?): String = gson.toJson(any)

/**
 * 将JsonElement序列化成json字符串
 */
fun JsonElement.toJson(): String = gson.toJson(this)

/**
 * 将json数据解析成实体Bean
 */
fun <T> String.parseJson(clazz: Class<T>): T {
    return gson.fromJson(this, clazz)
}
@JvmName("parseJsonOf")
fun <T> parseJson(json: String, clazz: Class<T>): T = json.parseJson(clazz)

fun <T> Reader.parseJson(clazz: Class<T>): T {
    return gson.fromJson(this,clazz)
}

/**
 * The anonymous TypeToken subclass captures the reified T with its generic arguments, so types
 * such as List<Foo> parse without losing their element type.
 */
inline fun <reified T> String.parseJsonByType(): T {
    return gson.fromJson(this, object : TypeToken<T>() {}.type)
}

inline fun <reified T> String.parseJson(): T = parseJsonByType()

inline fun <reified T> Reader.parseJsonByType(): T {
    return gson.fromJson(this, object : TypeToken<T>() {}.type) //用于解析泛型类型数据
}
