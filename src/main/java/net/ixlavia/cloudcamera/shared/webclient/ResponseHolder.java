package net.ixlavia.cloudcamera.shared.webclient;

// holds a response object
class ResponseHolder
{
	/**
	 * Untyped slot, null until set; readers cast to the expected type.
	 */
	Object response = null;
}
