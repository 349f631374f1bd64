/*
 * Declares a single callback, OnData, that receives a string.
 */
package com.example.nativecameraunityplugin;

public interface StreamingCallback {
    void OnData(String s);
}
