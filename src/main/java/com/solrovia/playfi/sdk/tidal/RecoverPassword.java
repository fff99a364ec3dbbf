package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * The answer to a password recovery request; its presence means the recovery mail was sent.
 */
public class RecoverPassword implements Serializable {
}
