/*
 * Receives a captured photo as a byte array once processing finishes.
 */
package ru.dalvilix.safephotolite.util.camera;

public interface ICameraCallback {

    void perform(byte[] data);
}
