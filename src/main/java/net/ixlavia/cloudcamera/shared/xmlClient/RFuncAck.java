/*
 * Reply to a remote call, matched to its request by name and UUID, carrying the call's result.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.annotations.Expose;

import java.util.UUID;

class RFuncAck {
	@Expose String		name;
	@Expose UUID			uuid;
	@Expose JsonArg	Return;
}
