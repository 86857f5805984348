/*
 * Click listener type with no added methods, usable as a lambda target.
 */
package ru.dalvilix.safephotolite.util.listeners;

import android.view.View;

@FunctionalInterface
public interface OCL3 extends View.OnClickListener {
}
