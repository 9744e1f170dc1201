/*
 * Navigate-up fallback that always answers false when invoked.
 */
package io.wallpaperengine.weclient

object BrowseActivityNavigateUpFallback : () -> Boolean {
    override fun invoke(): Boolean = false
}
