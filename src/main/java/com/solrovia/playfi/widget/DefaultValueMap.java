package com.solrovia.playfi.widget;

import java.util.HashMap;

/**
 * HashMap that returns a default value for keys without a non-null mapping.
 */
public final class DefaultValueMap<K,V> extends HashMap<K,V>
{
    private final V defaultValue;

    public DefaultValueMap(V defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key)
    {
        // A key mapped to null also yields the default, although containsKey still reports it.
        V v = super.get(key);
        return v == null ? defaultValue : v;
    }
}
