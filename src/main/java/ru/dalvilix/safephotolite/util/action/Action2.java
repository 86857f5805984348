/*
 * Action variant that also supplies a color value alongside its name and icon.
 */
package ru.dalvilix.safephotolite.util.action;

public interface Action2<T> extends Action<T>{
	int getColor();
}
