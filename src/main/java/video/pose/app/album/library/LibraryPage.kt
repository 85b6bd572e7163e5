package video.pose.app.album.library

/** 拉取回包。 */
data class LibraryPage(
    val scope: String,
    /** 是否整量 */
    val full: Boolean,
    /** 即本页提交到的全局 seq */
    val upTo: Long,
    /** 是否还有下一页（有则续拉 upTo） */
    val more: Boolean,
    /** 文件夹 */
    val folders: List<LibraryFolderWire>,
    /** 成员 */
    val members: List<LibraryMemberWire>,
    /** 演示片库 wire 条目 */
    val items: List<DemoItemWire>,
    /** 文件夹成员数 */
    val counts: Map<String, Int>? = null,
)
