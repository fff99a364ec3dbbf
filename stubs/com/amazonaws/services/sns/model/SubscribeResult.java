/*
 * Stand-in for the AWS Android SDK (SNS model, not served here): the new subscription's ARN.
 */
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private String subscriptionArn;

    public SubscribeResult withSubscriptionArn(String arn) {
        this.subscriptionArn = arn;
        return this;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }
}
