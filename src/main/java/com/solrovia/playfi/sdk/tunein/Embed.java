/*
 * Keeps three separate embed flags: a general one and two for Twitter card kinds. All start false,
 * and setting one never changes another, so a caller must set each as needed.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Embed implements Serializable {

    /**
     * Kept fixed so existing serialized copies keep loading.
     */
    private static final long serialVersionUID = -4846403687390445487L;

    private boolean mbCanEmbed;

    /**
     * Separate from mbCanEmbed, so it can be true while mbCanEmbed is false.
     */
    private boolean mbCanEmbedTwitterAudioCard;

    private boolean mbCanEmbedTwitterPlayerCard;

    public boolean isCanEmbed() {
        return mbCanEmbed;
    }

    public void setCanEmbed(boolean canEmbed) {
        mbCanEmbed = canEmbed;
    }

    public boolean isCanEmbedTwitterAudioCard() {
        return mbCanEmbedTwitterAudioCard;
    }

    public void setCanEmbedTwitterAudioCard(boolean canEmbedTwitterAudioCard) {
        mbCanEmbedTwitterAudioCard = canEmbedTwitterAudioCard;
    }

    public boolean isCanEmbedTwitterPlayerCard() {
        return mbCanEmbedTwitterPlayerCard;
    }

    public void setCanEmbedTwitterPlayerCard(boolean canEmbedTwitterPlayerCard) {
        mbCanEmbedTwitterPlayerCard = canEmbedTwitterPlayerCard;
    }

    @Override
    public String toString() {
        // Lists the flags in field order as bare true or false.
        return "Embed{" +
                "mbCanEmbed=" + mbCanEmbed +
                ", mbCanEmbedTwitterAudioCard=" + mbCanEmbedTwitterAudioCard +
                ", mbCanEmbedTwitterPlayerCard=" + mbCanEmbedTwitterPlayerCard +
                '}';
    }
}
