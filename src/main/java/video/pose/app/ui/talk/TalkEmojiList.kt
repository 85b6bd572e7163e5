package video.pose.app.ui.talk

/**
 * 피커 이모지 카탈로그. 외부 데이터 없이 정적 보유한다.
 *
 * 카테고리 순서: 스포츠 → 얼굴 → 제스처 → 하트/심볼 → 동물 → 식음료 → 활동 → 여행 → 사물 → 기호.
 * 앞선 카테고리에 이미 나온 이모지는 뒤 카테고리에서 제외된다.
 *
 * ### 피부색
 * 손/얼굴/사람 모양 이모지는 base + modifier (U+1F3FB-1F3FF) 로 합성 가능하다.
 */
object TalkEmojiList {

    private val sports = "⛷️ 🏂 🎿 🏔️ ⛰️ 🚡 🚠 🏒 ⛸️ ❄️ 🌨️ ☃️ 🥶 🧤 🧣 👍 👏 💪 🙌 🔥 ⭐ 🎯 🏆 🥇 ✅ ❌ ⚠️ 👀 🤔 😮 😅 😂 🤕 🩹 ⏱️ 📹 🎥 🔁 ⬆️ ⬇️ ↩️ ↪️ 🦵 🦶 🏃 🚴 🏄 🧗 ⚽ 🏀 🎾"
    private val faces = "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😙 😚 😋 😛 😝 😜 🤪 🤨 🧐 🤓 😎 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤬 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕"
    private val gestures = "👍 👎 👌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 🤏 💪 🙏 🤝 👏 🙌 👐 🤲 ✍️ 🙋 🙇 🤷 🤦 💁"
    private val hearts = "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 💯 💢 💥 💫 💦 💨 🔥 ✨ ⭐ 🌟 ⚡ 🎉 🎊 🎈"
    private val nature = "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦄 🐝 🦋 🐢 🐍 🐙 🐬 🐳 🌲 🌴 🌵 🌸 🌹 🌻 🍀 🍁 ☀️ 🌙 ☁️ ❄️ ⛄ 🌈 🌊"
    private val food = "🍎 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥝 🍅 🥑 🌽 🥕 🍞 🧀 🍳 🥓 🍔 🍟 🍕 🌭 🌮 🍣 🍜 🍰 🍩 🍪 🍫 🍿 ☕ 🍵 🍺 🍷 🥂"
    private val activity = "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏓 🏸 ⛷️ 🏂 ⛸️ 🏄 🏊 🚴 🏆 🥇 🥈 🥉 🎯 🎮 🎸 🎧 🎬 🎨"
    private val travel = "🚗 🚕 🚌 🚑 🚓 🚲 ✈️ 🚀 🚁 ⛵ 🏔️ 🏠 🏫 🌍 🗻"
    private val objects = "📱 💻 📷 📹 🔋 💡 📌 📍 📎 ✂️ 🔒 🔑 🎁 📦 ⏰ ⌛"
    private val symbols = "✅ ❌ ❗ ❓ ⚠️ 💤 🔴 🟢 🔵"

    /**
     * Block order decides where a shared emoji lands: "👍" appears in sports and gestures but is
     * kept only in sports. Matching uses exact string equality, so forms with and without U+FE0F
     * count as different emoji.
     */
    val groups: List<List<String>> = run {
        val all = listOf(sports, faces, gestures, hearts, nature, food, activity, travel, objects, symbols)
        val emitted = HashSet<String>()
        // 앞 그룹에 이미 나온 이모지는 뒤 그룹에서 제외
        all.map { block ->
            val fresh = block.split(' ')
                .filter { it.isNotEmpty() }
                .filter { it !in emitted }
            // This runs only after the whole block is filtered, so a repeat inside one block is
            // kept; only later blocks lose it.
            emitted.addAll(fresh)
            fresh
        }
    }

    /**
     * This flattens again on every access and returns a new list.
     */
    val all: List<String>
        get() = groups.flatten()

