// A plain stand-in for MapLibre's Expression (org.maplibre.android.style.expressions), whose real
// library draws through a native library built for phones and can't run here. An expression is
// kept as a plain value.
package org.maplibre.android.style.expressions

class Expression internal constructor(val operator: String, vararg val arguments: Any) {
    companion object {
        @JvmStatic
        fun literal(string: String) = Expression("literal", string)

        @JvmStatic
        fun get(key: String) = Expression("get", key)
    }
}
