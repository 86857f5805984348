/*
 * Action base that supplies icon 0 and an empty name, leaving performAction() to subclasses.
 */
package ru.dalvilix.safephotolite.util.action;

public abstract class BaseAction implements Action{

	@Override
	public int getIcon(){
		return 0;
	}

	@Override
	public CharSequence getName(){
		return "";
	}
	
}
