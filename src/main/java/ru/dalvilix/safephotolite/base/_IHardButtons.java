/*
 * Declares no members, so implementing it adds no methods or behavior.
 */
package ru.dalvilix.safephotolite.base;

interface
	_IHardButtons {
	
}
