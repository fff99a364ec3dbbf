/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): a delete-endpoint request.
 */
package com.amazonaws.services.sns.model;

public class DeleteEndpointRequest {
    private String endpointArn;

    public DeleteEndpointRequest withEndpointArn(String arn) {
        this.endpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
