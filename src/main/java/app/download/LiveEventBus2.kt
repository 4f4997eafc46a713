/*
 * Hands out one shared Channel per string key, created on first request and kept for the life of
 * the process. A Channel counts every setValue. Each observer gets a wrapper that forwards only
 * values set after it subscribed, which drops the current value LiveData would otherwise replay to
 * a new observer. The type argument is an unchecked cast, so asking for one key with two types
 * yields the same channel.
 */
package app.download

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * 进程内的 LiveData 消息总线：同一个 key 对应同一个通道，不区分类型。
 * observe 只收到订阅之后发出的消息（不粘性）；post 可在任意线程调用。
 */
class LiveEventBus2 private constructor() {

    /**
     * Access is guarded by synchronizing on the map itself, so keys can be requested from any
     * thread.
     */
    private val channels = HashMap<String, Channel<Any?>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String, type: Class<T>): Channel<T> = synchronized(channels) {
        channels.getOrPut(key) { Channel() } as Channel<T>
    }

    fun with(key: String): Channel<Any> = with(key, Any::class.java)

    // The same channel under the names other callers use.
    fun <T> get(key: String, type: Class<T>): Channel<T> = with(key, type)

    fun get(key: String): Channel<Any> = with(key)

    fun <T> getLiveData(key: String, type: Class<T>): Channel<T> = with(key, type)

    fun getChannel(key: String): Channel<Any> = with(key)

    /**
     * One key's LiveData. Each observer only gets values set after it subscribed.
     */
    class Channel<T> : MutableLiveData<T>() {
        private var version = 0
        private val wrappers = HashMap<Observer<in T>, Observer<T>>()

        override fun setValue(value: T) {
            // Incremented before super.setValue dispatches, so wrappers already see the new count
            // during delivery. postValue also ends here, on the main thread.
            version++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            val startVersion = version
            // Example: after two sets, version is 2, so a new observer starts at 2. The replayed
            // current value is dropped because 2 > 2 is false, and the next set (3) is delivered.
            val wrapper = Observer<T> { if (version > startVersion) observer.onChanged(it) }
            // Keyed by the caller's observer so removeObserver can find the wrapper that LiveData
            // actually holds.
            wrappers[observer] = wrapper
            super.observe(owner, wrapper)
        }

        override fun removeObserver(observer: Observer<in T>) {
            // LiveData itself removes the wrapper when the owner is destroyed.
            val wrapper = wrappers.remove(observer)
            if (wrapper != null) {
                super.removeObserver(wrapper)
            } else {
                wrappers.entries.removeAll { it.value as Any === observer }
                super.removeObserver(observer)
            }
        }
    }

    companion object {
        private val bus = LiveEventBus2()

        @JvmStatic
        fun get(): LiveEventBus2 = bus

        @JvmStatic
        fun getInstance(): LiveEventBus2 = bus

        fun <T> get(key: String, type: Class<T>): Channel<T> = bus.with(key, type)
    }
}
