package com.fenrenex.roqia.model

/** A recitation track; `download` flags it in selection mode, `downloaded` records a finished download at `path`. */
class Track(var title: String?, var url: String?, var path: String? = null, var downloaded: Boolean = false, var download: Boolean = false)
