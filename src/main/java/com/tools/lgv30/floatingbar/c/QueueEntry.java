/*
 * Plain mutable data holder with public fields and no behavior; whoever fills it sets only the
 * fields that apply to its kind of item.
 */
package com.tools.lgv30.floatingbar.c;

/**
 * One media item: a queue entry (title, subtitle, queue id) or the track now playing (names and
 * album art URI). Fields stay null, and queueId 0, until set.
 */
public final class QueueEntry {
    public String title;
    public String subtitle;
    public long queueId;
    public String trackName;
    public String artistName;
    public String albumName;
    public String albumArtistName;
    public String albumArtUri;
}
