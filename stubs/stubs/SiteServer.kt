// Stand-in for the content sites the app fetches from (ximalaya, qingting, kuwo, lanren, 365ting,
// tingshuwang, huanting, bilibili, ipplus360, the drive-search sites, search-api.example): one
// HTTP/HTTPS server on 127.0.0.1:80 and :443 that picks a route set by the Host header and answers
// from the catalogue stubs/sites.json, filtered and paged by the request's own parameters. Any
// path ending in an audio or image extension gets a short silent WAV or a plain cover, on every
// host. The JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate
// through stubs/truststore.p12; the key pair is in stubs/sites.p12 (password "changeit"). A new
// host name goes into stubs/hosts and into the certificate's SAN list (keytool -genkeypair
// -alias sites -keyalg RSA -validity 36500 -storetype PKCS12 -dname CN=sites -ext SAN=dns:…).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SiteServer {
    /** One request: host without port, path, and the query and form parameters. */
    class Req(val ex: HttpExchange, val https: Boolean) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path: String = ex.requestURI.path
        val params = HashMap<String, String>()
        val base get() = (if (https) "https://" else "http://") + host

        init {
            parse(ex.requestURI.rawQuery)
            if (ex.requestMethod == "POST") parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        }

        private fun parse(s: String?) = s?.split('&')?.filter { '=' in it }?.forEach {
            params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        /** The first of these parameters that the request carries. */
        fun p(vararg names: String): String? = names.firstNotNullOfOrNull { params[it] }
        fun int(vararg names: String): Int? = p(*names)?.toIntOrNull()
    }

    /** Route sets by host name; a handler answers JSONObject/JSONArray, HTML or plain text, or null for 404. */
    val routes = LinkedHashMap<String, (Req) -> Any?>()
    var defaultRoutes: (Req) -> Any? = ::htmlSite

    fun addRoutes(handler: (Req) -> Any?, vararg hosts: String) = hosts.forEach { routes[it] = handler }

    val dir = File(System.getProperty("stubs.dir", "stubs"))
    val data by lazy { JSONObject(File(dir, "sites.json").readText()) }
    fun list(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Synchronized
    fun start() {
        // The flag is a system property, so a second class loader (another Robolectric sandbox)
        // sees the server already running.
        if (System.getProperty("stubs.siteServer") != null) return
        val pool = Executors.newCachedThreadPool { Thread(it, "SiteServer").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 50)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "sites.p12")).use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        http.createContext("/") { serve(Req(it, false)) }
        https.createContext("/") { serve(Req(it, true)) }
        listOf(http, https).forEach { it.executor = pool; it.start() }
        System.setProperty("stubs.siteServer", "started")
    }

    private fun serve(r: Req) = r.ex.use { ex ->
        val ext = r.path.substringAfterLast('.', "").lowercase()
        val answer: Any? = try {
            when (ext) {
                "mp3", "m4a", "aac", "wav" -> wav
                "jpg", "jpeg", "png", "webp", "gif" -> cover
                else -> (routes[r.host] ?: defaultRoutes)(r)
            }
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
        val (type, body) = when (answer) {
            null -> "text/plain" to "not found".toByteArray()
            wav -> "audio/wav" to wav
            mpa -> "audio/mpeg" to mpa
            cover -> "image/png" to cover
            is JSONObject, is JSONArray -> "application/json; charset=utf-8" to answer.toString().toByteArray()
            else -> (if (answer.toString().startsWith("<")) "text/html; charset=utf-8" else "text/plain; charset=utf-8") to answer.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        ex.responseBody.write(body)
    }

    /** Two seconds of silence, 8 kHz mono 16-bit PCM. */
    val wav: ByteArray by lazy {
        val n = 32000
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(n, 4); out.write(ByteArray(n))
        out.toByteArray()
    }

    /** About a second of silence: 28 MPEG-1 Layer III frames (32 kbit/s, 32 kHz, mono) of zero side info and data. */
    val mpa: ByteArray by lazy {
        ByteArray(28 * 144).also { for (i in it.indices step 144) { it[i] = -1; it[i + 1] = -5; it[i + 2] = 0x18; it[i + 3] = -64 } }
    }

    /** A plain solid cover. */
    val cover: ByteArray by lazy {
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, 0x8899cc)
        ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- catalogue queries ----

    private val kwNames = arrayOf("keyword", "kw", "all", "key", "k", "q", "wd", "searchword", "s", "query")

    /** Albums (books and operas) of a source: by keyword when one is asked, by category id, by source letter. */
    fun albums(r: Req, src: Char): List<JSONObject> {
        val kw = r.p(*kwNames)?.trim()
        val cat = r.p("categoryId", "classify", "cat", "catId", "tagId") ?: Regex("/(?:category|list)/(\\w+)").find(r.path)?.groupValues?.get(1)
        return list("albums").filter { a ->
            (a.optString("src").let { it.isEmpty() || src in it }) &&
                (kw == null || kw.isNotEmpty() && listOf("title", "author", "anchor").any { a.getString(it).contains(kw) }) &&
                (cat == null || cat == "0" || cat == "" || a.getString("cat") == cat)
        }
    }

    fun album(id: String?) = list("albums").firstOrNull { it.getString("id") == id }

    /** One page of a list: "pn" counts from 0, the other page parameters from 1. */
    fun <T> List<T>.paged(r: Req, size: Int = 20): List<T> {
        val n = r.int("rn", "size", "pageSize", "pagesize", "rows", "ps", "limit") ?: size
        val page = r.int("pn")?.plus(1) ?: r.int("page", "pageNum", "pageNo", "p") ?: Regex("/page/(\\d+)").find(r.path)?.groupValues?.get(1)?.toInt() ?: 1
        return drop((page - 1) * n).take(n)
    }

    fun chapters(a: JSONObject) = (1..a.getInt("n")).map { "%s%03d".format(a.getString("id"), it) to "${a.getString("title")} 第${it}集" }
    fun coverUrl(id: String) = "https://pic.huanting.cc/cover/$id.jpg"
    fun audioUrl(r: Req, id: String) = "${r.base}/audio/$id.mp3"
    fun arr(items: List<JSONObject>) = JSONArray(items)
    fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    // ---- route sets ----

    /** search.kuwo.cn r.s (album list/search, album info, music search), antiserver.kuwo.cn (play URL), m.kuwo.cn (lyrics, LRC). */
    fun kuwo(r: Req): Any? {
        val rid = r.p("rid", "musicId")?.removePrefix("MUSIC_")
        if (r.host.startsWith("antiserver")) return rid?.let { audioUrl(r, it) }
        if (r.host.startsWith("m.")) {
            val s = list("songs").firstOrNull { it.getString("id") == rid } ?: return null
            val lines = listOf(s.getString("name"), s.getString("artist"), s.getString("album"), "♪")
            // LRC text, one "[mm:ss.xx]" line every half second, as PlayerManager.loadLyricsForPlayback reads it.
            return lines.mapIndexed { i, l -> "[00:%05.2f]%s".format(i * 0.5, l) }.joinToString("\n")
        }
        r.p("albumid")?.let { id ->
            val a = album(id) ?: return obj("musiclist" to JSONArray())
            return obj("name" to a["title"], "artist" to a["anchor"], "img" to coverUrl(id), "songnum" to a["n"],
                "musiclist" to arr(chapters(a).paged(r, 50).map { (cid, t) ->
                    obj("id" to cid, "name" to t, "artist" to a["anchor"], "pic120" to coverUrl(id), "url" to audioUrl(r, cid))
                }))
        }
        if (r.p("ft") == "music") {
            val kw = r.p(*kwNames) ?: ""
            val songs = list("songs").filter { kw.isNotEmpty() && (it.getString("name").contains(kw) || it.getString("artist").contains(kw)) }
            return obj("TOTAL" to songs.size.toString(), "abslist" to arr(songs.paged(r).map {
                val id = it.getString("id")
                obj("MUSICRID" to "MUSIC_$id", "DC_TARGETID" to id, "SONGNAME" to it["name"], "ARTIST" to it["artist"], "ALBUM" to it["album"],
                    "web_albumpic_short" to "120/s3s/0/$id.jpg", "url" to "http://antiserver.kuwo.cn/anti.s?type=convert_url&format=mp3&response=url&rid=MUSIC_$id",
                    "lrc" to "http://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=$id")
            }))
        }
        val found = albums(r, 'k')
        return obj("data" to obj("total" to found.size, "data" to arr(found.paged(r).map {
            obj("albumName" to it["title"], "albumId" to it["id"], "coverImg" to coverUrl(it.getString("id")), "artistName" to it["anchor"],
                "title" to it["intro"], "songTotal" to it["n"].toString(), "finished" to if (it.getBoolean("done")) "1" else "0")
        })))
    }

    /** m.ximalaya.com radio search/categories/locations and album search; mobile.ximalaya.com album tracks. */
    fun ximalaya(r: Req): Any? {
        Regex("/album/track/(\\w+)/\\w+/(\\d+)/(\\d+)").find(r.path)?.destructured?.let { (id, page, size) ->
            val a = album(id) ?: return obj("ret" to 0, "tracks" to obj("list" to JSONArray(), "totalCount" to 0))
            val all = chapters(a)
            val n = size.toInt()
            return obj("ret" to 0, "album" to obj("albumId" to id, "title" to a["title"], "coverSmall" to coverUrl(id), "nickname" to a["anchor"], "tracks" to all.size),
                "tracks" to obj("pageId" to page.toInt(), "pageSize" to n, "maxPageId" to (all.size + n - 1) / n, "totalCount" to all.size,
                    "list" to arr(all.drop((page.toInt() - 1) * n).take(n).map { (cid, t) ->
                        obj("trackId" to cid, "title" to t, "playUrl64" to audioUrl(r, cid), "playUrl32" to audioUrl(r, cid), "coverSmall" to coverUrl(id), "duration" to 2, "nickname" to a["anchor"])
                    })))
        }
        when {
            r.path.endsWith("/categories") -> return obj("categories" to arr(list("radioCats").map { obj("name" to it["name"], "categoryId" to it["id"]) }))
            r.path.endsWith("/locations") -> return obj("categories" to arr(list("locations").map { obj("name" to it["name"], "categoryId" to it["id"], "img" to coverUrl(it.getString("id"))) }))
            r.path.endsWith("/radio-first-page-app/search") -> {
                val loc = r.p("locationId").takeUnless { it == "0" || it.isNullOrEmpty() }
                val cat = r.p("categoryId").takeUnless { it == "0" || it.isNullOrEmpty() }
                val kw = r.p(*kwNames)
                return arr(list("stations").filter { (loc == null || it["loc"] == loc) && (cat == null || it["cat"] == cat) && (kw == null || it.getString("title").contains(kw)) }.paged(r).map {
                    val id = it.getString("id")
                    obj("uid" to id, "title" to it["title"], "cover" to coverUrl(id), "intro" to it["intro"])
                })
            }
        }
        val found = albums(r, 'x')
        return obj("data" to obj("result" to obj("response" to obj("numFound" to found.size, "docs" to arr(found.paged(r).map {
            obj("id" to it["id"], "title" to it["title"], "cover_path" to "//pic.huanting.cc/cover/${it["id"]}.jpg", "nickname" to it["anchor"],
                "tracks" to it["n"], "finished" to it["done"], "intro" to it["intro"])
        })))))
    }

    /** webapi.qingting.fm: local stations by region, channel info, programme list and programme, search. */
    fun qingting(r: Req): Any? {
        Regex("/radiopage/list/(\\w+)").find(r.path)?.let { m ->
            return obj("data" to arr(list("stations").filter { it["loc"] == m.groupValues[1] }.map {
                val id = it.getString("id")
                obj("content_type" to "channel", "content" to obj("id" to id, "title" to it["title"], "thumb" to coverUrl(id),
                    "description" to it["intro"]))
            }))
        }
        Regex("/channels/(\\w+)(/programs(?:/(\\w+))?)?").find(r.path)?.destructured?.let { (id, programs, pid) ->
            val a = album(id)
            val progs = a?.let { chapters(it) } ?: emptyList()
            if (pid.isNotEmpty()) return progs.firstOrNull { it.first == pid }?.let { (cid, t) ->
                obj("programInfo" to obj("id" to cid, "title" to t, "duration" to 2, "audioUrl" to audioUrl(r, cid)))
            }
            if (programs.isNotEmpty()) return obj("code" to 0, "total" to progs.size, "programs" to arr(progs.paged(r, 30).map { (cid, t) -> obj("programId" to cid, "title" to t, "duration" to 2) }))
            val st = list("stations").firstOrNull { it["id"] == id }
            return obj("channel" to obj("id" to id, "title" to (a ?: st ?: return null)["title"], "thumb" to coverUrl(id), "description" to (a ?: st)!!["intro"],
                "podcaster" to a?.get("anchor"), "program_count" to progs.size, "version" to "1"))
        }
        val found = albums(r, 'q')
        return obj("data" to obj("data" to obj("total" to found.size, "docs" to arr(found.paged(r).map {
            obj("id" to it["id"], "title" to it["title"], "cover" to coverUrl(it.getString("id")), "podcaster" to it["anchor"], "program_count" to it["n"].toString())
        }))))
    }

    /**
     * live.xmcdn.com: a station's live stream, an HLS playlist that slides by one segment a second
     * (all segments the same silent MPEG audio).
     */
    fun xmLive(r: Req): Any? {
        val (id, ext) = Regex("/live/(\\w+)/\\w+\\.(m3u8|mpa)").find(r.path)?.destructured ?: return null
        if (list("stations").none { it["id"] == id }) return null
        if (ext == "mpa") return mpa
        val seq = System.currentTimeMillis() / 1000
        return "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$seq\n#EXTINF:1.008,\n${r.base}/live/$id/$seq.mpa\n"
    }

    /** app.365ting.com: chapters of a book, search, book list by category. */
    fun ting365(r: Req): Any? {
        r.p("bookId")?.let { id ->
            val a = album(id) ?: return obj("data" to obj("list" to JSONArray(), "total" to 0))
            val all = chapters(a).let { if (r.p("sort") == "desc") it.reversed() else it }
            return obj("data" to obj("total" to all.size, "list" to arr(all.paged(r, 30).map { (cid, t) ->
                obj("chapterId" to cid, "chapterName" to t, "coverUrl" to coverUrl(id), "chapterUrl" to audioUrl(r, cid))
            })))
        }
        val found = albums(r, 'z')
        if (r.p(*kwNames) != null) return obj("data" to obj("bookData" to arr(found.paged(r).map {
            obj("id" to it["id"], "bookTitle" to it["title"], "bookImage" to coverUrl(it.getString("id")), "bookAnchor" to it["anchor"], "count" to it["n"].toString(), "bookDesc" to it["intro"])
        })))
        return obj("data" to obj("total" to found.size, "list" to arr(found.paged(r).map {
            obj("id" to it["id"], "bookTitle" to it["title"], "bookImage" to coverUrl(it.getString("id")), "bookAnchor" to it["anchor"],
                "bookDesc" to it["intro"], "bookUpdateStatus" to if (it.getBoolean("done")) "1" else "0")
        })))
    }

    /** m.lrts.me (lanren): chapters of a book, search, free book list by category (bookid: a book page, served as htmlSite does). */
    fun lanren(r: Req): Any? {
        if (r.path.startsWith("/book/")) return htmlSite(r)
        r.p("bookId", "albumId", "id")?.let { id ->
            val a = album(id) ?: return obj("data" to obj("list" to JSONArray()))
            return obj("data" to obj("total" to a["n"], "list" to arr(chapters(a).paged(r, 50).mapIndexed { i, (cid, t) ->
                obj("id" to cid, "name" to t, "section" to i + 1, "url" to audioUrl(r, cid))
            })))
        }
        val found = albums(r, 'l')
        if (r.p(*kwNames) != null) return obj("data" to obj("bookResult" to obj("count" to found.size, "list" to arr(found.paged(r).map {
            obj("id" to it["id"], "name" to it["title"], "cover" to coverUrl(it.getString("id")), "announcer" to it["anchor"], "sections" to it["n"].toString())
        }))))
        return obj("data" to obj("collectsarray" to arr(found.paged(r).map {
            obj("bookid" to "${r.base}/book/${it["id"]}.html", "bookname" to it["title"], "bookpic" to coverUrl(it.getString("id")), "announcer" to it["anchor"], "profile" to it["intro"])
        })))
    }

    /** api.bilibili.com: search (videos are the 12th result group), video detail with pages, play URL. */
    fun bili(r: Req): Any? {
        val id = r.p("bvid")?.removePrefix("BV")
        if (r.path.endsWith("/playurl")) return obj("code" to 0, "data" to obj("durl" to arr(listOf(obj("url" to audioUrl(r, r.p("cid") ?: id ?: "0"))))))
        // A path ending in /view also gets its fields under data.View here, while Bilibili's view
        // API returns them directly under data; only view/detail nests them in View.
        if (r.path.endsWith("/detail") || r.path.endsWith("/view")) {
            val a = album(id) ?: return obj("code" to -404, "message" to "啥都木有")
            return obj("code" to 0, "data" to obj("View" to obj("bvid" to "BV$id", "title" to a["title"], "pic" to coverUrl(id!!), "owner" to obj("name" to a["anchor"]),
                "pages" to arr(chapters(a).mapIndexed { i, (cid, t) -> obj("cid" to cid, "page" to i + 1, "part" to t, "duration" to 2) }))))
        }
        val groups = List(11) { obj("result_type" to "group$it", "data" to JSONArray()) } + obj("result_type" to "video", "data" to arr(albums(r, 'b').paged(r).map {
            obj("bvid" to "BV${it["id"]}", "title" to "<em class=\"keyword\">${it["title"]}</em>", "pic" to "//pic.huanting.cc/cover/${it["id"]}.jpg",
                "author" to it["anchor"], "play" to "1000", "count" to it["n"].toString())
        }))
        return obj("code" to 0, "data" to obj("result" to arr(groups)))
    }

    /** search-api.example / api.example search_api.php: hot words of a search type, narrowed by a keyword. */
    fun hotWords(r: Req): Any {
        val words = when (r.p("type")) {
            "电台" -> list("stations").map { it.getString("title") }
            "音乐" -> list("songs").map { it.getString("name") }
            "戏曲" -> list("albums").filter { it["cat"] == "9" }.map { it.getString("title").substringBefore(' ') }.distinct()
            else -> list("albums").filter { it["cat"] != "9" }.map { it.getString("title") }
        }
        val kw = r.p(*kwNames) ?: ""
        return obj("code" to 200, "data" to JSONArray(words.filter { it.contains(kw) }.paged(r, 10)))
    }

    /**
     * Every other host (tingshuwang, the config's HTML book sites, the drive-search sites): a book
     * list (search by keyword, category, page), a book page with its chapters, a play page.
     */
    fun htmlSite(r: Req): Any? {
        Regex("/play/(\\w+)/(\\d+)\\.html").find(r.path)?.destructured?.let { (id, n) ->
            val (cid, t) = chapters(album(id) ?: return null).getOrNull(n.toInt() - 1) ?: return null
            return "<html><head><title>$t</title></head><body><h1>$t</h1><audio id=\"player\" src=\"${audioUrl(r, cid)}\"></audio></body></html>"
        }
        Regex("/book/(\\w+)\\.html").find(r.path)?.let { m ->
            val a = album(m.groupValues[1]) ?: return null
            val items = chapters(a).mapIndexed { i, (cid, t) -> "<li><a href=\"${r.base}/play/${a["id"]}/${i + 1}.html\" data-src=\"${audioUrl(r, cid)}\">$t</a></li>" }
            return "<html><head><title>${a["title"]}</title></head><body><h1 class=\"entry-title\">${a["title"]}</h1><p class=\"author\">${a["anchor"]}</p>" +
                "<p class=\"intro\">${a["intro"]}</p><ul class=\"chapters\">${items.joinToString("")}</ul></body></html>"
        }
        val books = albums(r, 'h').paged(r).joinToString("") {
            val url = "${r.base}/book/${it["id"]}.html"
            "<div class=\"thumbs-b\"><a class=\"thumbs-back\" href=\"$url\" data-src=\"${coverUrl(it.getString("id"))}\"></a>" +
                "<h2 class=\"entry-title\"><a href=\"$url\">${it["title"]} | ${it["anchor"]}</a></h2><p class=\"author\">${it["anchor"]}</p>" +
                "<p class=\"status\">${if (it.getBoolean("done")) "已完结" else "连载中"}</p><p class=\"intro\">${it["intro"]}</p></div>"
        }
        return "<html><head><title>${r.host}</title></head><body><div class=\"list\">$books</div></body></html>"
    }

    init {
        addRoutes(::kuwo, "search.kuwo.cn", "antiserver.kuwo.cn", "m.kuwo.cn")
        addRoutes(::ximalaya, "m.ximalaya.com", "mobile.ximalaya.com", "www.ximalaya.com")
        addRoutes(::qingting, "webapi.qingting.fm", "search.qingting.fm")
        addRoutes(::xmLive, "live.xmcdn.com")
        addRoutes(::ting365, "app.365ting.com")
        addRoutes(::lanren, "m.lrts.me")
        addRoutes(::bili, "api.bilibili.com")
        addRoutes(::hotWords, "search-api.example", "api.example")
        addRoutes({ obj("code" to "Success", "name" to list("locations")[0]["name"], "locationId" to list("locations")[0]["id"]) }, "www.ipplus360.com")
    }
}
