/*
 * Contract for starting, restarting, watching and stopping a load whose outcome goes to a
 * listener.
 */
package com.mivevel.framework.dataloading;

public interface DataLoading {
    void addOnLoadListener(OnLoadListener loadListener);
    boolean load();
    boolean reload();
    boolean isLoading();
    boolean isLoaded();
    void interrupt();
}
