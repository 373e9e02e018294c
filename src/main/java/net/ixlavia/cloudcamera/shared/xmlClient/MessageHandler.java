/*
 * Callback that receives each incoming frame as its type byte and its payload buffer.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

interface MessageHandler {
	public void ProcessMessage(byte msgType, ChunkedElasticByteBuffer data);

}
