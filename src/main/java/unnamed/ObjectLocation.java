/*
 * Value object that pairs a group number with an optional data offset. equals, hashCode and
 * toString all use both fields, and a null offset is allowed and compared null-aware.
 */
package unnamed;

public final class ObjectLocation {
    public final int group;

    public final Integer dataOffset;

    public ObjectLocation(final int group, final Integer dataOffset) {
        this.group = group;
        this.dataOffset = dataOffset;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ObjectLocation)) return false;

        final ObjectLocation that = (ObjectLocation) o;
        return group == that.group &&
                ObjectsHelper.areEqual(dataOffset, that.dataOffset);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.group);
        // A null offset contributes 0: group 2 with no offset hashes to 62, and with offset 5 to
        // 67.
        result = 31 * result + (this.dataOffset == null ? 0 : this.dataOffset.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ObjectLocation(group=" + this.group + ", dataOffset=" + this.dataOffset + ")";
    }
}
