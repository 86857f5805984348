/*
 * Mutable result holder: a success flag that defaults to true, error text and an arbitrary
 * payload.
 */
package ru.dalvilix.safephotolite.util.action;

public class ActionResult{
	public boolean ok=true;
	public String errors;
	public Object data;
}
