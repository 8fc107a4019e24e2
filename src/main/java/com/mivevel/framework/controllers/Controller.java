/*
 * Lifecycle and state-saving callbacks shared by the base activity, the base fragment and the
 * loader controller.
 */
package com.mivevel.framework.controllers;

import android.os.Bundle;

public interface Controller {
    void onResume();
    void onPause();

    void onSaveInstanceState(Bundle outState);
    void onRestoreInstanceState(Bundle savedInstanceState);
}
