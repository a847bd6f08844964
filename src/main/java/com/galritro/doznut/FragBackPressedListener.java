package com.galritro.doznut;

/**
 * Set on ActMain by a fragment that handles the back key while it is shown.
 */
public interface FragBackPressedListener {
    void onBackKey();
}
