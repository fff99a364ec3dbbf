package com.solrovia.playfi.sdk.siriusxm;

/**
 * The answer to the first login step: how to hash the password (type and iterations), the salt
 * and the challenge the credentials are encrypted with.
 */
class InitiateResponse {

    protected String challenge;
    protected String hashMethod;
    protected String iterationsCount;
    protected String passwordHashType;
    protected String salt;

    String getAuthType() {
        return passwordHashType;
    }

    String getKeyBits() {
        return iterationsCount;
    }

    String getSalt() {
        return salt;
    }

    String getChallenge() {
        return challenge;
    }
}
