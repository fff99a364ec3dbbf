/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): the error for a request with a bad parameter.
 */
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {
    public InvalidParameterException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
