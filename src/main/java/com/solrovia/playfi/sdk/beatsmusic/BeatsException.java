package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A failed Beats call and its result. Unchecked, as the manager's methods declare no throws clause
 * while the screens catch it around them.
 */
public class BeatsException extends RuntimeException {
    private final BeatsResult result;

    public BeatsException(BeatsResult result) {
        super(String.valueOf(result));
        this.result = result;
    }

    public BeatsResult getResult() {
        return result;
    }
}
