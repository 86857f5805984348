/*
 * Contract for a named action with an icon id, run with any number of typed parameters.
 */
package ru.dalvilix.safephotolite.util.action;

public interface Action<T>{
	CharSequence getName();
	int getIcon();
	void performAction(T... params);
}
