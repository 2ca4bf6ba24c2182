/**
 * Holds configIds and a DebugUtil built from "DEFAULT" and 4.
 */
final class Config {
    static int[] configIds;
    static DebugUtil defaultMode = new DebugUtil("DEFAULT", 4);
}
