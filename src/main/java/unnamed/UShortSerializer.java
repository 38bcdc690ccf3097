/*
 * Serializes `UShortValue` as an inline short under a descriptor named `kotlin.UShort`, through
 * the single `INSTANCE`.
 */
package unnamed;

public final class UShortSerializer implements KSerializer {
    public static final UShortSerializer INSTANCE = new UShortSerializer();

    public static final InlineDescriptor descriptor = InlineDescriptors.create(ShortValueSerializer.INSTANCE, "kotlin.UShort");

    @Override
    public ValueDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public Object deserialize(ValueDecoder decoder) {
        // Decoding reads one short through the inline decoder and wraps it; `serialize` writes the
        // data field back the same way.
        return new UShortValue(decoder.decodeInline(descriptor).decodeShort());
    }

    @Override
    public void serialize(ValueEncoder encoder, Object obj) {
        short sh = ((UShortValue) obj).data;
        encoder.encodeInline(descriptor).encodeShort(sh);
    }
}
