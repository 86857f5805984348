/*
 * Callback that receives one typed result and may throw any exception.
 */
package ru.dalvilix.safephotolite.util.action;

public interface ActionCallback<T>{
	void actionPerformed(T result) throws Exception;
}
