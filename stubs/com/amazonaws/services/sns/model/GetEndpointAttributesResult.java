/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): an endpoint's attributes.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {
    private Map<String, String> attributes;

    public GetEndpointAttributesResult withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
