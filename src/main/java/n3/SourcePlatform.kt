/*
 * Plain enum of playlist sources; the constants carry no data, so only their names and ordinals
 * tell them apart.
 */
package n3

/**
 * The sites a playlist can be fetched from; PlayerManager.sourcePlatform holds the current one.
 */
enum class SourcePlatform {
    XIMALAYA,
    QINGTING,
    LANREN,
    JUSHUBAO,
    TINGBOOK,
    KUWO,
    KUGOU,
    NETEASE
}
