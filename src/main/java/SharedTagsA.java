/**
 * Holds one static DebugUtil built from "SHARED" and 2.
 */
final class SharedTagsA {
    static DebugUtil sharedMode = new DebugUtil("SHARED", 2);
}
