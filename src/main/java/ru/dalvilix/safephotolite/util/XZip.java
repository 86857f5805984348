/*
 * Declares the XZip class, which has no fields or methods.
 */
package ru.dalvilix.safephotolite.util;

public class XZip {
}
