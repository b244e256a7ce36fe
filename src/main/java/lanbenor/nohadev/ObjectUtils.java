package lanbenor.nohadev;

final class ObjectUtils
{
    /** Null-safe equals: two nulls are equal, a null never equals a non-null. */
    static boolean equals(Object a, Object b)
    {
        // b is never dereferenced; a non-null a decides through its own equals.
        return a == null ? b == null : a.equals(b);
    }
}
