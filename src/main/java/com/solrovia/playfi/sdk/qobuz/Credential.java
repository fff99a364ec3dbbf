package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The subscription an account streams with: its id and label, and what it allows.
 */
public class Credential implements Serializable {

    private final long credentialId;
    private final String label;
    private final Parameters parameters;

    public Credential(long credentialId, String label, Parameters parameters) {
        this.credentialId = credentialId;
        this.label = label;
        this.parameters = parameters;
    }

    public long getCredentialId() {
        return credentialId;
    }

    public String getLabel() {
        return label;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /** What a subscription allows. */
    public static class Parameters implements Serializable {

        private final boolean hiresPurchasesStreaming;

        public Parameters(boolean hiresPurchasesStreaming) {
            this.hiresPurchasesStreaming = hiresPurchasesStreaming;
        }

        /** Whether hi-res formats may be streamed. */
        public boolean isHiresPurchasesStreaming() {
            return hiresPurchasesStreaming;
        }
    }
}
