package video.pose.app.album.imports

/**
 * 임포트 품질 모드: **KEEP**(원본 보존), **COMPRESS**(압축). [key]는 저장용 문자열.
 */
enum class ImportQuality(val key: String) {
    /**
     * Keys are persisted, so changing one makes ofKey return null for saved values.
     */
    KEEP("keep"),

    COMPRESS("compress"),
    ;

    companion object {

        /** key 가 일치하는 항목, 없으면 null. */
        fun ofKey(text: String): ImportQuality? = entries.firstOrNull { it.key == text }
    }
}
