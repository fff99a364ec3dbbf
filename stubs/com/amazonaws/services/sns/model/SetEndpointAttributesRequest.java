/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): a set-attributes request.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class SetEndpointAttributesRequest {
    private String endpointArn;
    private Map<String, String> attributes;

    public SetEndpointAttributesRequest withEndpointArn(String arn) {
        this.endpointArn = arn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
