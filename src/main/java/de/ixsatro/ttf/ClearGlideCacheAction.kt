/*
 * Clears Glide's on-disk image cache, using the application instance as context.
 */
package de.ixsatro.ttf

import com.bumptech.glide.Glide

fun clearGlideCacheAction() {
    Glide.get(MyApp.getInstance()).clearDiskCache()
}
