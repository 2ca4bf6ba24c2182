/**
 * Holds mixerSetting, which startSound sets to Thread.NORM_PRIORITY before audio starts.
 */
final class Config2 {
    static int mixerSetting;
}
