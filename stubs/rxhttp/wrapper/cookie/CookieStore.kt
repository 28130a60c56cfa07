// Stand-in for the RxHttp library, written for this app: an OkHttp CookieJar that keeps persistent cookies in a file.
package rxhttp.wrapper.cookie

import java.io.File
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** The file holds one persistent cookie a line: its domain, a tab, then the cookie in Set-Cookie form. */
class CookieStore(private val file: File) : CookieJar {
    private val cookies: MutableList<Cookie> = if (file.isFile) {
        file.readLines().mapNotNull { line ->
            val domain = line.substringBefore('\t')
            Cookie.parse(HttpUrl.Builder().scheme("http").host(domain).build(), line.substringAfter('\t'))
        }.toMutableList()
    } else {
        mutableListOf()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies.add(cookie)
        }
        removeExpired()
        file.parentFile?.mkdirs()
        file.writeText(this.cookies.filter { it.persistent }.joinToString("") { "${it.domain}\t$it\n" })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        removeExpired()
        return cookies.filter { it.matches(url) }
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt < now }
    }
}
