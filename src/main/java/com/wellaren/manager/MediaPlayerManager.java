/*
 * Source and title are always set together; the video flag is set apart and keeps its value
 * between sources.
 */
package com.wellaren.manager;

/**
 * Holds what MediaPlayerActivity plays.
 */
public class MediaPlayerManager {
    public String source;
    public String title;
    public boolean video;

    public void setSource(String source, String title) {
        this.source = source;
        this.title = title;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
