package com.tallevan.app

import java.io.File
import org.json.JSONObject

/**
 * 내려받은 업데이트를 모아 두는 곳.
 *
 * 폴더 이름은 v<t>. 담긴 .ok 의 t 와 이름이 어긋나거나 baked 가 baseline 과 다르면 쓰지 않는다.
 * rejected-<t> 표시가 있으면 제외한다.
 */
class OtaStore(private val root: File, private val baseline: Long, private val bundled: Long) {

    data class Entry(val dir: File, val t: Long, val healthy: Boolean, val attempts: Int)

    fun entries(): List<Entry> =
        (root.listFiles() ?: emptyArray()).mapNotNull { d ->
            try {
                // Names that are not v plus a number, such as the rejected- markers, are skipped.
                val t = d.name.removePrefix("v").toLongOrNull() ?: return@mapNotNull null
                // A missing or malformed .ok throws, and the catch drops that folder.
                val ok = JSONObject(File(d, ".ok").readText())
                if (t <= bundled || ok.getLong("t") != t || ok.getLong("baked") != baseline) return@mapNotNull null
                if (rejected(t)) return@mapNotNull null
                Entry(
                    dir = d,
                    t = t,
                    healthy = File(d, ".healthy").isFile,
                    attempts = File(d, ".attempts").takeIf { it.isFile }?.readText()?.toIntOrNull() ?: 0,
                )
            } catch (_: Exception) { null }
        }.sortedByDescending { it.t }

    fun rejected(t: Long) = File(root, "rejected-$t").isFile

    /** 시작용 선정. 두 번 떠서 안 일어난 것은 그 자리에서 거절하고 다음으로 내려간다. */
    @Synchronized
    fun begin(): Entry? {
        for (next in entries()) {
            // If a folder never becomes healthy, attempts goes 0→1 on the first start and 1→2 on
            // the second. On the third start it is rejected and the next older one is tried.
            if (!next.healthy && next.attempts >= 2) { reject(next.t); continue }
            // The count is written before returning, so a crash during startup still counts.
            if (!next.healthy) File(next.dir, ".attempts").writeText((next.attempts + 1).toString())
            return next
        }
        return null
    }

    /**
     * 정착 — 이 세대를 건강하다고 표시한다. 이보다 새 세대와, 더 오래된 것 중 건강한 가장 새 세대
     * 하나만 남기고 나머지는 지운다.
     */
    @Synchronized
    fun confirm(t: Long): Boolean {
        val entry = entries().firstOrNull { it.t == t } ?: return false
        File(entry.dir, ".healthy").writeText("$baseline:$t")
        val all = entries()
        val keep = buildSet {
            // For example, with v5, v4 (healthy), v3 (healthy) and v2, confirm(4) keeps v5, v4 and
            // v3 and deletes v2.
            all.filter { it.t >= t }.forEach { add(it.dir) }
            all.filter { it.t < t }.filter { it.healthy }.take(1).forEach { add(it.dir) }
        }
        (root.listFiles() ?: emptyArray()).forEach { d ->
            if (d.isDirectory && d.name.matches(Regex("v[0-9]+")) && d !in keep) d.deleteRecursively()
        }
        return true
    }

    /** 받고 나서도 깨진 세대 — 표시를 남겨 다시는 고르지 않게 한다. */
    @Synchronized
    fun reject(t: Long) {
        root.mkdirs()
        File(root, "rejected-$t").writeText(baseline.toString())
    }
}
