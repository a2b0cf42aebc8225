/*
 * Holds the latest download-rate measurements in shared static state and broadcasts them to
 * subscribers. setBitmap and setBinary each take one measurement in bytes per millisecond and one
 * in megabytes per second. Each stores the pair in its own kind-specific fields and in the shared
 * latest fields, then pushes each value to the matching subject. Because a PublishSubject does not
 * replay, the Value fields let late readers see what was last emitted. reset clears only those
 * fields and emits nothing.
 */
package de.dortevo.university.mobile.languageapplication.api;

import de.dortevo.university.mobile.languageapplication.data.entity.DownloadStatistics;

import io.reactivex.rxjava3.subjects.PublishSubject;

public final class Statistics
{
    public static final long REPORT_THRESHOLD_BINARY = 10000;

    public static final PublishSubject<DownloadStatistics> bitmapInBytesPerMilliseconds = PublishSubject.create();
    public static final PublishSubject<DownloadStatistics> bitmapInMegabytesPerSecond = PublishSubject.create();
    public static final PublishSubject<DownloadStatistics> binaryInBytesPerMilliseconds = PublishSubject.create();
    public static final PublishSubject<DownloadStatistics> binaryInMegabytesPerSecond = PublishSubject.create();

    /**
     * Set by whichever of setBitmap or setBinary ran last, so it may hold either kind; it is null
     * before any call and after reset.
     */
    public static DownloadStatistics latestInBytesPerMillisecondsValue = null;
    public static DownloadStatistics latestInMegabytesPerSecondValue = null;
    public static DownloadStatistics bitmapInBytesPerMillisecondsValue = null;
    public static DownloadStatistics bitmapInMegabytesPerSecondValue = null;
    public static DownloadStatistics binaryInBytesPerMillisecondsValue = null;
    public static DownloadStatistics binaryInMegabytesPerSecondValue = null;

    private Statistics()
    {
    }

    public static void setBitmap(final DownloadStatistics inBytesPerMilliseconds, final DownloadStatistics inMegabytesPerSecond)
    {
        Statistics.latestInBytesPerMillisecondsValue = inBytesPerMilliseconds;
        Statistics.latestInMegabytesPerSecondValue = inMegabytesPerSecond;

        // Each field is assigned before its onNext, so a subscriber that reads the field during
        // delivery sees the value being emitted.
        Statistics.bitmapInBytesPerMillisecondsValue = inBytesPerMilliseconds;
        Statistics.bitmapInBytesPerMilliseconds.onNext(inBytesPerMilliseconds);
        Statistics.bitmapInMegabytesPerSecondValue = inMegabytesPerSecond;
        Statistics.bitmapInMegabytesPerSecond.onNext(inMegabytesPerSecond);
    }

    public static void setBinary(final DownloadStatistics inBytesPerMilliseconds, final DownloadStatistics inMegabytesPerSecond)
    {
        Statistics.latestInBytesPerMillisecondsValue = inBytesPerMilliseconds;
        Statistics.latestInMegabytesPerSecondValue = inMegabytesPerSecond;

        Statistics.binaryInBytesPerMillisecondsValue = inBytesPerMilliseconds;
        Statistics.binaryInBytesPerMilliseconds.onNext(inBytesPerMilliseconds);
        Statistics.binaryInMegabytesPerSecondValue = inMegabytesPerSecond;
        Statistics.binaryInMegabytesPerSecond.onNext(inMegabytesPerSecond);
    }

    public static void reset()
    {
        Statistics.latestInBytesPerMillisecondsValue = null;
        Statistics.latestInMegabytesPerSecondValue = null;
        Statistics.bitmapInBytesPerMillisecondsValue = null;
        Statistics.bitmapInMegabytesPerSecondValue = null;
        Statistics.binaryInBytesPerMillisecondsValue = null;
        Statistics.binaryInMegabytesPerSecondValue = null;
    }
}
