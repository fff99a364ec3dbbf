/*
 * Fills the inherited fields of the first login step's answer as the parser reads them. Each
 * setter stores its string as given, with no parsing or checks.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * The first login step's answer as the parser fills it.
 */
class AuthenticationChallenge extends InitiateResponse {

    void setAuthenticationChallenge(String challenge) {
        this.challenge = challenge;
    }

    void setHashMethod(String hashMethod) {
        this.hashMethod = hashMethod;
    }

    /**
     * The count stays a string here; InitiateResponse hands it back through getKeyBits for the
     * caller to convert.
     */
    void setIterationsCount(String iterationsCount) {
        this.iterationsCount = iterationsCount;
    }

    void setPasswordHashType(String passwordHashType) {
        this.passwordHashType = passwordHashType;
    }

    void setSalt(String salt) {
        this.salt = salt;
    }
}
