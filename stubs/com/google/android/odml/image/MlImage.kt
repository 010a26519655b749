// Stand-in for the on-device ML image types (com.google.android.odml.image): called members only.
// No stand-in detector takes an MlImage.
package com.google.android.odml.image

import android.media.Image

class MlImage internal constructor(val image: Image, val rotation: Int)

class MediaMlImageBuilder(private val image: Image) {
    private var rotation = 0

    fun setRotation(rotation: Int) = apply { this.rotation = rotation }

    fun build() = MlImage(image, rotation)
}
