/*
 * Stand-in for the AWS Android SDK (Amazon SNS client, not served here): a plain in-process push service. Platform endpoints (one per platform application and device token, with Token and Enabled attributes) and topic subscriptions are kept in memory for the life of the process; ARNs are made from the application's or topic's ARN.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {
    /** Endpoint ARN to its attributes (Token, Enabled). */
    private static final Map<String, Map<String, String>> ENDPOINTS = new HashMap<>();
    /** Subscription ARN to the endpoint it delivers to. */
    private static final Map<String, String> SUBSCRIPTIONS = new HashMap<>();

    /**
     * The credentials are ignored here, unlike the SDK client, which signs each request with them.
     */
    public AmazonSNSClient(CognitoCachingCredentialsProvider credentials) {
    }

    /** The one in-process service answers for every region. */
    public void setRegion(Region region) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String appArn = request.getPlatformApplicationArn();
        String token = request.getToken();
        if (appArn == null || !appArn.contains(":app/") || token == null || token.isEmpty()) {
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn or Token");
        }
        String prefix = appArn.replace(":app/", ":endpoint/") + "/";
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, Map<String, String>> entry : ENDPOINTS.entrySet()) {
                if (entry.getKey().startsWith(prefix) && token.equals(entry.getValue().get("Token"))) {
                    return new CreatePlatformEndpointResult().withEndpointArn(entry.getKey());
                }
            }
            String arn = prefix + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            ENDPOINTS.put(arn, attributes);
            return new CreatePlatformEndpointResult().withEndpointArn(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            Map<String, String> attributes = ENDPOINTS.get(request.getEndpointArn());
            if (attributes == null) {
                throw new NotFoundException("Endpoint does not exist");
            }
            return new GetEndpointAttributesResult().withAttributes(new HashMap<>(attributes));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            Map<String, String> attributes = ENDPOINTS.get(request.getEndpointArn());
            if (attributes == null) {
                throw new NotFoundException("Endpoint does not exist");
            }
            attributes.putAll(request.getAttributes());
        }
    }

    public void deleteEndpoint(DeleteEndpointRequest request) {
        synchronized (ENDPOINTS) {
            ENDPOINTS.remove(request.getEndpointArn());
            SUBSCRIPTIONS.values().remove(request.getEndpointArn());
        }
    }

    public SubscribeResult subscribe(String topicArn, String protocol, String endpointArn) {
        synchronized (ENDPOINTS) {
            // The protocol is ignored and any topic ARN is accepted, whereas SNS checks both and
            // throws NotFoundException for a topic that does not exist.
            if (!ENDPOINTS.containsKey(endpointArn)) {
                throw new NotFoundException("Endpoint does not exist");
            }
            String arn = topicArn + ":" + UUID.randomUUID();
            SUBSCRIPTIONS.put(arn, endpointArn);
            return new SubscribeResult().withSubscriptionArn(arn);
        }
    }

    public void unsubscribe(String subscriptionArn) {
        synchronized (ENDPOINTS) {
            if (SUBSCRIPTIONS.remove(subscriptionArn) == null) {
                throw new NotFoundException("Subscription does not exist");
            }
        }
    }
}
