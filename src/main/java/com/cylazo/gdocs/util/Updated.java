package com.cylazo.gdocs.util;

import com.google.api.client.util.Key;

/**
 * @exclude
 */
public class Updated {
    /** update time of change stamp */
    @Key("updated")
    public String updated;

}
