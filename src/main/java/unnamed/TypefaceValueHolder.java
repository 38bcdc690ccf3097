/*
 * Exposes the `Typeface` given at construction as its value; this constructor always sets
 * `isFallback` to true.
 */
package unnamed;

import android.graphics.Typeface;

public final class TypefaceValueHolder implements ValueHolder {
    public final Object typeface;
    public final boolean isFallback;

    public TypefaceValueHolder(Typeface typefaceObj) {
        typeface = typefaceObj;
        isFallback = true;
    }

    @Override
    public final Object getValue() {
        return typeface;
    }
}
