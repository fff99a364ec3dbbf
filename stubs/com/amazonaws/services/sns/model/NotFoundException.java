/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): the error for an endpoint or subscription that does not exist.
 */
package com.amazonaws.services.sns.model;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
