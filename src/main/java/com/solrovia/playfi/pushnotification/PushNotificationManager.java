/*
 * Registers this device's push token as an Amazon SNS platform endpoint and subscribes that
 * endpoint to topics: global, platform, skin, device language, one topic per supported music
 * service and one per enabled speaker brand. The endpoint ARN and a map from topic key to
 * subscription ARN are persisted in SharedPreferences, with the map stored as Gson JSON, and
 * mirrored in memory keyed by token. Local broadcasts for a service login or for discovered
 * speaker brands set per-service or per-brand preference flags, then start the register service so
 * the next registration picks them up. Unregistering unsubscribes every recorded subscription,
 * deletes the endpoint and clears the stored state, and both operations can be posted with a delay
 * on the main looper.
 */
package com.solrovia.playfi.pushnotification;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton obtained through getInstance, so the in-memory maps and brand list are
 * shared by every caller for the life of the process.
 */
public class PushNotificationManager {

    /**
     * Chooses which platform application ARN register creates the endpoint under.
     */
    public enum PushPlatform { GCM, ADM }

    /**
     * Preference key holding the endpoint ARN; ensureEndpoint reads it and createEndpoint writes
     * it.
     */
    private final static String ENDPOINT_ARN_KEY = "endPointArn";
    /**
     * Preference key holding the JSON of the topic-key to subscription-ARN map that register
     * builds.
     */
    private final static String ENDPOINT_SUBSCRIPTION_ARN_MAP_KEY = "endPointSubscriptionArnMap";

    /**
     * Holds the endpoint ARN, the subscription map JSON and one boolean per enabled brand or
     * service, keyed by the enum's toString, so these names must not collide with the two ARN
     * keys.
     */
    private final SharedPreferences preferences;
    private final AmazonSNSClient snsClient;
    private final Context context;
    private final Gson gson;
    /**
     * Bound to the main looper, so delayed register and unregister runnables run on the main
     * thread.
     */
    private final Handler handler;
    /**
     * Brands subscribed in this process; subscribeBrands adds to it without duplicates and
     * unregister empties it.
     */
    private final List<SpeakerEnums.SpeakerModel> registeredBrands;

    /**
     * Endpoint ARN per platform token, filled by register and read by unregister; it starts empty
     * in each process.
     */
    private final Map<String, String> endpointArns;
    /**
     * Subscription map per token, set at the end of register. The value can be null when register
     * neither created an endpoint nor was forced and nothing was ever persisted.
     */
    private final Map<String, Map<String, String>> subscriptionArns;

    /**
     * Private; only getInstance calls it. It keeps the given context for the life of the singleton
     * and registers a local broadcast receiver that is never unregistered.
     */
    private PushNotificationManager(Context context) {
        handler = new Handler(Looper.getMainLooper());
        preferences = context.getSharedPreferences("com.polk.playfi.amazonsnspreferences", Context.MODE_PRIVATE);

        endpointArns = new HashMap<>();
        subscriptionArns = new HashMap<>();

        // Cognito supplies the credentials for the SNS client, caching them on the device; the
        // identity pool is in us-east-1.
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_AWS_ACCOUNT_ID",
                "us-east-1:YOUR_IDENTITY_POOL_ID",
                "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/Cognito_PlayFiUsersUnauth_Role",
                "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/Cognito_PlayFiUsersAuth_Role",
                Regions.US_EAST_1
        );

        snsClient = new AmazonSNSClient(credentials); // Cognito
        // SNS calls go to us-west-2, the region named in every platform application and topic ARN
        // below.
        snsClient.setRegion(Region.getRegion(Regions.US_WEST_2));

