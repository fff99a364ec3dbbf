/*
 * Stand-in for the AWS Android SDK (Cognito credentials, not served here): the app's unauthenticated Cognito identity; it only names the pool and roles, the stand-in SNS asks for nothing more.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
