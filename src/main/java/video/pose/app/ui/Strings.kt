package video.pose.app.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Translated UI strings loaded from bundled JSON assets: `keys.json` holds the (English, Chinese)
 * key pairs and `<lang>.json` the translations in the same order. A language's table is loaded the
 * first time it is looked up.
 */
object Strings {
  /** Reads a bundled translation asset by file name. Changing it clears the loaded tables. */
  @Volatile var reader: ((String) -> String?)? = null
    set(value) {
      field = value
      // Clearing drops tables read through the previous reader so they are not served afterwards.
      tables = emptyMap()
    }

  /** Loaded tables, keyed by language. Cleared when the reader changes. */
  @Volatile private var tables: Map<String, Map<String, String>> = emptyMap()

  /**
   * A NUL between the halves keeps a pair like ("a b", "c") from colliding with ("a", "b c"),
   * provided neither half contains NUL.
   */
  fun key(en: String, zh: String): String = en + "\u0000" + zh

  /** The translation of an English/Chinese pair in [lang], or null when there is none. */
  fun lookup(lang: String, en: String, zh: String): String? = table(lang)[key(en, zh)]

  /**
   * The table for [lang], loaded and cached on first use. Without a reader this is empty and
   * nothing is cached.
   */
  fun table(lang: String): Map<String, String> {
    tables[lang]?.let { return it }
    synchronized(this) {
      tables[lang]?.let { return it }
      // No table is cached here, so a reader set later can still load this language.
      val read = reader ?: return emptyMap()
      val fresh = parse(read("keys.json"), read("$lang.json"))
      val current = AppLanguage.lang
      // Keep the active language's table; failing that, keep the most recently loaded one.
      var kept = tables.filterKeys { it == current }
      if (kept.isEmpty()) {
        kept = tables.entries.toList().takeLast(1).associate { it.key to it.value }
      }
      // At most two tables stay cached: the one just loaded plus one kept.
      tables = kept + (lang to fresh)
      return fresh
    }
  }

  fun parse(keysJson: String?, langJson: String?): Map<String, String> {
    // A missing asset yields an empty table, and table() still caches it.
    if (keysJson == null || langJson == null) return emptyMap()
    // Any malformed JSON, or a key entry that is not a pair, yields an empty table rather than
    // throwing.
    return runCatching {
      val keys = Json.parseToJsonElement(keysJson).jsonArray
      val values = Json.parseToJsonElement(langJson).jsonArray
      // Keys and values are matched by position; null or empty values are skipped.
      HashMap<String, String>(keys.size * 2).also { out ->
        for (i in 0 until minOf(keys.size, values.size)) {
          val pair = keys[i].jsonArray
          val value = values[i].takeUnless { it is JsonNull } ?: continue
          val text = value.jsonPrimitive.content.takeIf { it.isNotEmpty() } ?: continue
          out[key(pair[0].jsonPrimitive.content, pair[1].jsonPrimitive.content)] = text
        }
      }
    }.getOrDefault(emptyMap())
  }

  /** Shared dialog words. */
  fun Custom() = t("Custom", "自定义")

  fun Confirm() = t("Confirm", "确认")

  fun Cancel() = t("Cancel", "取消")
}
