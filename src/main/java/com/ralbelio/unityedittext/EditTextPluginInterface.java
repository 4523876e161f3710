/*
 * Stores a Unity game object name given at construction.
 */
package com.ralbelio.unityedittext;

class EditTextPluginInterface {

    private String mGameObject;

    public EditTextPluginInterface(String gameObject) {
        this.mGameObject = gameObject;
    }
}
