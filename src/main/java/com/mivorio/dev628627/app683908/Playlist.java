package com.mivorio.dev628627.app683908;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** PLACEHOLDER (issue 3 writes Playlist): only what PlaylistAdapter and its test use. */
public class Playlist {
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public static class PlaylistExpander {
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase());
                playlist.items.add(item);
            }
            return this;
        }

        public Playlist build() {
            return playlist;
        }
    }
}
