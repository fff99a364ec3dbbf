package com.solrovia.playfi.sdk.siriusxm;

/**
 * A show as the on-demand service lists it.
 */
class ShowInfoItem extends Show {
}
