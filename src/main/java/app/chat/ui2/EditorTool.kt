package app.chat.ui2

/**
 * Drawing tools of the image editor. NONE draws nothing; LINE is the free-hand brush.
 */
enum class EditorTool {
    NONE,
    ARROW,
    ELLIPSE,
    RECT,
    TEXT,
    LINE,
    MOSAIC,
}