    /**
     * base + tone modifier (U+1F3FB + (tone - 1)) 합성 letter 반환.
     * 첫 codepoint 가 modifier base 가 아니면 그대로 반환한다.
     *
     * tone 0 = 기본 (합성 미적용).
     * tone 1 = light (U+1F3FB)
     * tone 2 = medium-light (U+1F3FC)
     * tone 3 = medium (U+1F3FD)
     * tone 4 = medium-dark (U+1F3FE)
     * tone 5 = dark (U+1F3FF)
     */
    fun applyTone(emoji: String, tone: Int): String {
        if (tone !in 1..5) return emoji
        // This works on code points, so a surrogate pair such as 👍 is one element, not two chars.
        val parts = emoji.codePoints().toArray()
        // Only the first code point is checked. In a multi-code-point sequence the modifier goes
        // right after it.
        if (parts.isEmpty() || !isModifierBase(parts[0])) return emoji
        // Example: tone 3 gives 0x1F3FB + 2 = 0x1F3FD.
        val modifier = 0x1F3FB + (tone - 1) // U+1F3FB..U+1F3FF
        val builder = StringBuilder()
        builder.appendCodePoint(parts[0])
        builder.appendCodePoint(modifier)
        // 나머지 codepoint 중 VS-16 (U+FE0F) 만 제외 — modifier 가 붙으면 VS-16 는 불필요하다.
        for (i in 1 until parts.size) {
            val cp = parts[i]
            // Every U+FE0F after the base is dropped. For example, "✌️" (U+270C U+FE0F) with tone
            // 1 becomes U+270C U+1F3FB.
            if (cp == 0xFE0F) continue
            builder.appendCodePoint(cp)
        }
        return builder.toString()
    }

    // Modifier base 의 codepoint range 목록.
    private val modifierBaseRanges: List<IntRange> = listOf(
        0x261D..0x261D,    // ☝
        0x26F9..0x26F9,    // ⛹
        0x270A..0x270D,    // ✊ ✋ ✌ ✍
        0x1F385..0x1F385,  // 🎅
        0x1F3C2..0x1F3C4,  // 🏂 🏃 🏄
        0x1F3C7..0x1F3C7,  // 🏇
        0x1F3CA..0x1F3CC,  // 🏊 🏋 🏌
        0x1F442..0x1F443,  // 👂 👃
        0x1F446..0x1F450,  // 👆 👇 👈 👉 👊 👋 👌 👍 👎 👏 👐
        0x1F466..0x1F478,  // 👦 .. 👸
        0x1F47C..0x1F47C,  // 👼
        0x1F481..0x1F483,  // 💁 💂 💃
        0x1F485..0x1F487,  // 💅 💆 💇
        0x1F48F..0x1F48F,  // 💏
        0x1F491..0x1F491,  // 💑
        0x1F4AA..0x1F4AA,  // 💪
        0x1F574..0x1F575,  // 🕴 🕵
        0x1F57A..0x1F57A,  // 🕺
        0x1F590..0x1F590,  // 🖐
        0x1F595..0x1F596,  // 🖕 🖖
        0x1F645..0x1F647,  // 🙅 🙆 🙇
        0x1F64B..0x1F64F,  // 🙋 🙌 🙍 🙎 🙏
        0x1F6A3..0x1F6A3,  // 🚣
        0x1F6B4..0x1F6B6,  // 🚴 🚵 🚶
        0x1F6C0..0x1F6C0,  // 🛀
        0x1F6CC..0x1F6CC,  // 🛌
        0x1F90C..0x1F90C,  // 🤌
        0x1F90F..0x1F90F,  // 🤏
        0x1F918..0x1F91F,  // 🤘 🤙 🤚 🤛 🤜 🤝 🤞 🤟
        0x1F926..0x1F926,  // 🤦
        0x1F930..0x1F939,  // 🤰 🤱 🤲 🤳 🤴 🤵 🤶 🤷 🤸 🤹
        0x1F93C..0x1F93E,  // 🤼 🤽 🤾
        0x1F977..0x1F977,  // 🥷
        0x1F9B5..0x1F9B6,  // 🦵 🦶
        0x1F9B8..0x1F9B9,  // 🦸 🦹
        0x1F9BB..0x1F9BB,  // 🦻
        0x1F9CD..0x1F9CF,  // 🧍 🧎 🧏
        0x1F9D1..0x1F9DD,  // 🧑.. 🧝
        0x1FAC3..0x1FAC5,  // 🫃 🫄 🫅
        0x1FAF0..0x1FAF8,  // 🫰 🫱 🫲 🫳 🫴 🫵 🫶 🫷 🫸
    )

    private fun isModifierBase(cp: Int): Boolean {
        for (range in modifierBaseRanges) {
            if (cp in range) return true
        }
        return false
    }
}
