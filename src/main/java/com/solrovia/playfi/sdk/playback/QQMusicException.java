package com.solrovia.playfi.sdk.playback;

/**
 * A failed QQ Music call, with its outcome.
 */
public class QQMusicException extends Exception {

    private final OperationResult result;

    public QQMusicException(OperationResult result) {
        super(result.name());
        this.result = result;
    }

    public OperationResult getResult() {
        return result;
    }
}
