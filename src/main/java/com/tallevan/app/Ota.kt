/*
 * Checks an update server for a newer web bundle, downloads it, verifies it and installs it as an
 * overlay directory next to the assets baked into the app. prepareAsync runs check on a daemon
 * thread and posts every Progress and the final Outcome to the main thread. check reads the baked
 * t values, fetches version.json, then downloads the zip, hashes it, unpacks it into staging,
 * validates it and renames staging to v<t>. Launch bookkeeping is delegated to OtaStore.
 * OverlayHandler and BundleOverlayHandler serve files from that overlay and fall back to the baked
 * assets.
 */
package com.tallevan.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * OTA 서버에서 새 학습 번들을 내려받아 검증한 뒤 오버레이 디렉터리로 준비하는 업데이트 모듈.
 *
 * 어느 단계에서 실패하든 현재 번들을 유지하고, 내려받은 zip과 staging 디렉터리는 지운다.
 */
object Ota {
    private const val TAG = ""

    /** OTA 서버 주소. JVM 속성 ota.baselines가 있으면 그 주소를 쓴다(확인할 때마다 읽는다). */
    private val BASELINE_PREFIX: String
        get() = System.getProperty("ota.baselines") ?: "https://updates.example/math/ota/baselines/"

    /**
     * Set before the worker starts and cleared in its finally block, so a call made while a check
     * is running gets FALLBACK at once. It is volatile so the worker's reset is seen by the main
     * thread.
     */
    @Volatile private var busy = false

    /** OTA 루트와 baseline/bundled t로 OtaStore를 만든다. */
    fun store(ctx: Context) = OtaStore(otaRoot(ctx), baselineT(ctx), bundledT(ctx))
    /**
     * Each of these calls builds a new OtaStore, so Ota itself keeps no store state between calls.
     */
    fun beginLaunch(ctx: Context) = store(ctx).begin()
    fun confirm(ctx: Context, t: Long) = store(ctx).confirm(t)
    fun reject(ctx: Context, t: Long) = store(ctx).reject(t)
    private fun otaRoot(ctx: Context) = File(ctx.filesDir, "")

