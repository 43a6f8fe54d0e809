/*
 * Shows a generated app in a WebView, taking either inline HTML or a URL from the launching
 * intent. JavaScript and DOM storage are turned on, while file and content access are turned off.
 * The client cancels every navigation the page itself starts, so the loaded page stays on screen.
 * If neither extra is present, the activity shows a message and closes.
 */
package com.qualevel.agent

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Запуск созданного приложения во встроенном WebView.
 * HTML или адрес передаются через Intent; переходы по ссылкам не выполняются,
 * доступ к файлам запрещён.
 */
class AppRunnerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_HTML = "html"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        // Базовый адрес, с которым загружается HTML приложения.
        const val APP_ORIGIN = "https://app.atlas.local/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_runner)

        // A missing or blank title extra falls back to the runner_title string.
        findViewById<TextView>(R.id.runner_title).text =
            intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { getString(R.string.runner_title) }
        findViewById<TextView>(R.id.runner_back).setOnClickListener { finish() }

        val web = findViewById<WebView>(R.id.runner_web)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Масштабируем страницу под ширину экрана.
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
        }
        web.webViewClient = object : WebViewClient() {
            // Переходы по ссылкам не выполняем — приложение остаётся внутри.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        }

        val html = intent.getStringExtra(EXTRA_HTML)
        val url = intent.getStringExtra(EXTRA_URL)
        when {
            // This branch is checked first, so HTML wins when both extras are set. The HTML is
            // passed through Viewport.fit and loaded with APP_ORIGIN as its base URL, which
            // relative links and web storage resolve against.
            !html.isNullOrBlank() -> web.loadDataWithBaseURL(
                APP_ORIGIN, Viewport.fit(html), "text/html", "utf-8", null
            )
            !url.isNullOrBlank() -> web.loadUrl(url)
            else -> findViewById<TextView>(R.id.runner_back).post {
                Toast.makeText(this, R.string.result_no_code, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }
}
