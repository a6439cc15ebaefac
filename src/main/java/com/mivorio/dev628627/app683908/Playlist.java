package com.mivorio.dev628627.app683908;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// PLACEHOLDER (issue 3 writes Playlist): a list-backed playlist with only the members AudioService and its tests use.
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String folder = "";

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public static class PlaylistExpander {
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.trackType = AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US));
                playlist.items.add(item);
            }
            return this;
        }

        public Playlist build() {
            return playlist;
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean previous() {
        if (currentIndex <= 0) {
            return false;
        }
        currentIndex--;
        return true;
    }

    boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    void shuffle() {
        Collections.shuffle(items);
    }
}
