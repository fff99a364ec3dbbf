package com.solrovia.playfi.pandora;

import com.solrovia.playfi.sdk.config.ResultCode;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts shown for Pandora results, keyed by ResultCode.getCode(). PandoraActivity loads them
 * once from the resources, in the order of the results they stand for (SUCCESS first).
 */
public class PandoraErrorMessages {

    public static final Map<Integer, String> messages = new HashMap<>();

    /** The same texts, as the error dialogs read them. */
    public static final Map<Integer, String> errorMessages = messages;

    public PandoraErrorMessages(String... texts) {
        for (int i = 0; i < texts.length && i < ResultCode.values().length; i++) {
            messages.put(ResultCode.values()[i].getCode(), texts[i]);
        }
    }
}
