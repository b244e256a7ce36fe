package lanbenor.nohadev;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat
{
    private TimeFormat() { }

    /** Formats milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(long millis)
    {
        // Truncates, e.g. 59999 gives "0:59"; minutes do not roll into hours, so 3600000 gives
        // "60:00".
        final long seconds = millis / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
