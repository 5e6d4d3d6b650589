package ru.rentara.camera.upload

import android.net.Uri

/** нормализованный файл из системного выбора (либо content-uri, либо копия во внутреннем каталоге) */
data class PickedFile(val name: String, val size: Long, val uri: Uri? = null, val path: String? = null)