    /** AAB에 baked된 번들 t. assets/ota-manifest.json을 읽지 못하면 0. */
    fun bundledT(ctx: Context): Long {
        // A manifest without "t" also yields 0, and check treats 0 as unknown and skips the
        // update.
        return try {
            ctx.assets.open("assets/ota-manifest.json").use { s ->
                JSONObject(s.readBytes().toString(Charsets.UTF_8)).optLong("t", 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "no baked manifest: $e"); 0L
        }
    }

    /** assets/ota-baseline.json의 t. 읽지 못하면 bundledT로 대신한다. */
    fun baselineT(ctx: Context): Long {
        // Falling back to bundledT makes baseline equal bundled when the baseline asset cannot be
        // read.
        return try {
            ctx.assets.open("assets/ota-baseline.json").use { s ->
                JSONObject(s.readBytes().toString(Charsets.UTF_8)).optLong("t", 0)
            }
        } catch (e: Exception) { bundledT(ctx) }
    }

    /**
     * 최신 번들이 있으면 백그라운드 스레드에서 내려받아 준비한다. 진행 상황과 결과는
     * 메인 스레드로 전달하며, 이미 진행 중이면 바로 FALLBACK을 알린다.
     */
    fun prepareAsync(
        ctx: Context,
        onProgress: (Progress) -> Unit,
        onDone: (Outcome) -> Unit,
    ) {
        // Callbacks are posted to the main looper, so the caller's thread does not matter.
        val main = Handler(Looper.getMainLooper())
        if (busy) { main.post { onDone(Outcome.FALLBACK) }; return }
        busy = true
        Thread {
            val app = ctx.applicationContext // 액티비티가 아닌 앱 컨텍스트를 사용
            val publish: (Progress) -> Unit = { p -> main.post { onProgress(p) } }
            // Any exception from check, such as a network error, bad JSON or a failed require,
            // ends here as FALLBACK with a 100% progress message.
            val outcome = try { check(app, publish) } catch (e: Exception) {
                Log.w(TAG, "check failed: $e")
                publish(Progress(
                    100,
                    "저장된 학습 화면으로 시작해요",
                    "인터넷 연결 후 다음 실행에서 다시 확인할게요."
                ))
                Outcome.FALLBACK
            } finally {
                // 다음 prepareAsync 호출을 허용한다.
                busy = false
            }
            // onDone is posted after busy has been cleared, so onDone may start another
            // prepareAsync.
            main.post { onDone(outcome) }
        }.apply { name = ""; isDaemon = true }.start()
    }

    /**
     * Progress moves through fixed bands: 4 at the start, 10 to 80 while downloading, 84 while
     * hashing, 91 while unpacking and 100 at the end. Every early return reports 100 first.
     */
    private fun check(ctx: Context, progress: (Progress) -> Unit): Outcome {
        progress(Progress(4,
            "새로운 학습을 확인하고 있어요",
            "안전한 업데이트가 있는지 살펴보는 중이에요."
        ))
        val bundled = bundledT(ctx)
        val baseline = baselineT(ctx)
        if (bundled == 0L || baseline == 0L) {
            Log.w(TAG, "baked t unknown — skip")
            progress(Progress(100,
                "학습 준비 완료",
                "저장된 학습 화면으로 시작해요."
            ))
            return Outcome.FALLBACK
        }
        // With baseline 1700 this is the prefix followed by "1700/version.json". The zip is
        // fetched from the same folder.
        val versionUrl = "$BASELINE_PREFIX$baseline/version.json"
        // 캐시를 피하려고 현재 시각을 붙여 요청한다.
        val info = JSONObject(fetch(versionUrl + "?t=" + System.currentTimeMillis()))
        val t = info.getLong("t")
        // have is the highest t among stored overlays, or 0 when there are none.
        val have = store(ctx).entries().maxOfOrNull { it.t } ?: 0L
        // 서버 overlay가 현재 AAB의 baseline용인지 확인한다.
        if (info.getLong("baked") != baseline) {
            Log.i(TAG, "server overlay is for another AAB (baked=${info.getLong("baked")} != $baseline) — skip")
            progress(Progress(100,
                "학습 준비 완료",
                "현재 앱에 저장된 학습 화면으로 시작해요."
            ))
            return Outcome.FALLBACK
        }
        // If bundled is 50 and have is 60, a server t of 60 is up to date. A t of 61 that the
        // store has marked rejected is also reported as up to date, so it is not downloaded again.
        if (t <= maxOf(bundled, have) || store(ctx).rejected(t)) {
            Log.i(TAG, "up to date (t=$t, have=${maxOf(bundled, have)})")
            progress(Progress(100,
                "최신 학습이 준비됐어요",
                "곧 별빛 수학 여행을 시작해요."
            ))
            return Outcome.UP_TO_DATE
        }
        val size = info.getLong("size")
        // require throws IllegalArgumentException, which prepareAsync turns into FALLBACK.
        require(size in 1..167_772_160L) { "invalid OTA size" }
        val zipName = info.getString("zip")
        // The pattern allows no slash, so the zip name stays inside the baseline folder in the
        // URL.
        require(zipName.matches(Regex("[A-Za-z0-9._-]+\\.zip"))) {
            "invalid OTA filename"
        }
        val root = otaRoot(ctx)
        root.mkdirs()
        // Example: a size of 10 MB needs at least 30 MB of usable space under the OTA root.
        if (root.usableSpace < 3L * size) {
            Log.w(TAG, "not enough space for ${size / (1024 * 1024)}MB — skip")
            progress(Progress(100,
                "저장된 학습 화면으로 시작해요",
                "저장 공간을 확보하면 다음에 새 학습을 받을 수 있어요."
            ))
            return Outcome.FALLBACK
        }
        val zipUrl = "$BASELINE_PREFIX$baseline/" + zipName

        val zipFile = File(ctx.cacheDir, "" + t + ".zip")
        val staging = File(otaRoot(ctx), "staging-$t")
        // The finally block removes the zip and any leftover staging on every return and on every
        // exception.
        return try {
            Log.i(TAG, "downloading t=$t (" + size / 1024 + "" + info.optInt("files") + " files)")
            progress(Progress(10,
                "새로운 학습을 받고 있어요",
                "앱을 닫지 말고 잠시만 기다려 주세요."
            ))
            download(zipUrl, zipFile, size) { received, total ->
                val ratio = if (total > 0) received.toDouble() / total else 0.0
                // Download progress is mapped onto 10 to 80. Receiving half the bytes gives 10 +
                // 0.5 × 70 = 45.
                val percent = (10 + ratio.coerceIn(0.0, 1.0) * 70).toInt()
                progress(Progress(percent,
                    "새로운 학습을 받고 있어요",
                    "${humanBytes(received)} / ${humanBytes(total)}"
                ))
            }
            progress(Progress(84,
                "안전하게 확인하고 있어요",
                "받은 파일이 온전한지 확인하는 중이에요."
            ))
            // The whole zip is hashed, and the comparison with the server hash ignores case.
            val sha = zipFile.inputStream().use { it.sha256() }
            if (!sha.equals(info.getString("sha256"), true)) {
                Log.w(TAG, "sha256 mismatch — drop")
                progress(Progress(100,
                    "저장된 학습 화면으로 시작해요",
                    "업데이트 확인에 실패해 다음 실행에서 다시 받을게요."
                ))
                return Outcome.FALLBACK
            }
            progress(Progress(91,
                "새 학습 화면을 준비하고 있어요",
                "마지막 준비를 마치는 중이에요."
            ))
            // Clears a staging directory left over from an earlier run before unpacking.
            staging.deleteRecursively()
            unzip(zipFile, staging)
            validatePayload(ctx, staging, info)
            // The .ok marker is written only after validation, and it holds the version.json
            // contents.
            File(staging, ".ok").writeText(info.toString())

            // 검증된 staging을 최종 디렉터리로 한 번에 옮긴다.
            val target = File(otaRoot(ctx), "v" + t)
            // renameTo generally fails when the target directory already exists and is not empty,
            // so an old v<t> is removed first.
            target.deleteRecursively()
            // renameTo reports failure by returning false rather than by throwing.
            if (!staging.renameTo(target)) {
                Log.w(TAG, "rename failed"); staging.deleteRecursively()
                progress(Progress(100,
                    "저장된 학습 화면으로 시작해요",
                    "업데이트 적용에 실패해 다음 실행에서 다시 시도할게요."
                ))
                return Outcome.FALLBACK
            }
            Log.i(TAG, "overlay ready: v$t" + "")
            progress(Progress(100,
                "업데이트 완료!",
                "새로운 별빛 학습 화면을 열고 있어요."
            ))
            Outcome.UPDATED
        } finally {
            zipFile.delete(); staging.deleteRecursively() // 성공 시 staging은 rename으로 소멸 — delete no-op
        }
    }

    /**
     * Reads the whole body as UTF-8. A non-200 status throws, and each timeout is 3 seconds.
     */
    private fun fetch(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 3000; c.readTimeout = 3000
        c.useCaches = false
        c.setRequestProperty("Cache-Control", "no-cache")
        try {
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } finally { c.disconnect() }
    }

    private fun download(
        url: String,
        to: File,
        expectedSize: Long,
        onBytes: (Long, Long) -> Unit,
    ) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10_000
        c.useCaches = false
        // A wall-clock limit of 120 seconds on the whole transfer. It is checked before each read,
        // so a single blocked read can go past it by up to readTimeout.
        val deadline = SystemClock.elapsedRealtime() + 120_000L
        try {
            if (c.responseCode != 200) {
                throw RuntimeException("HTTP ${c.responseCode} for $url")
            }

            // contentLengthLong needs API 24. Older devices use the Int form.
            val disclosed =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    c.contentLengthLong
                } else {
                    c.contentLength.toLong()
                }
            // When the server sends no length (-1) or 0, progress is measured against
            // expectedSize.
            val total = if (disclosed > 0L) disclosed else expectedSize
            c.inputStream.use { input ->
                FileOutputStream(to).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var received = 0L
                    var percent = -1
                    while (true) {
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw RuntimeException("download deadline")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        // The download stops as soon as more bytes arrive than version.json
                        // declared.
                        if (received > expectedSize) {
                            throw RuntimeException("oversized OTA")
                        }
                        // With a total of 1000 and 250 bytes received, this gives 25. onBytes
                        // fires only when the whole percent changes, which limits the callbacks to
                        // about 101.
                        val nextPercent =
                            if (total > 0L) {
                                (100L * received / total).toInt()
                            } else {
                                0
                            }
                        if (nextPercent != percent) {
                            percent = nextPercent
                            onBytes(received, total)
                        }
                    }
                    output.flush()
                    // A stream that ends short of the declared size is rejected. After that, one
                    // last onBytes call reports completion.
                    if (received != expectedSize) {
                        throw RuntimeException("truncated OTA")
                    }
                    onBytes(received, total)
                }
            }
        } finally { c.disconnect() }
    }

    /**
     * For example, 1536 becomes "1.5 KB", 2621440 becomes "2.5 MB", and a negative value shows as
     * "0 B".
     */
    private fun humanBytes(bytes: Long): String =
        when {
            bytes >= 1024L * 1024L ->
                String.format("%.1f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
            else -> "${bytes.coerceAtLeast(0L)}" + " B"
        }

    /** InputStream 전체의 sha256을 바이트별로 이어 붙인 문자열로 돌려준다. */
    private fun InputStream.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536); var n: Int
        while (read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        // Each byte becomes two lowercase hex characters, giving 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * zip을 into 아래로 푼다. 항목 수, 중복 이름, 경로, 전개 크기를 검사하고
     * canonical 경로가 into 밖으로 나가면 거부한다.
     */
    private fun unzip(zip: File, into: File) {
        into.mkdirs()
        // The trailing separator stops a sibling directory whose name merely begins with the same
        // text from passing the prefix test.
        val base = into.canonicalPath + File.separator
        var expandedBytes = 0L
        var entries = 0
        val seen = linkedSetOf<String>()
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                // Directory entries are skipped. Parent directories are created from the file
                // paths instead.
                if (e.isDirectory) continue
                // Only file entries count toward the limit of 10,000, and a name seen twice fails.
                entries++
                require(entries <= 10_000 && seen.add(e.name)) {
                    "invalid entry count/duplicate"
                }
                val name = e.name
                // This rejects names that start with a dot, which includes ".ok", as well as
                // backslashes and any ".." segment.
                require(!name.startsWith('.') && !name.contains('\\') &&
                    name.split('/').none { it == ".." }) { "invalid path" }
                val out = File(into, name)
                // canonicalPath resolves ".." and symlinks, so this check covers anything the name
                // test missed.
                if (!out.canonicalPath.startsWith(base)) {
                    throw RuntimeException("bad zip entry: ${e.name}") // 경로 트래버설 차단
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { o ->
                    val b = ByteArray(65536)
                    while (true) {
                        val n = zis.read(b)
                        if (n < 0) break
                        // The expanded-size limit applies to the total across all entries, not to
                        // each entry.
                        expandedBytes += n
                        require(expandedBytes <= 536_870_912L) {
                            "expanded OTA too large"
                        }
                        o.write(b, 0, n)
                    }
                }
            }
        }
    }

    /**
     * Checks that the unpacked directory matches its own ota-manifest.json. Every listed file must
     * be present with the right size and hash or be inherited unchanged from the baked assets, and
     * no unlisted files may remain.
     */
    private fun validatePayload(ctx: Context, dir: File, info: JSONObject) {
        val payload = JSONObject(File(dir, "ota-manifest.json").readText())
        // The payload must belong to the same release as version.json.
        require(payload.getLong("t") == info.getLong("t")) { "release mismatch" }
        val files = payload.getJSONObject("files")
        // getJSONObject throws when the baked manifest has no "files", which fails the update.
        val bundled = ctx.assets.open("assets/ota-manifest.json").use { s ->
            JSONObject(s.readBytes().toString(Charsets.UTF_8)).getJSONObject("files")
        }
        // The manifest must list index.html and at most 10,000 files.
        require(files.has("index.html") && files.length() <= 10_000) { "missing entry" }
        for (path in files.keys()) {
            require(!path.startsWith('/') && !path.contains('\\') &&
                path.split('/').none { it == ".." })
            val meta = files.getJSONObject(path)
            val file = File(dir, path)
            if (file.isFile) {
                require(file.length() == meta.getLong("size")) { "size mismatch: $path" }
                val hash = file.inputStream().use { it.sha256() }
                require(hash == meta.getString("sha256")) { "file hash: $path" }
            } else {
                // 오버레이에 없으면 현재 assets 베이스라인에서 같은 path·해시가 있어야 한다.
                val inherited = bundled.optJSONObject(path)
                // If a path is absent from the overlay, the baked manifest must list the same path
                // with the same hash. When it does not list the path at all, inherited is null and
                // the check fails.
                require(inherited?.optString("sha256") == meta.getString("sha256")) {
                    "missing baseline file: $path"
                }
            }
        }
        // This is the reverse check: every unpacked file except the manifest must appear in
        // "files".
        dir.walkTopDown().filter { it.isFile }.forEach {
            val rel = it.relativeTo(dir).invariantSeparatorsPath
            require(rel == "ota-manifest.json" || files.has(rel)) {
                "unlisted file"
            }
        }
    }

    /** 오버레이 디렉터리 안의 파일만 응답하고, 없으면 null을 돌려준다. */
    class OverlayHandler(private val dir: File) : WebViewAssetLoader.PathHandler {
        /**
         * The separator is appended for the same reason as in unzip's base.
         */
        private val base = dir.canonicalPath + File.separator
        override fun handle(path: String): WebResourceResponse? {
            val f = File(dir, path)
            if (!f.isFile || !f.canonicalPath.startsWith(base)) return null // 미스 → 기존 assets 처리
            // A charset is given only for text types. Binary types get null.
            return WebResourceResponse(mime(path), if (isText(path)) "utf-8" else null, f.inputStream())
        }
        /**
         * The MIME type is chosen by the lowercased extension. A path with no extension gets
         * application/octet-stream.
         */
        private fun mime(p: String) = when (p.substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html"; "js", "mjs" -> "application/javascript"; "css" -> "text/css"
            "json", "webmanifest" -> "application/json"; "svg" -> "image/svg+xml"
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
            "webp" -> "image/webp"; "ico" -> "image/x-icon"
            "mp3" -> "audio/mpeg"; "ogg" -> "audio/ogg"; "mp4" -> "video/mp4"
            "woff" -> "font/woff"; "woff2" -> "font/woff2"; "txt" -> "text/plain"
            "wasm" -> "application/wasm" // instantiateStreaming requires this exact MIME.
            else -> "application/octet-stream"
        }
        private fun isText(p: String) = p.substringAfterLast('.', "").lowercase() in
            setOf("js", "mjs", "css", "json", "svg", "html", "webmanifest", "txt")
    }

    /** 오버레이에서 먼저 찾고, 없으면 번들 assets로 넘기는 handler. */
    class BundleOverlayHandler(ctx: Context, overlayDir: File?) : WebViewAssetLoader.PathHandler {
        /**
         * When overlayDir is null there is no overlay, and every request goes to the assets.
         */
        private val overlay = overlayDir?.let(::OverlayHandler)
        private val bundled = WebViewAssetLoader.AssetsPathHandler(ctx)
        override fun handle(path: String): WebResourceResponse? {
            // Leading slashes are stripped so the path stays relative both under the overlay
            // directory and under "assets/".
            val requested = path.trimStart('/')
            overlay?.handle(requested)?.let { return it }
            return bundled.handle("assets/$requested")
        }
    }

    /**
     * UP_TO_DATE means nothing newer was found. UPDATED means a new v<t> directory was installed.
     * FALLBACK means the check was skipped or failed and the current bundle stays in use.
     */
    enum class Outcome { UP_TO_DATE, UPDATED, FALLBACK }
    /**
     * percent runs from 0 to 100 as check uses it. title and detail are text for the user.
     */
    data class Progress(val percent: Int, val title: String, val detail: String)

}