        this.context = context;
        this.gson = new Gson();
        this.registeredBrands = new ArrayList<>();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.pushnotification.user_logged_in_intent_action":
                        // The extra carries the service the user just logged into; getServiceType
                        // maps it to the ServiceType used for preference flags and topic maps.
                        PlayerTypes.MusicService service = (PlayerTypes.MusicService) intent.getSerializableExtra("com.solrovia.playfi.pushnotification.service_name_intent_extra");
                        ApplicationSingleton.ServiceType serviceType = ApplicationSingleton.getServiceType(service);
                        // Acts only on the first login per service. The flag is written before
                        // registration is started so subscribeServices sees the service as enabled
                        // and moves it from the non-user topic to the user topic; registration
                        // starts only if the push preference, defaulting to true, is on.
                        if (!isServiceEnabled(serviceType)) {
                            enableService(serviceType);
                            if (ApplicationSingleton.getInstance().getBooleanPref("com.solrovia.playfi.preference.push_notification_preference", true)) {
                                startRegisterService(context, true);
                            }
                        }
                        break;
                    case "com.solrovia.playfi.pushnotification.speaker_brand_found_intent_action":
                        // Topic keys of speaker brands that were found; an empty list does
                        // nothing, and a non-empty one enables every brand and then forces a
                        // registration.
                        ArrayList<String> brandTopicKeyList = intent.getStringArrayListExtra("com.solrovia.playfi.pushnotification.speaker_brand_intent_extra");
                        if (!brandTopicKeyList.isEmpty()) {
                            for (SpeakerEnums.SpeakerModel speakerModel : fromTopicKeys(brandTopicKeyList)) {
                                enableBrand(speakerModel);
                            }
                            startRegisterService(context, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filters = new IntentFilter();
        filters.addAction("com.solrovia.playfi.pushnotification.user_logged_in_intent_action");
        filters.addAction("com.solrovia.playfi.pushnotification.speaker_brand_found_intent_action");

        // A LocalBroadcastManager receiver only sees broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filters);
    }

    /**
     * The static field keeps the context from the first call; contexts passed to later calls are
     * ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static PushNotificationManager instance;
    /**
     * The whole null check and construction happen under the class lock, so concurrent first calls
     * build only one instance.
     */
    public static PushNotificationManager getInstance(Context context) {
        synchronized (PushNotificationManager.class) {
            if (instance == null) {
                instance = new PushNotificationManager(context);
            }
        }
        return instance;
    }

    /**
     * Returns true when the endpoint is ensured and, if needed, all topics are subscribed; any
     * exception is logged and returns false. On the first run there is no stored ARN, so an
     * endpoint is created and every topic subscribed. On a later run with force false the existing
     * endpoint is reused, no subscribe calls are made and the persisted map is only loaded into
     * memory.
     */
    public boolean register(String platformInstanceToken, PushPlatform platform, boolean force) {

        try {
            String platformApplicationArn;
            switch (platform) {
                case GCM:
                    platformApplicationArn = "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:app/GCM/Polk";
                    break;
                case ADM:
                    platformApplicationArn = "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:app/ADM/Polk";
                    break;
                default:
                    // Any platform value other than the two handled cases throws here, which the
                    // catch below turns into false.
                    throw new com.amazonaws.services.sqs.model.UnsupportedOperationException("Service [" + platform + "] not supported");
            }

            // Used as an out-parameter so ensureEndpoint can return the ARN and also report
            // whether it created a new endpoint.
            AtomicBoolean wasCreated = new AtomicBoolean(false);
            String endpointArn = ensureEndpoint(platformApplicationArn, platformInstanceToken, wasCreated);
            endpointArns.put(platformInstanceToken, endpointArn);
            AppLog.log("PushNotification", "Platform Endpoint [" + endpointArn + "]");

            // Starts from the persisted map, so keys subscribed again are overwritten with new
            // ARNs while other old keys stay in the map.
            Map<String, String> subscriptionArnMap = getStoredSubscriptionMap();

            // New subscriptions are needed when the endpoint is new, because a new endpoint has
            // none, or when the caller forces it, for example after a login or brand discovery.
            if (wasCreated.get() || force) {
                if (subscriptionArnMap == null) {
                    subscriptionArnMap = new HashMap<>();
                }
                String subscriptionArn;
                subscriptionArn = subscribeToTopic(endpointArn, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:global");
                subscriptionArnMap.put("GlobalTopicKey", subscriptionArn);

                subscriptionArn = subscribeToTopic(endpointArn, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid");
                subscriptionArnMap.put("PlatformTopicKey", subscriptionArn);

                subscriptionArn = subscribeToTopic(endpointArn, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_skin_polk");
                subscriptionArnMap.put("PlatformSkinTopicKey", subscriptionArn);

                // Language and service subscription both call unsubscribeByKey, which reads the
                // persisted map, so they must run before storeSubscriptionMap overwrites it with
                // the new one.
                subscribeLanguageTopic(subscriptionArnMap, endpointArn);
                subscribeServices(subscriptionArnMap, endpointArn);
                subscribeBrands(subscriptionArnMap, endpointArn);
                storeSubscriptionMap(subscriptionArnMap);
            }
            subscriptionArns.put(platformInstanceToken, subscriptionArnMap);
        } catch (Exception e) {
            AppLog.log("PushNotification", "Exception [" + e.getMessage() + "]");
            if ("release".contentEquals("release")) {
                com.a.a.a_2.a(e);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns true when there is nothing known to remove or when removal succeeds, and false if
     * any SNS call throws, which leaves whatever had been cleared up to that point cleared.
     * Lookups use only the in-memory maps, so a token not registered in this process is treated as
     * nothing to remove.
     */
    public boolean unregister(String platformInstanceToken) {

        // A null token falls back to the first token in the endpoint map; with HashMap order this
        // is an arbitrary entry when more than one token is registered.
        if (platformInstanceToken == null && endpointArns.size() > 0) {
            Map.Entry<String, String> firstMapEntry = endpointArns.entrySet().iterator().next();
            platformInstanceToken = firstMapEntry.getKey();
        }

        if (platformInstanceToken != null) {
            String endpointArn = endpointArns.get(platformInstanceToken);

            if (endpointArn != null) {
                try {
                    //unsubscribe all subscriptions
                    Map<String, String> subscriptionArnMap = subscriptionArns.get(platformInstanceToken);

                    // Every recorded subscription is unsubscribed before the endpoint is deleted;
                    // the persisted map, the in-memory entry and the registered brand list are
                    // cleared together.
                    if (subscriptionArnMap != null) {
                        for (String subscriptionArn : subscriptionArnMap.values()) {
                            unsubscribe(subscriptionArn);
                        }
                        storeSubscriptionMap(null);
                        subscriptionArns.remove(platformInstanceToken);
                        registeredBrands.clear();
                    }

                    DeleteEndpointRequest deleteEndpointRequest = new DeleteEndpointRequest()
                            .withEndpointArn(endpointArn);

                    snsClient.deleteEndpoint(deleteEndpointRequest);
                    // SharedPreferences treats putString with null as removal, so the next
                    // ensureEndpoint finds no stored ARN and creates a new endpoint.
                    storeEndpointArn(null);
                    endpointArns.remove(platformInstanceToken);
                    AppLog.log("PushNotification", "Deleted Endpoint [" + endpointArn + "]");
                    return true;
                } catch (Exception e) { return false; }
            }
        }
        return true;
    }

    /**
     * Posts startRegisterService on the main looper after delay milliseconds, passing force
     * through.
     */
    private void postRegisterService(int delay, final boolean force) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRegisterService(context, force);
            }
        }, delay);
    }

    public void scheduleRegistration(boolean force) {
        // 600000 ms is ten minutes.
        postRegisterService(600000, force);
    }

    public void scheduleUnregister(final String platformInstanceToken) {
        // Waits the same ten minutes, then starts the unregister service with the given token,
        // which may be null.
        postUnregisterService(600000, platformInstanceToken);
    }

    private void postUnregisterService(int delay, final String platformInstanceToken) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, PushNotificationUnregisterService.class);
                intent.putExtra("com.solrovia.playfi.pushnotification.token_string_extra", platformInstanceToken);
                context.startService(intent);
            }
        }, delay);
    }

    //region -- Private Interface Methods
    private String subscribeToTopic(String endpointArn, String topicArn) {
        // The "application" protocol delivers the topic to the platform endpoint; the returned
        // subscription ARN is what register stores under a topic key.
        SubscribeResult subscribeResult = snsClient.subscribe(topicArn, "application", endpointArn);
        return subscribeResult.getSubscriptionArn();
    }

    private void unsubscribe(String subscriptionArn) {
        snsClient.unsubscribe(subscriptionArn);
    }

    /**
     * Looks the key up in the persisted map, not in the map register is building, and returns true
     * only when an old subscription ARN was found and unsubscribed without an exception.
     */
    private boolean unsubscribeByKey(String key) {
        Map<String, String> subscriptionArnMap = getStoredSubscriptionMap();
        if (subscriptionArnMap != null) {
            String oldSubscriptionArn = subscriptionArnMap.get(key);

            if (oldSubscriptionArn != null) {
                unsubscribe(oldSubscriptionArn);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an endpoint ARN that exists, holds the given token and is enabled. A stored ARN is
     * checked with getEndpointAttributes; if SNS reports it not found, a new endpoint is created.
     * If the token differs or Enabled is not "true", the attributes are rewritten. wasCreated is
     * true when either creation path ran.
     */
    private String ensureEndpoint(String platformApplicationArn, String platformInstanceToken, AtomicBoolean wasCreated) {
        String endpointArn = getStoredEndpointArn();
        boolean attributesNeedUpdate = false;
        boolean createNeeded = endpointArn == null;
        boolean isEndpointCreated = false;

        if (createNeeded) {
            // With no stored ARN an endpoint is created first, and the attribute check below still
            // runs on it.
            endpointArn = createEndpoint(snsClient, platformApplicationArn, platformInstanceToken);
            createNeeded = false;
            isEndpointCreated = true;
        }

        try {
            final GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
            final GetEndpointAttributesResult gea = snsClient.getEndpointAttributes(geaReq);

            // Token and Enabled are compared; Enabled is compared ignoring case.
            attributesNeedUpdate = ((!gea.getAttributes().get("Token").equals(platformInstanceToken) || (!gea.getAttributes().get("Enabled").equalsIgnoreCase("true"))));
        } catch (NotFoundException nfe) {
            createNeeded = true;
        }

        if (createNeeded) {
            endpointArn = createEndpoint(snsClient, platformApplicationArn, platformInstanceToken);
            isEndpointCreated = true;
        }

        // Only reached with an ARN that getEndpointAttributes accepted, since a NotFoundException
        // leaves this flag false.
        if (attributesNeedUpdate) {
            // Endpoint exists but attributes do not match.
            // Update endpoint with new attributes.
            final Map<String, String> attribs = new HashMap<String, String>();
            attribs.put("Token", platformInstanceToken);
            attribs.put("Enabled", "true");

            final SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs);
            snsClient.setEndpointAttributes(saeReq);
        }

        wasCreated.set(isEndpointCreated);
        return endpointArn;
    }

    /**
     * Creates the endpoint, or reuses the one SNS reports when the token is already registered,
     * and persists the resulting ARN in both cases. For a message such as "Endpoint
     * arn:aws:sns:us-west-2:X:endpoint/GCM/app/id already exists with the same Token" the pattern
     * captures the ARN up to the next space.
     */
    private String createEndpoint(AmazonSNSClient snsClient, String platformApplicationArn, String platformInstanceToken) {
        String endpointArn;
        try {
            final CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest().withPlatformApplicationArn(platformApplicationArn).withToken(platformInstanceToken);
            final CreatePlatformEndpointResult cpeRes = snsClient.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            final String message = ipe.getErrorMessage();
            final Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*");
            final Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token.
                // Rather than create a duplicate endpoint, we will use the existing endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        }
        storeEndpointArn(endpointArn);
        return endpointArn;
    }
    //endregion

    //region -- Push Notify Services
    /**
     * Starts the PushNotificationRegisterService.
     */
    static void startRegisterService(Context context, boolean forceRegistration) {
        // Starts the register service with a boolean extra holding the force flag.
        Intent registerIntent = new Intent(context, PushNotificationRegisterService.class);
        registerIntent.putExtra("force_registration_intent_extra", forceRegistration);
        context.startService(registerIntent);
    }

    //region -- Brands
    /**
     * Supported speaker brands.
     */
    static final List<SpeakerEnums.SpeakerModel> supportedBrands = new ArrayList<>();
    static {
        supportedBrands.add(SpeakerEnums.SpeakerModel.ACE);
        supportedBrands.add(SpeakerEnums.SpeakerModel.ANTHEM);
        supportedBrands.add(SpeakerEnums.SpeakerModel.ARCAM);
        supportedBrands.add(SpeakerEnums.SpeakerModel.DEFINITIVE);
        supportedBrands.add(SpeakerEnums.SpeakerModel.DISH);
        supportedBrands.add(SpeakerEnums.SpeakerModel.KLIPSCH);
        supportedBrands.add(SpeakerEnums.SpeakerModel.MARTIN_LOGAN);
        supportedBrands.add(SpeakerEnums.SpeakerModel.MCINTOSH);
        supportedBrands.add(SpeakerEnums.SpeakerModel.ONKYO);
        supportedBrands.add(SpeakerEnums.SpeakerModel.PARADIGM);
        supportedBrands.add(SpeakerEnums.SpeakerModel.SOLROVIA);
        supportedBrands.add(SpeakerEnums.SpeakerModel.PIONEER);
        supportedBrands.add(SpeakerEnums.SpeakerModel.POLK_OMNI);
        supportedBrands.add(SpeakerEnums.SpeakerModel.ROTEL);
        supportedBrands.add(SpeakerEnums.SpeakerModel.SONUS_FABER);
        supportedBrands.add(SpeakerEnums.SpeakerModel.THIEL);
        supportedBrands.add(SpeakerEnums.SpeakerModel.WREN);
        supportedBrands.add(SpeakerEnums.SpeakerModel.INTEGRA);
    }

    /**
     * Topic ARN for each brand, used when subscribing an enabled brand.
     */
    private static final Map<SpeakerEnums.SpeakerModel, String> brandArns = new HashMap<>();
    static {
        brandArns.put(SpeakerEnums.SpeakerModel.ACE, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_ace");
        brandArns.put(SpeakerEnums.SpeakerModel.ANTHEM, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_anthem");
        brandArns.put(SpeakerEnums.SpeakerModel.ARCAM, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_arcam");
        brandArns.put(SpeakerEnums.SpeakerModel.DEFINITIVE, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_definitive");
        brandArns.put(SpeakerEnums.SpeakerModel.DISH, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_dish");
        brandArns.put(SpeakerEnums.SpeakerModel.KLIPSCH, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_klipsch");
        brandArns.put(SpeakerEnums.SpeakerModel.MARTIN_LOGAN, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_martin_logan");
        brandArns.put(SpeakerEnums.SpeakerModel.MCINTOSH, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_mcintosh");
        brandArns.put(SpeakerEnums.SpeakerModel.ONKYO, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_onkyo");
        brandArns.put(SpeakerEnums.SpeakerModel.PARADIGM, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_paradigm");
        brandArns.put(SpeakerEnums.SpeakerModel.SOLROVIA, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_solrovia");
        brandArns.put(SpeakerEnums.SpeakerModel.PIONEER, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_pioneer");
        brandArns.put(SpeakerEnums.SpeakerModel.POLK_OMNI, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_polk_omni");
        brandArns.put(SpeakerEnums.SpeakerModel.ROTEL, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_rotel");
        brandArns.put(SpeakerEnums.SpeakerModel.SONUS_FABER, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_sonus_faber");
        brandArns.put(SpeakerEnums.SpeakerModel.THIEL, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_thiel");
        brandArns.put(SpeakerEnums.SpeakerModel.WREN, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_wren");
        brandArns.put(SpeakerEnums.SpeakerModel.INTEGRA, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_brand_integra");
    }

    /**
     * Key under which each brand's subscription ARN is stored in the subscription map, and the
     * value carried in brand-found broadcasts.
     */
    private static final Map<SpeakerEnums.SpeakerModel, String> brandTopicKeys = new HashMap<>();
    static {
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.ACE, "AceTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.ANTHEM, "AnthemTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.ARCAM, "ArcamTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.DEFINITIVE, "DefinitiveTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.DISH, "DishTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.KLIPSCH, "KlipschTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.MARTIN_LOGAN, "MartinLoganTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.MCINTOSH, "McintoshTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.ONKYO, "OnkyoTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.PARADIGM, "ParadigmTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.SOLROVIA, "SolroviaTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.PIONEER, "PioneerTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.POLK_OMNI, "PolkOmniTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.ROTEL, "RotelTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.SONUS_FABER, "SonusFaberTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.THIEL, "ThielTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.WREN, "WrenTopicKey");
        brandTopicKeys.put(SpeakerEnums.SpeakerModel.INTEGRA, "IntegraTopicKey");
    }

    /**
     * Inverse of brandTopicKeys; fromTopicKeys uses it, so the two maps must stay in step for
     * topic keys to round-trip.
     */
    private static final Map<String, SpeakerEnums.SpeakerModel> brandsByTopicKey = new HashMap<>();
    static {
        brandsByTopicKey.put("AceTopicKey", SpeakerEnums.SpeakerModel.ACE);
        brandsByTopicKey.put("AnthemTopicKey", SpeakerEnums.SpeakerModel.ANTHEM);
        brandsByTopicKey.put("ArcamTopicKey", SpeakerEnums.SpeakerModel.ARCAM);
        brandsByTopicKey.put("DefinitiveTopicKey", SpeakerEnums.SpeakerModel.DEFINITIVE);
        brandsByTopicKey.put("DishTopicKey", SpeakerEnums.SpeakerModel.DISH);
        brandsByTopicKey.put("KlipschTopicKey", SpeakerEnums.SpeakerModel.KLIPSCH);
        brandsByTopicKey.put("MartinLoganTopicKey", SpeakerEnums.SpeakerModel.MARTIN_LOGAN);
        brandsByTopicKey.put("McintoshTopicKey", SpeakerEnums.SpeakerModel.MCINTOSH);
        brandsByTopicKey.put("OnkyoTopicKey", SpeakerEnums.SpeakerModel.ONKYO);
        brandsByTopicKey.put("ParadigmTopicKey", SpeakerEnums.SpeakerModel.PARADIGM);
        brandsByTopicKey.put("SolroviaTopicKey", SpeakerEnums.SpeakerModel.SOLROVIA);
        brandsByTopicKey.put("PioneerTopicKey", SpeakerEnums.SpeakerModel.PIONEER);
        brandsByTopicKey.put("PolkOmniTopicKey", SpeakerEnums.SpeakerModel.POLK_OMNI);
        brandsByTopicKey.put("RotelTopicKey", SpeakerEnums.SpeakerModel.ROTEL);
        brandsByTopicKey.put("SonusFaberTopicKey", SpeakerEnums.SpeakerModel.SONUS_FABER);
        brandsByTopicKey.put("ThielTopicKey", SpeakerEnums.SpeakerModel.THIEL);
        brandsByTopicKey.put("WrenTopicKey", SpeakerEnums.SpeakerModel.WREN);
        brandsByTopicKey.put("IntegraTopicKey", SpeakerEnums.SpeakerModel.INTEGRA);
    }

    /**
     * Subscribes only brands whose preference flag is set, storing each ARN under the brand's
     * topic key and adding the brand to registeredBrands once. Brands already subscribed are
     * subscribed again and their key is overwritten, without unsubscribing the earlier ARN.
     */
    private void subscribeBrands(Map<String, String> newSubscriptionArns, String endpointArn) {
        for (SpeakerEnums.SpeakerModel brand : supportedBrands) {
            if (isBrandEnabled(brand)) {
                String subscriptionArn = subscribeToTopic(endpointArn, brandArns.get(brand));
                newSubscriptionArns.put(brandTopicKeys.get(brand), subscriptionArn);
                if (!registeredBrands.contains(brand)) {
                    registeredBrands.add(brand);
                }
            }
        }
    }

    /**
     * Returns true if the brand has previously been enabled.
     */
    private boolean isBrandEnabled(SpeakerEnums.SpeakerModel speakerModel) {
        // False until enableBrand sets the flag; no method here clears it.
        return preferences.getBoolean(speakerModel.toString(), false);
    }

    /**
     * Enable the brand for subscription.
     */
    private void enableBrand(SpeakerEnums.SpeakerModel speakerModel) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a registration started right after sees the flag.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(speakerModel.toString(), true);
        editor.apply();
    }

    /**
     * Returns the current subscribed brands.
     */
    List<SpeakerEnums.SpeakerModel> getRegisteredBrands() {
        // Returns a copy so callers cannot change the manager's list.
        return new ArrayList<>(registeredBrands);
    }

    /**
     * Utility methods to convert SpeakerEnum to topic key and back.
     */
    static ArrayList<String> toTopicKeys(List<SpeakerEnums.SpeakerModel> speakerModelList) {
        ArrayList<String> brandTopicKeys = new ArrayList<>();
        for (SpeakerEnums.SpeakerModel speakerModel : speakerModelList) {
            brandTopicKeys.add(PushNotificationManager.brandTopicKeys.get(speakerModel));
        }
        return brandTopicKeys;
    }

    /**
     * Maps topic keys back to models; an unknown key becomes a null element, which the broadcast
     * receiver then passes to enableBrand.
     */
    private static List<SpeakerEnums.SpeakerModel> fromTopicKeys(List<String> brandTopicKeys) {
        ArrayList<SpeakerEnums.SpeakerModel> speakerModelList = new ArrayList<>();
        for (String brandTopicKey : brandTopicKeys) {
            speakerModelList.add(brandsByTopicKey.get(brandTopicKey));
        }
        return speakerModelList;
    }
    //endregion

    //region -- Service
    private final static List<ApplicationSingleton.ServiceType> supportedServices = new ArrayList<>();
    static {
        supportedServices.add(ApplicationSingleton.ServiceType.AMAZON);
        supportedServices.add(ApplicationSingleton.ServiceType.DEEZER);
        supportedServices.add(ApplicationSingleton.ServiceType.IHEARTRADIO);
        supportedServices.add(ApplicationSingleton.ServiceType.JUKE);
        supportedServices.add(ApplicationSingleton.ServiceType.KKBOX);
        supportedServices.add(ApplicationSingleton.ServiceType.RHAPSODY);
        supportedServices.add(ApplicationSingleton.ServiceType.PANDORA);
        supportedServices.add(ApplicationSingleton.ServiceType.QOBUZ);
        supportedServices.add(ApplicationSingleton.ServiceType.SIRIUSXM);
        supportedServices.add(ApplicationSingleton.ServiceType.TIDAL);
    }

    /**
     * Topic ARN per service for users who have logged into that service.
     */
    private final static Map<ApplicationSingleton.ServiceType, String> userEndpointArns = new HashMap<>();
    static {
        userEndpointArns.put(ApplicationSingleton.ServiceType.AMAZON, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_amazon_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.DEEZER, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_deezer_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.IHEARTRADIO, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_iheartradio_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.JUKE, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_juke_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.KKBOX, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_kkbox_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.RHAPSODY, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_napster_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.PANDORA, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_pandora_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.QOBUZ, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_qobuz_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.SIRIUSXM, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_siriusxm_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.TIDAL, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_tidal_user");
        userEndpointArns.put(ApplicationSingleton.ServiceType.QQMUSIC, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_qqmusic_user");
    }
    /**
     * Topic ARN per service for users who have not logged into that service.
     */
    private final static Map<ApplicationSingleton.ServiceType, String> nonUserEndpointArns = new HashMap<>();
    static {
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.AMAZON, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_amazon_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.DEEZER, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_deezer_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.IHEARTRADIO, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_iheartradio_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.JUKE, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_juke_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.KKBOX, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_kkbox_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.RHAPSODY, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_napster_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.PANDORA, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_pandora_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.QOBUZ, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_qobuz_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.SIRIUSXM, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_siriusxm_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.TIDAL, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_tidal_nonuser");
        nonUserEndpointArns.put(ApplicationSingleton.ServiceType.QQMUSIC, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_service_qqmusic_nonuser");
    }

    /**
     * Map key for a service's user-topic subscription.
     */
    private final static Map<ApplicationSingleton.ServiceType, String> userTopicKeys = new HashMap<>();
    static {
        userTopicKeys.put(ApplicationSingleton.ServiceType.AMAZON, "AmazonUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.DEEZER, "DeezerUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.IHEARTRADIO, "IHeartUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.JUKE, "JukeUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.KKBOX, "KkboxUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.RHAPSODY, "NapsterUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.PANDORA, "PandoraUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.QOBUZ, "QobuzUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.SIRIUSXM, "SiriusUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.TIDAL, "TidalUserTopicKey");
        userTopicKeys.put(ApplicationSingleton.ServiceType.QQMUSIC, "QQMusicUserTopicKey");
    }

    /**
     * Map key for a service's non-user topic subscription; subscribeServices looks it up to drop
     * that subscription once the service is enabled.
     */
    private final static Map<ApplicationSingleton.ServiceType, String> nonUserTopicKeys = new HashMap<>();
    static {
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.AMAZON, "AmazonNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.DEEZER, "DeezerNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.IHEARTRADIO, "IHeartNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.JUKE, "JukeNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.KKBOX, "KkboxNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.RHAPSODY, "NapsterNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.PANDORA, "PandoraNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.QOBUZ, "QobuzNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.SIRIUSXM, "SiriusNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.TIDAL, "TidalNonuserTopicKey");
        nonUserTopicKeys.put(ApplicationSingleton.ServiceType.QQMUSIC, "QQMusicNonuserTopicKey");
    }

    /**
     * For an enabled service the earlier non-user subscription, if it is in the persisted map, is
     * unsubscribed and its key removed, then the user topic is subscribed; a disabled service is
     * subscribed to its non-user topic. For example, after a first login to a service, the next
     * forced registration unsubscribes its stored non-user ARN, removes that key and stores the
     * user ARN under the user key.
     */
    private void subscribeServices(Map<String, String> newSubscriptionArns, String endpointArn) {

        for (ApplicationSingleton.ServiceType serviceType : supportedServices) {
            boolean isServiceEnabled = isServiceEnabled(serviceType);
            if (isServiceEnabled) {
                String oldTopicKey = nonUserTopicKeys.get(serviceType);
                boolean unsubscribed = unsubscribeByKey(oldTopicKey);
                if (unsubscribed) {
                    // The key is removed only when an ARN was actually unsubscribed, so the
                    // in-progress map does not keep a stale non-user key.
                    newSubscriptionArns.remove(oldTopicKey);
                }
            }

            String subscriptionArn = subscribeToTopic(endpointArn, isServiceEnabled ? userEndpointArns.get(serviceType) : nonUserEndpointArns.get(serviceType));
            newSubscriptionArns.put(isServiceEnabled ? userTopicKeys.get(serviceType) : nonUserTopicKeys.get(serviceType), subscriptionArn);
        }
    }

    /**
     * Returns true if the service has previously been enabled.
     */
    private boolean isServiceEnabled(ApplicationSingleton.ServiceType serviceType) {
        // Set only by enableService on first login; no method here clears it, including
        // unregister.
        return preferences.getBoolean(serviceType.toString(), false);
    }

    /**
     * Enable the service for subscription.
     */
    private void enableService(ApplicationSingleton.ServiceType serviceType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(serviceType.toString(), true);
        editor.apply();
    }
    //endregion

    //region -- Language Topic
    private final static String germanLanguage = new Locale("de").getLanguage();

    private final static String spanishLanguage = new Locale("es").getLanguage();

    private final static String frenchLanguage = new Locale("fr").getLanguage();

    private final static String italianLanguage = new Locale("it").getLanguage();

    private final static String japaneseLanguage = new Locale("ja").getLanguage();

    private final static String dutchLanguage = new Locale("nl").getLanguage();

    private final static String portugueseLanguage = new Locale("pt").getLanguage();

    private final static String russianLanguage = new Locale("ru").getLanguage();

    private final static String chineseLanguage = new Locale("zh").getLanguage();

    /**
     * Topics chosen by language alone, used when no language-plus-country topic matches.
     */
    private final static Map<String, String> languageArns = new HashMap<>();
    static {
        languageArns.put(germanLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_de");
        languageArns.put(italianLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_it");
        languageArns.put(japaneseLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_ja");
        languageArns.put(dutchLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_nl");
        languageArns.put(russianLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_ru");
        languageArns.put(frenchLanguage, "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_fr");
    }

    /**
     * Keys are language and country concatenated with no separator, so Spanish in the US is
     * "esUS", matching the lookup in getLocaleTopicArn.
     */
    private final static Map<String, String> localeArns = new HashMap<>();
    static {
        localeArns.put(spanishLanguage + "ES", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_es_es");
        localeArns.put(spanishLanguage + "US", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_es_us");
        localeArns.put(frenchLanguage + "CA", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_fr_ca");
        localeArns.put(portugueseLanguage + "BR", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_pt_br");
        localeArns.put(chineseLanguage + "CN", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_zh_cn");
        localeArns.put(chineseLanguage + "TW", "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_zh_tw");
    }

    /**
     * Unsubscribes the old language subscription from the persisted map first, so a change of
     * device locale replaces the topic instead of adding a second one.
     */
    private void subscribeLanguageTopic(Map<String, String> newSubscriptionArns, String endpointArn) {
        // first unsubscribe from the previous locale topic if it exists.
        unsubscribeByKey("LangTopicKey");

        String subscriptionArn = subscribeToTopic(endpointArn, getLocaleTopicArn());

        newSubscriptionArns.put("LangTopicKey", subscriptionArn);
    }

    /**
     * Tries the language-plus-country topic, then the language-only topic, then the English
     * default. For example, fr_CA matches "frCA"; fr_FR misses "frFR" but matches "fr"; es_MX
     * misses "esMX", and "es" has no language-only entry, so it gets the default.
     */
    private String getLocaleTopicArn() {
        Locale locale = context.getResources().getConfiguration().locale;

        String language = locale.getLanguage();
        String country = locale.getCountry();

        String arn = localeArns.get(language+country);

        if (arn == null) {
            arn = languageArns.get(language);

            if (arn == null) {
                // in case we are receiving an unsupported language topic, send to default language ("English Default")
                arn = "arn:aws:sns:us-west-2:YOUR_AWS_ACCOUNT_ID:droid_lang_en_default";
            }
        }

        return arn;
    }
    //endregion

    //region -- SharedPreferences helper methods
    private String getStoredEndpointArn() {
        // Null when no endpoint has been created or after unregister removed it.
        return preferences.getString(ENDPOINT_ARN_KEY, null);
    }

    private void storeEndpointArn(String endpointArn) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(ENDPOINT_ARN_KEY, endpointArn);
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored; otherwise each call returns a new map decoded
     * from the JSON, so changes to it affect nothing until storeSubscriptionMap writes it back.
     */
    private Map<String, String> getStoredSubscriptionMap() {
        String json = preferences.getString(ENDPOINT_SUBSCRIPTION_ARN_MAP_KEY, null);

        if (json != null) {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            return gson.fromJson(json, type);
        }
        return null;
    }

    /**
     * Replaces the whole persisted map with the given one; register calls it with the full map it
     * built, and unregister calls it with null so the old subscriptions are no longer returned.
     */
    private void storeSubscriptionMap(Map<String, String> subscriptionMap) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(ENDPOINT_SUBSCRIPTION_ARN_MAP_KEY, gson.toJson(subscriptionMap));
        editor.apply();
    }
    //endregion
}
