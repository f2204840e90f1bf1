/*
 * Each constant carries its display name and three ARGB colors written as 0xFF-prefixed hex.
 * toInt() is needed because these literals exceed Int's range and so are typed Long; the
 * conversion wraps them to the negative Int the color APIs expect.
 */
package q3

/**
 * 主题颜色：按保存的名称（设置项"主题颜色"）查找，找不到时使用默认粉
 * color 为主色（工具栏、标题栏、按钮），statusBarColor 为状态栏颜色，accentColor 为指示器颜色
 */
enum class ThemeColor(val displayName: String, val color: Int, val statusBarColor: Int, val accentColor: Int) {
    默认粉("默认粉", 0xFFFF6F91.toInt(), 0xFFD94C6E.toInt(), 0xFFFFE4EC.toInt()),
    默认蓝("默认蓝", 0xFF4A90E2.toInt(), 0xFF3A78C2.toInt(), 0xFFE3F0FF.toInt()),
    活力橙("活力橙", 0xFFFF9800.toInt(), 0xFFF57C00.toInt(), 0xFFFFF3E0.toInt()),
    森林绿("森林绿", 0xFF4CAF50.toInt(), 0xFF388E3C.toInt(), 0xFFE8F5E9.toInt()),
    玫瑰红("玫瑰红", 0xFFE91E63.toInt(), 0xFFC2185B.toInt(), 0xFFFCE4EC.toInt()),
    深邃紫("深邃紫", 0xFF9C27B0.toInt(), 0xFF7B1FA2.toInt(), 0xFFF3E5F5.toInt()),
    深夜黑("深夜黑", 0xFF333333.toInt(), 0xFF212121.toInt(), 0xFFE0E0E0.toInt())
}
