/*
 * Stand-in for the AWS Android SDK (SQS model, not served here): the error for an operation the service does not support.
 */
package com.amazonaws.services.sqs.model;

public class UnsupportedOperationException extends RuntimeException {
    public UnsupportedOperationException(String message) {
        super(message);
    }
}
