/*
 * Callback that receives an ActionResult instead of a typed value, and may throw.
 */
package ru.dalvilix.safephotolite.util.action;

public interface ActionCallback2{
	void actionPerformed(ActionResult result) throws Exception;
}
