/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): the created endpoint's ARN.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private String endpointArn;

    public CreatePlatformEndpointResult withEndpointArn(String arn) {
        this.endpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
