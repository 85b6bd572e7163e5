package video.pose.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw palette: literal colour values, grouped per mode in [Light] and [Dark].
 *
 * Dark uses one gold for `gold`, `goldEdge` and `goldInk`. Light keeps `gold` but uses a
 * darker brass for `goldEdge` and `goldInk`.
 *
 * The stroke casings, the member fills and the drawing pens are not split by mode.
 */
object PoseTokens {

    /**
     * Same value as Dark.stage.
     */
    val black = Color(0xFF000000)

    // ──────────────────────────── Light ────────────────────────────
    object Light {
        // Canvas
        val background = Color(0xFFF2F4F7)
        val surface = Color(0xFFFFFFFF)
        // Equal to surface in light; only the dark values differ.
        val surfaceRaised = Color(0xFFFFFFFF)
        val sunken = Color(0xFFE8ECF1)
        val stage = Color(0xFFE1E6EC)

        // Hairlines / controls
        val selected = Color(0xFFE3EDFB)
        // Same value as ink3, as in dark. Each is its own literal, so they drift apart if one
        // alone changes.
        val outline = Color(0xFF3C4752)
        val divider = Color(0xFFC3CAD3)

        // Ink
        val ink1 = Color(0xFF0B0F14)
        val ink2 = Color(0xFF28323C)
        val ink3 = Color(0xFF3C4752)
        val inkDisabled = Color(0xFF5C6773)

        // Accent (blue)
        val primary = Color(0xFF083E91)
        val primaryPressed = Color(0xFF062F70)
        val primaryTint = Color(0xFFD8E7FB)
        val onPrimary = Color(0xFFFFFFFF)
        val onPrimaryTint = Color(0xFF062F70)

        // Gold
        val gold = Color(0xFFF5B400)
        // goldInk and warning repeat this brass as separate literals, so a change here leaves them
        // as they were.
        val goldEdge = Color(0xFF6A4100)
        val goldInk = Color(0xFF6A4100)
        val goldTint = Color(0xFFFFF0BF)
        val onGold = Color(0xFF0B0F14)

        // Record
        val record = Color(0xFFA6110A)
        val onRecord = Color(0xFFFFFFFF)

        // Status
        val success = Color(0xFF12602F)
        val warning = Color(0xFF6A4100)

        // Video chrome
        val videoChip = Color(0xF2FFFFFF)
        val videoChipEdge = Color(0xFF0B0F14)
        val onVideo = Color(0xFF0B0F14)
        val onVideo2 = Color(0xFF28323C)
        // Alpha 0xF2 is 242/255, about 95% opaque, so a little of the video shows through, as with
        // videoChip.
        val captionPlate = Color(0xF2FFFFFF)
        val onCaption = Color(0xFF0B0F14)

        // Overlay
        val scrim = Color(0x660B0F14)
        // Alpha 0x33 is 51/255, so 20% of ink1. The scrim above uses 0x66, or 40%.
        val shadow = Color(0x330B0F14)
    }

    // ──────────────────────────── Dark ─────────────────────────────
    object Dark {
        // Canvas
        val background = Color(0xFF0B0F14)
        val surface = Color(0xFF15181C)
        val surfaceRaised = Color(0xFF343D48)
        val sunken = Color(0xFF1F242B)
        val stage = Color(0xFF000000)

        // Hairlines / controls
        val selected = Color(0xFF10294A)
        val outline = Color(0xFFAEB8C2)
        val divider = Color(0xFF2A313A)

        // Ink
        val ink1 = Color(0xFFFFFFFF)
        val ink2 = Color(0xFFC7CFD7)
        val ink3 = Color(0xFFAEB8C2)
        val inkDisabled = Color(0xFF8792A0)

        // Accent
        val primary = Color(0xFF8CC4FF)
        val primaryPressed = Color(0xFF5CA6F2)
        val primaryTint = Color(0xFF0F2740)
        val onPrimary = Color(0xFF0B0F14)
        val onPrimaryTint = Color(0xFF9CCBFF)

        // Gold
        val gold = Color(0xFFF5B400)
        /**
         * Same literal as gold here, while light uses brass for edge and ink.
         */
        val goldEdge = Color(0xFFF5B400)
        val goldInk = Color(0xFFF5B400)
        val goldTint = Color(0xFF3A2C00)
        val onGold = Color(0xFF0B0F14)

        // Record
        val record = Color(0xFFFF7D73)
        val onRecord = Color(0xFF0B0F14)

        // Status
        val success = Color(0xFF46D37F)
        val warning = Color(0xFFF5B400)

        // Video chrome
        val videoChip = Color(0xE60B0F14)
        val videoChipEdge = Color(0xFFFFFFFF)
        val onVideo = Color(0xFFFFFFFF)
        val onVideo2 = Color(0xFFC7CFD7)
        /**
         * Alpha 0xE6 is 230/255, about 90% opaque, lighter than the light plate's 95%.
         */
        val captionPlate = Color(0xE60B0F14)
        val onCaption = Color(0xFFFFFFFF)

        // Overlay — heavier than light.
        val scrim = Color(0xB3000000)
        /**
         * Alpha 0x80 is 128/255, about 50% black, against 20% in light. The scrim above is 0xB3,
         * about 70%.
         */
        val shadow = Color(0x80000000)
    }

    // ─────────────────────── Stroke casings ────────────────────────
    // The same values in both modes.

    // Under the marker member ink.
    val markerCasing = Color(0xFF0B0F14)

    // Under a pen colour the user drew.
    val DrawingCasing = Color(0xFF0B0F14)

    // Halo around a drawn stroke.
    val DrawingHalo = Color(0xFFFFFFFF)

    // ─────────────────────── Member palette ────────────────────────
    // Text on a member fill.
    val onMember = Color(0xFFFFFFFF)

    /**
     * Eight fixed colours, so an index outside 0..7 throws. Several entries repeat Light tokens
     * (success, primary, record, goldEdge, ink3) as separate literals, so editing those tokens
     * leaves this list unchanged.
     */
    val Member: List<Color> = listOf(
        Color(0xFF6A32B0),
        Color(0xFF12602F),
        Color(0xFF083E91),
        Color(0xFFA6110A),
        Color(0xFF6A4100),
        Color(0xFF0B5F66),
        Color(0xFF8A1F5C),
        Color(0xFF3C4752),
    )

    // ──────────────────────── Drawing pens ─────────────────────────
    // Pen colours keyed by name; one value serves both modes.
    val Drawing = mapOf(
        "gold" to Color(0xFFFFC21A),
        "red" to Color(0xFFE5261C),
        "green" to Color(0xFF12A150),
        "blue" to Color(0xFF1F6FEB),
        "white" to Color(0xFFFFFFFF),
        "black" to Color(0xFF0B0F14),
    )

    // Alternate pen colours, keyed like [Drawing].
    val DrawingToday = mapOf(
        "gold" to Color(0xFFF5B400),
        "red" to Color(0xFFF0443A),
        "green" to Color(0xFF2DB866),
        "blue" to Color(0xFF3B8BFF),
        "white" to Color(0xFFFFFFFF),
        "black" to Color(0xFF161616),
    )
}
