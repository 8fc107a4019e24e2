package com.mivevel.framework.model;

import java.io.Serializable;

/**
 * Marker interface to define models.
 */
public interface Model extends Serializable {
    
}
