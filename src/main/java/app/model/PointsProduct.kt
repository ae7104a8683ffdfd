package app.model

/**
 * A product of the points mall; images are the picture URLs shown in the detail pager.
 */
data class PointsProduct(
    val id: Long = 0L,
    val name: String = "",
    val description: String = "",
    val points: Long = 0L,
    val stock: Int = 0,
    val images: List<String> = emptyList()
)
