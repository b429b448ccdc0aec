package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** 照片卡片所需的公開資料。 */
@Serializable
data class PhotoDto(
    val id: String,
    // nullable：缺拍攝日期時為 null，視為未知。
    val takenAt: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumb: String,
    val medium: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val place: String? = null,
    val country: String? = null,
    val description: String = "",
    val hidden: Boolean = false,
    val favorite: Boolean = false,
    val palette: PaletteDto? = null,
    val mine: Boolean = false,
    val by: String? = null,
    val byLabel: String? = null,
)
