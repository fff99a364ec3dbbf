/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): a create-endpoint request.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String platformApplicationArn;
    private String token;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String arn) {
        this.platformApplicationArn = arn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        this.token = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public String getToken() {
        return token;
    }
}
