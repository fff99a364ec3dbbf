/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): a get-attributes request.
 */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String endpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String arn) {
        this.endpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
