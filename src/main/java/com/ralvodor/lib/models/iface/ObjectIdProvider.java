package com.ralvodor.lib.models.iface;

/**
 * Implemented by any object that can supply an id back to the calling code
 *
 */
public interface ObjectIdProvider {

    /** Return the uniquely identifying id for this object */
    String getObjectId();

}
