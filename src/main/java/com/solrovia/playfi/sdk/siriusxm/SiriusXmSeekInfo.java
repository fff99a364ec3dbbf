/*
 * Holds the text lines and artwork URL of a channel row. The package-private constructor wraps
 * both strings in Line objects. The public no-argument constructor leaves title and subtitle null,
 * and nothing here sets them later, so only the artwork URL can be added afterwards.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * What a channel row shows: its title (the channel), subtitle (what plays on it) and artwork.
 */
public class SiriusXmSeekInfo implements Serializable {

    /** One line of text. */
    public static class Line implements Serializable {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Same value as getText.
         */
        public String getValue() {
            return text;
        }
    }

    private Line title;
    private Line subtitle;
    private String artworkUrl;

    public SiriusXmSeekInfo() {
    }

    /**
     * A null string still yields a Line object, whose text is then null.
     */
    SiriusXmSeekInfo(String title, String subtitle) {
        this.title = new Line(title);
        this.subtitle = new Line(subtitle);
    }

    public Line getTitle() {
        return title;
    }

    public Line getSubtitle() {
        return subtitle;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }
}
