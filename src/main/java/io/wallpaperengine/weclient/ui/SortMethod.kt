/*
 * Enumerates four sort orders: newest, oldest, alphabetical ascending and descending.
 */
package io.wallpaperengine.weclient.ui

enum class SortMethod {
    NEWEST,
    OLDEST,
    ALPHAASC,
    ALPHADESC
}
