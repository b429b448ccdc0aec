package pics.waypoint.companion.media

// How photos are prepared before upload. The user picks one of three tiers; each
// sets the longest edge of the uploaded image and the JPEG encode quality.
enum class UploadQuality(
    val id: String,
    val longEdge: Int?,    // null = keep original pixel dimensions
    val quality: Int,      // JPEG encode quality
    val label: String,
    val blurb: String,
) {
    RECOMMENDED(
        "recommended", 2560, 85,
        "Recommended",
        "About 0.7 MB per photo",
    ),
    BALANCED(
        "balanced", 4032, 88,
        "Higher quality",
        "About 1.7 MB per photo",
    ),
    /**
     * Quality 0 here never serves as an encode setting on its own; with longEdge null, this tier
     * keeps original pixel dimensions.
     */
    ORIGINAL(
        "original", null, 0,
        "Original",
        "About 9 MB per photo",
    );

    companion object {
        const val SETTING_KEY = "upload_quality"
        /**
         * Any id that matches no tier, including null, falls back to RECOMMENDED, so a missing or
         * stale stored setting still yields a usable tier.
         */
        fun from(id: String?): UploadQuality = values().firstOrNull { it.id == id } ?: RECOMMENDED
    }
}
