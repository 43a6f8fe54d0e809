package com.qualevel.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Мини-загрузчик картинок с in-memory кэшем. Колбэк получает null, если загрузить не удалось. */
object ImageLoader {
    private const val CONNECT_MS = 15000
    private const val READ_MS = 20000
    /**
     * At most two downloads run at once.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /** Holds up to an eighth of the heap in decoded bytes; the least recently used go first. */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun load(url: String, onReady: (Bitmap?) -> Unit) {
        // A cache hit calls onReady right away on the caller's thread. A miss calls it later on
        // the main thread.
        synchronized(cache) { cache[url] }?.let { return onReady(it) }
        pool.execute {
            val bmp = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = CONNECT_MS
                conn.readTimeout = READ_MS
                conn.instanceFollowRedirects = true
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            // Failed loads are not cached, so the same URL is tried again next time.
            if (bmp != null) {
                synchronized(cache) { cache.put(url, bmp) }
            }
            main.post { onReady(bmp) }
        }
    }
}
