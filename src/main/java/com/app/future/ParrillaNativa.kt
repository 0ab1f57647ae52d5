package com.app.future

import android.graphics.Color
import com.facebook.react.bridge.ReadableMap

// Helpers de lectura segura del mapa que manda React.
internal fun colorDe(s: String?, def: Int): Int =
    try { if (s.isNullOrEmpty()) def else Color.parseColor(s) } catch (e: Exception) { def }
/**
 * A missing or null key reads as "", 0.0 or false, so callers need no presence checks.
 */
internal fun ReadableMap.str(k: String): String = if (hasKey(k) && !isNull(k)) getString(k) ?: "" else ""
internal fun ReadableMap.num(k: String): Double = if (hasKey(k) && !isNull(k)) getDouble(k) else 0.0
internal fun ReadableMap.bool(k: String): Boolean = hasKey(k) && !isNull(k) && getBoolean(k)
