/*
 * Lets a remote peer and local Java methods call each other by exchanging XML function calls and
 * acknowledgements over a ConnectManager connection. Start creates the connection and two threads.
 * The send thread connects, sends heartbeats, sends queued RemoteFuncCall entries and expires
 * them. The receive thread passes incoming messages to ProcessMessage. Incoming XML has its type
 * attributes rewritten to Java class names, is deserialized, and then either completes a pending
 * call or invokes a registered "XC" method whose result goes back as an ack. A waiting caller
 * blocks on its RemoteFuncCall until an ack, a timeout or a disconnect calls notifyAll on it.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.strategy.VisitorStrategy;

public class XmlSync implements MessageHandler {

	/**
	 * Payload classes from RegisterClass, shared by all instances. AddClassPackages and
	 * FindRegisteredType synchronize on this list, so RegisterClass must have run at least once
	 * before they are used.
	 */
	static ArrayList<CallbackClass> callbackClasses = null;
	/**
	 * Packages of the registered classes, ordered longest first, so StripDefaultPackages strips
	 * "a.b.c." before "a.b." can match "type=\"a.b.c.X" and leave "c.X" behind.
	 */
	static ArrayList<String> defaultPackages = null;
	/**
	 * Serializers are created lazily, shared statically, and used only inside a synchronized block
	 * on the instance itself.
	 */
	static Serializer readSerializer = null;
	static Serializer ackSerializer = null;

	private static HashMap<String, Class<?>> boxTypes = null; //hashtable to cache all the primitive type mappings

	private static HashMap<String, Class<?>> typeClass = null; // hashtable to store all the primitive types and their class counterparts
	private static HashMap<String, String> javalangHashtable = null; // builds a hashtable of java.lang<->CrossWork types
	private static HashMap<String, String> typeHashtable = null; // builds a hashtable of primitive<->CrossWork types

	ConnectManager cm = null;
	static Serializer sendSerializer = null;
	/**
	 * Time of the last heartbeat ack (message type 3), or of the latest connect. The send loop
	 * disconnects once this is more than 90000 ms old.
	 */
	Long LastHBAck = 0L;
	boolean shutdown = false;
	ArrayList<ConnectCallback> connectCallbacks = new ArrayList<ConnectCallback>();
	/**
	 * The send loop waits on this monitor for up to 2000 ms per pass. CallRemoteFunction notifies
	 * it so a waiting call is sent without that delay.
	 */
	private Object newFuncNotify = new Object();
	private String threadName = "";
	final Long maxWait = 30000L;
	/**
	 * Receivers keyed by message type byte. Types 1 and 3 are handled in ProcessMessage before
	 * this lookup, so a receiver registered for either is not reached.
	 */
	private HashMap<Byte, CustomMessageReceiver> customReceivers = null;
	/**
	 * Calls that are queued for sending or awaiting an ack, guarded by this list's monitor. An
	 * entry leaves the list on an ack, a timeout in DoFuncs, or a disconnect in KillAllCalls.
	 */
	ArrayList<RemoteFuncCall> pendingFuncs = new ArrayList<RemoteFuncCall>();
	Long myID;
	/**
	 * Local methods the peer may call. Entries are unique by name only.
	 */
	ArrayList<LocalFuncCall> callbackFuncs;

	public XmlSync(Long myID) {
		customReceivers = new HashMap<Byte, CustomMessageReceiver>();
		this.myID = myID;
		callbackFuncs = new ArrayList<LocalFuncCall>();
	}

	/********************
	 * XML Receive Part *
	 ********************/

	public boolean RegisterCallback(XmlCallBackClass target) {
		// Scans only the methods declared on the target's own class, not inherited ones. Stops
		// with false at the first method that fails to register. Methods registered before the
		// failure stay registered.
		boolean result = false;
		try {
			Class<?> c = target.getClass();
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().startsWith("XC")) {
					if (AddCallback(target, methods[i]) == false) {
						return result;
					}
				}
			}
			return true;
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
		}
		return result;
	}

	public static void RegisterClass(XmlPayload payload) {
		if (defaultPackages == null) {
			defaultPackages = new ArrayList<String>();
		}
		if (callbackClasses == null) {
			callbackClasses = new ArrayList<CallbackClass>();
		}
		Class<?> c = payload.getClass();
		CallbackClass cc = new CallbackClass();
		cc.clazz = c;
		cc.name = c.getName();
		boolean alreadyHere = false;
		boolean inserted = false;
		int i;
		// The package name is read from the class's Package, which the code assumes is present.
		String newpackageString = c.getPackage().getName();

		for (i = 0; i < defaultPackages.size(); i++) {
			String pkg = defaultPackages.get(i);
			if (pkg.equals(newpackageString)) {
				alreadyHere = true;
				break;
			}
		}
		if (!alreadyHere) {
			inserted = false;
			// The new package is inserted before the first entry that is shorter than it, which
			// keeps the list in descending length order. Example: ["a.b"] followed by "a.b.c"
			// gives ["a.b.c", "a.b"].
			for (i = 0; i < defaultPackages.size(); i++) {
				if (defaultPackages.get(i).length() < newpackageString.length()) {
					defaultPackages.add(i, newpackageString);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				defaultPackages.add(newpackageString);
			}
		}

		// A class counts as a duplicate only when both the Class object and the name match, so
		// re-registering the same payload type is logged and ignored.
		synchronized (callbackClasses) {
			alreadyHere = false;
			for (i = 0; i < callbackClasses.size(); i++) {
				CallbackClass callback = callbackClasses.get(i);
				if (cc.clazz == callback.clazz && cc.name.equals(callback.name)) {
					alreadyHere = true;
					CamLogger.Info("Skipping duplicate class " + callback.name);
					break;
				}
			}
			if (!alreadyHere) {
				callbackClasses.add(cc);
			}
		}
	}

	/**
	 * Compares fully qualified names. EncodeType uses it to decide whether a non-builtin class
	 * name may be sent as it is.
	 */
	public static boolean FindRegisteredType(String type) {
		synchronized (callbackClasses) {
			for (int i = 0; i < callbackClasses.size(); i++) {
				CallbackClass cc = callbackClasses.get(i);
				if (cc.name.equals(type)) {
					return true;
				}
			}
		}
		CamLogger.Info("Could not find type " + type);
		return false;
	}

	private boolean AddCallback(XmlCallBackClass target, Method callback) {
		boolean added = true;
		try {
			LocalFuncCall f = new LocalFuncCall();
			f.name = callback.getName();
			CamLogger.Info("Registering callback " + f.name);
			f.args = callback.getParameterTypes();
			f.returnVar = callback.getReturnType();
			// A static method is stored with a null receiver, because Method.invoke ignores the
			// receiver for static methods.
			if (Modifier.isStatic(callback.getModifiers())) {
				f.funcObject = null;
				f.isStatic = true;
			} else {
				f.funcObject = target;
				f.isStatic = false;
			}
			f.method = callback;
			synchronized (callbackFuncs) {
				boolean alreadyHere = false;
				// Duplicates are detected by name only, so of several overloads only the first
				// registered is kept.
				for (LocalFuncCall func : callbackFuncs) {
					if (f.name.equals(func.name)) {
						alreadyHere = true;
						CamLogger.Info("Skipping duplicate function " + f.name);
						break;
					}
				}
				if (!alreadyHere) {
					callbackFuncs.add(f);
				}
			}
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
			added = false;
		}
		return added;
	}

	public Object InvokeLocalFunction(String method, Class<?> returnVar, Object[] args) {
		LocalFuncCall func = null;
		synchronized (callbackFuncs) {
			for (int i = 0; i < callbackFuncs.size(); i++) {
				LocalFuncCall f = callbackFuncs.get(i);
				// The match needs the same argument count, a return type equal after boxing
				// (int.class matches Integer.class through ClassEqual), and the same name. A
				// mismatched argument type is only logged, and the method is still chosen.
				if (args.length == f.args.length && ClassEqual(f.returnVar, returnVar)) {
					if (f.name.equals(method)) {
						for (int j = 0; j < args.length; j++) {
							if (args[j] != null && !ClassEqual(args[j].getClass(), f.args[j])) {
								CamLogger.Info("Function " + f.name + " does not match on args");
							}
						}
						func = f;
						break;
					}
				}
			}
		}
		// Returns null when no method matches or when the invocation throws, so callers cannot
		// tell these cases from a null result.
		if (func == null) {
			CamLogger.Error("Failed to find function " + method);
			return null;
		} else {
			Object result = null;
			try {
				if (void.class == null || returnVar == null) {
					func.method.invoke(func.funcObject, args);
				} else {
					result = func.method.invoke(func.funcObject, args);
				}
			} catch (Exception e) {
				CamLogger.Error("Exception invoking function");
				CamLogger.Error(e, true);
			}
			// A null returnVar means the caller expects no value, so any result is dropped.
			if (returnVar == null || result == void.class) {
				return null;
			} else {
				return result;
			}
		}
	}

	/********************
	 * XML Send Part    *
	 ********************/

	public void Shutdown() {
		// Both thread loops read this flag, and they stop at their next check after the
		// disconnect.
		shutdown = true;
		if (cm != null) {
			cm.Disconnect();
		}
	}

	public Boolean Connected() {
		try {
			// Throws and returns false if Start has not yet created cm.
			if (cm.isConnected() && !shutdown) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void RegisterConnectCallback(ConnectCallback connectCallback) {
		connectCallbacks.add(connectCallback);
	}

	/**
	 * Owns the connection. It reconnects every 3 s, runs the heartbeat and call loop while
	 * connected, and on disconnect fails all pending calls before it reports the change.
	 */
	private void SendThread() {
		if (threadName.equals("")) {
			Thread.currentThread().setName("XmlSync Send");
		} else {
			Thread.currentThread().setName(threadName + " Tx");
		}
		while (!shutdown) {
			cm.TryConnect();
			if (cm.isConnected() && !shutdown) {
				// Each callback runs on its own thread so that a slow listener does not delay the
				// heartbeat loop.
				for (final ConnectCallback connectCallback : this.connectCallbacks) {
					final ConnectCallback thisCallback = connectCallback;
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							thisCallback.ConnectChange(true);
						}
					});
					t.start();
				}

				// LastHB starts at 0 so the first heartbeat goes out on the first pass. Later
				// heartbeats go out every 30000 ms.
				Long LastHB = 0L;
				LastHBAck = Utility.GetUWTime();
				while (cm.isConnected() && !shutdown) {

					if (LastHB + 30000 < Utility.GetUWTime()) {
						if (!cm.SendHeartBeat(myID, 1234556L)) {
							break;
						}
						LastHB = Utility.GetUWTime();
					}
					DoFuncs();

					try {
						synchronized (newFuncNotify) {
							newFuncNotify.wait(2000);
						}
					} catch (Exception ex) {
						CamLogger.Error(ex, true);
					}
					// Example: the last ack at 10000 and the current time 100001 give a gap of
					// 90001 ms, which is over 90000, so the connection is dropped.
					if (Utility.GetUWTime() - LastHBAck > 90000) {
						CamLogger.Info("Heartbeat Timeout");
						cm.Disconnect();
						break;
					}
				}
				// Pending callers are woken with a null result before listeners hear of the
				// disconnect.
				KillAllCalls();
				for (final ConnectCallback connectCallback : this.connectCallbacks) {
					final ConnectCallback thisCallback = connectCallback;
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							thisCallback.ConnectChange(false);
						}
					});
					t.start();
				}
				cm.Disconnect();
			}
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
				CamLogger.Error(ex, true);
			}
		}
	}
	/**
	 * Reads only while connected. It passes itself as the MessageHandler, so decoded messages
	 * arrive in ProcessMessage on this thread. It polls every 1 s while disconnected.
	 */
	private void ReceiveThread() {
		if (threadName.equals("")) {
			Thread.currentThread().setName("XmlSync Rx");
		} else {
			Thread.currentThread().setName(threadName + " Rx");
		}
		while (!shutdown) {
			while (cm.isConnected() && !shutdown) {
				cm.ReadInput(this);
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				CamLogger.Error(e, true);
			}
		}
	}

	/**
	 * The send thread makes the connection. The receive thread only reads once cm reports that it
	 * is connected.
	 */
	public void Start(String server, int port, String name) {
		cm = new ConnectManager(port, server, myID);
		threadName = name;
		Thread tx = new Thread(new Runnable() {
			@Override
			public void run() {
				SendThread();
			}
		});
		tx.start();
		Thread rx = new Thread(new Runnable() {
			@Override
			public void run() {
				ReceiveThread();
			}
		});
		rx.start();
	}

	/**
	 * Sets each pending call's result to null and wakes its waiter, so CallRemoteFunction returns
	 * null. The nested lock on pendingFuncs is reentrant, because this thread already holds it.
	 */
	private void KillAllCalls() {
		synchronized (pendingFuncs) {
			if (pendingFuncs.isEmpty()) {
				return;
			}
			//We have pending calls, so kill them
			while (!pendingFuncs.isEmpty()) {
				RemoteFuncCall thisCall = pendingFuncs.get(0);
				synchronized (thisCall) {
					thisCall.returnVal = null;
					thisCall.notifyAll();
				}
				synchronized (pendingFuncs) {
					pendingFuncs.remove(thisCall);
				}
			}
		}
	}

	/**
	 * Sends calls not yet sent and expires sent calls older than their waitTime. A call whose
	 * SendFunc fails keeps sent false and is retried on the next pass.
	 */
	private void DoFuncs() {
		synchronized (pendingFuncs) {
			if (pendingFuncs.isEmpty()) {
				return;
			}
			//We have a pending call, so process it
			long currentTime = Utility.GetUWTime();
			for (int i = 0; i < pendingFuncs.size(); i++) {
				RemoteFuncCall thisCall = pendingFuncs.get(i);
				if (!thisCall.sent) {
					SendFunc(thisCall);
				} else {
					// Example: sentTime 1000 and waitTime 5000 make the call expire once
					// currentTime exceeds 6000.
					if (currentTime > thisCall.sentTime + thisCall.waitTime) {
						// This call is expired
						synchronized (thisCall) {
							CamLogger.Error("Timeout on " + thisCall.name + " after " + thisCall.waitTime / 1000 + " secs");
							thisCall.returnVal = null;
							thisCall.notifyAll();
						}
						synchronized (pendingFuncs) {
							try {
								pendingFuncs.remove(thisCall);
								// Steps the index back because removal shifts the next entry into
								// slot i.
								i--;
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void ProcessMessage(byte type, ChunkedElasticByteBuffer payload) {
		// Type 1 carries XML calls and acks, type 3 is a heartbeat ack, and any other type goes to
		// a custom receiver as a byte array.
		switch (type) {
		case 1:
			try {
				ReadXmlRcv(payload.CopyToString());
			} catch (Exception e) {
				CamLogger.Error(e, true);
			}
			break;
		case 3:
			LastHBAck = Utility.GetUWTime();
			break;
		default:
			CustomMessageReceiver rx = customReceivers.get(type);
			if (rx != null) {
				rx.ReceiveMessage(type, payload.CopyToArray());
			} else {
				CamLogger.Info("Received unknown type: " + (int) type);
			}
			break;
		}
	}

	public void RegisterCustomReceiver(byte type, CustomMessageReceiver receiver) {
		this.customReceivers.put(type, receiver);
	}

	/**
	 * Turns the peer's schema-qualified type attributes into the class attributes the Simple
	 * framework reads. For example, ` xmlns:q2="...XMLSchema" type="q2:int">` becomes `
	 * class="java.lang.Integer">`, and `<item type="Foo">` becomes `<item class="Foo">` before
	 * AddClassPackages makes Foo fully qualified.
	 */
	private String ReplaceWithJavaTypes(String msg) {
		String result =
			msg
				.replaceAll("<item type=\"", "<item class=\"")
				.replaceAll(" xmlns:q\\d+=\"http://www.w3.org/2001/XMLSchema\" type=\"q\\d+:int\">", " class=\"java.lang.Integer\">")
				.replaceAll(" xmlns:q\\d+=\"http://www.w3.org/2001/XMLSchema\" type=\"q\\d+:byte\">", " class=\"java.lang.Byte\">")
				.replaceAll(" xmlns:q\\d+=\"http://www.w3.org/2001/XMLSchema\" type=\"q\\d+:string\">", " class=\"java.lang.String\">")
				.replaceAll(" xmlns:q\\d+=\"http://www.w3.org/2001/XMLSchema\" type=\"q\\d+:long\">", " class=\"java.lang.Long\">")
				.replaceAll(" xmlns:q\\d+=\"http://www.w3.org/2001/XMLSchema\" type=\"q\\d+:boolean\">", " class=\"java.lang.Boolean\">")
				.replaceAll(" xmlns:q\\d+=\"http://microsoft.com/wsdl/types/\" type=\"q\\d+:guid\">", " class=\"java.util.UUID\">");
		result = AddClassPackages(result);
		return result;
	}

	/**
	 * Reverses ReplaceWithJavaTypes for outgoing XML. It renames every class attribute to type,
	 * strips the registered packages, and then maps boxed types to q1-prefixed schema types. The
	 * Byte[] pattern matches the name EncodeType gives byte arrays.
	 */
	private String ReplaceWithXmlTypes(String msg) {
		String result = msg.replaceAll(" class=\"", " type=\"");
		result = StripDefaultPackages(result);
		result =
			result
				.replaceAll(" type=\"java.lang.Integer\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:int\">")
				.replaceAll(" type=\"java.lang.Long\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:long\">")
				.replaceAll(" type=\"java.lang.String\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:string\">")
				.replaceAll(" type=\"java.lang.Byte\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:byte\">")
				.replaceAll(" type=\"java.lang.Boolean\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:boolean\">")
				.replaceAll(" type=\"java.util.UUID\">", " xmlns:q1=\"http://microsoft.com/wsdl/types/\" type=\"q1:guid\">")
				.replaceAll(" type=\"Byte\\[\\]\">", " xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:base64Binary\">");
		return result;
	}

	/**
	 * Example: with "com.x" registered, `type="com.x.Foo"` becomes `type="Foo"`. The match string
	 * is passed to replaceAll as a regular expression.
	 */
	private String StripDefaultPackages(String xml) {
		for (int i = 0; i < defaultPackages.size(); i++) {
			String defpackage = defaultPackages.get(i);
			String matchString = "type=\"" + defpackage + ".";
			xml = xml.replaceAll(matchString, "type=\"");
		}
		return xml;
	}
	/**
	 * Replaces each quoted simple class name, and each simple name followed by "[]", with the
	 * fully qualified name. The replacement is literal and does not check which attribute holds
	 * the value.
	 */
	private String AddClassPackages(String xml) {
		synchronized (callbackClasses) {
			for (CallbackClass cc : callbackClasses) {
				xml = xml.replace("\"" + cc.clazz.getSimpleName() + "\"", "\"" + cc.name + "\"");
				xml = xml.replace("\"" + cc.clazz.getSimpleName() + "[]", "\"" + cc.name + "[]");
			}
		}
		return xml;
	}

	public static org.simpleframework.xml.Serializer GetBasicSerializer() {
        return new Persister(new MyMatcher());
	}

	/**
	 * Deserialization errors are logged and the message is dropped. When a message carries both
	 * parts, the ack is handled before the call.
	 */
	private void ReadXmlRcv(String xml) {
		try {
			long genericTimer = Utility.GetUWTime();
			final String s = ReplaceWithJavaTypes(xml);
			if (readSerializer == null) {
				readSerializer = new Persister(new MyMatcher());
			}
			final StringReader funcReader = new StringReader(s);
			XmlMessage xm;
			try {
				synchronized (readSerializer) {
					xm = readSerializer.read(XmlMessage.class, funcReader);
				}
			} catch (Exception e) {
				CamLogger.Error(e, true);
				return;
			}
			long newTime = Utility.GetUWTime();
			// Decodes that take more than 10 ms are logged.
			if (newTime - genericTimer > 10) {
				CamLogger.Info("XML decode took " + (newTime - genericTimer) + " ms!!");
			}
			if (xm.FuncAck != null) {
				ReceiveAck(xm.FuncAck);
			}
			if (xm.FuncCall != null) {
				ExecuteFunction(xm.FuncCall);
			}
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
	}

	/**
	 * ReadParameters must run before GetArgs. Arguments are downcast so that, for example, an
	 * Object[] of Integers reaches a parameter typed Integer[]. A null result is also
	 * acknowledged.
	 */
	private void ExecuteFunction(RemoteFuncCall call) {
		try {
			call.ReadParameters();
			Object returnVal = InvokeLocalFunction(call.name, call.ReturnType.clazz, (Object[]) DownCastIfArray(call.GetArgs()));

			returnVal = DownCastIfArray(returnVal);
			SendFuncAck(call.uuidVal, call.name, returnVal);
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
	}

	/**
	 * The ack serializer's MyStrategy writes runtime types as "class" attributes.
	 * ReplaceWithXmlTypes then turns them into the peer's type attributes. Acks use message type
	 * 1, the same as calls.
	 */
	boolean SendFuncAck(UUID funcUuid, String funcName, Object val) {
		try {
			XmlMessage xm = new XmlMessage();
			xm.FuncAck = new FuncAck();
			xm.FuncAck.name = funcName;
			xm.FuncAck.uuid = funcUuid.toString();
			xm.FuncAck.Return = new XmlArg(val);
			if (ackSerializer == null) {
				Visitor visitor = new RenameVisitor();
				TreeStrategy treeStrategy = new MyStrategy("class", "length");
				VisitorStrategy visitorwrapper = new VisitorStrategy(visitor, treeStrategy);
				ackSerializer = new Persister(visitorwrapper, new MyMatcher());
			}
			String msg;
			final StringWriter ackWriter = new StringWriter();
			synchronized (ackSerializer) {
				ackSerializer.write(xm, ackWriter);
				msg = ReplaceWithXmlTypes(ackWriter.toString());
			}
			if (cm.SendMessage((byte) 1, msg.getBytes("UTF-8"))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
			return false;
		}
	}

	/**
	 * Recursively narrows non-primitive arrays to the common element class, replacing nested
	 * elements in place. Example: Object[]{1,2} becomes Integer[]{1,2} and Object[]{null,5}
	 * becomes Integer[]{null,5}, while Object[]{1,"a"} and an all-null array are returned
	 * unchanged. Primitive arrays and non-arrays are returned as they are.
	 */
	static Object DownCastIfArray(Object value) {
		if (value == null)
			return value;
		if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
			Object[] obArray = (Object[]) value;
			for (int i = 0; i < obArray.length; i++) {
				obArray[i] = DownCastIfArray(obArray[i]);
			}
			if (obArray.length == 0) {
				return obArray;
			}
			// A null element fits any array type, so the type comes from the first element that is not null
			int first = 0;
			// The loop stops at the last index, so if every element is null the check below
			// returns the array unchanged.
			while (first < obArray.length - 1 && obArray[first] == null) {
				first++;
			}
			if (obArray[first] == null) {
				return obArray;
			}
			if (obArray.length > 1) {
				Class<?> arrayType = obArray[first].getClass();
				for (int i = first + 1; i < obArray.length; i++) {
					if (obArray[i] != null && obArray[i].getClass() != arrayType) {
						//Do not convert
						return obArray;
					}
				}
			}
			//Downcast
			Object array = Array.newInstance(obArray[first].getClass(), obArray.length);
			for (int i = 0; i < obArray.length; i++) {
				Array.set(array, i, obArray[i]);
			}
			return array;
		} else {
			return value;
		}
	}

	/**
	 * Matches on both uuid and name. An ack for a call that already timed out or was killed finds
	 * nothing and is ignored.
	 */
	private void ReceiveAck(FuncAck ack) {
		boolean foundFunc = false;
		RemoteFuncCall funcCall = null;
		try {
			synchronized (pendingFuncs) {
				for (int i = 0; i < pendingFuncs.size(); i++) {
					RemoteFuncCall f = pendingFuncs.get(i);
					if (f.uuid.compareTo(ack.uuid) == 0 && f.name.equals(ack.name)) {
						foundFunc = true;
						funcCall = f;
						break;
					}
				}
			}
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
		if (foundFunc) {
			// The result is set before notifyAll, so the woken caller reads it after it reacquires
			// the monitor.
			funcCall.returnVal = DownCastIfArray(ack.Return.GetArgs());
			synchronized (funcCall) {
				funcCall.notifyAll();
			}
			synchronized (pendingFuncs) {
				pendingFuncs.remove(funcCall);
			}
		}
	}

	/**
	 * Maps primitive and primitive-array class names to boxed classes, and maps null to Void.
	 * Example: int[].class has the name "[I", which gives Integer[].class. Other classes map to
	 * themselves.
	 */
	private static Class<?> BoxType(Class<?> type) {
		if (boxTypes == null) {
			boxTypes = new HashMap<String, Class<?>>();
			boxTypes.put("int", Integer.class);
			boxTypes.put("[I", Integer[].class);
			boxTypes.put("long", Long.class);
			boxTypes.put("[J", Long[].class);
			boxTypes.put("double", Double.class);
			boxTypes.put("[D", Double[].class);
			boxTypes.put("float", Float.class);
			boxTypes.put("[F", Float[].class);
			boxTypes.put("boolean", Boolean.class);
			boxTypes.put("[Z", Boolean[].class);
			boxTypes.put("char", Character.class);
			boxTypes.put("[C", Character[].class);
			boxTypes.put("byte", Byte.class);
			boxTypes.put("[B", Byte[].class);
			boxTypes.put("short", Short.class);
			boxTypes.put("[S", Short[].class);
			boxTypes.put("void", Void.class);
		}

		Class aClass;
		if (type == null) {
			aClass = Void.class;
		} else {
			String typeName = type.getName();
			aClass = boxTypes.get(typeName);
			if (aClass == null)
				aClass = type;
		}
		return aClass;
	}

	/**
	 * Example: int.class and Integer.class are equal. A null class and void.class are also equal,
	 * because both box to Void.
	 */
	private static boolean ClassEqual(Class<?> first, Class<?> second) {
		return first == second || BoxType(first) == BoxType(second);
	}

	/**
	 * Returns the equivalent JAVA class for the type string passed. Exp: Returns
	 * Integer for "Int32"
	 */
	static Class<?> DecodeType(String type) {
		// Maps the peer's type names to Java classes. Names not in the table are tried as fully
		// qualified class names, and a failed lookup returns null. "Void" also gives null.
		if (typeClass == null) {
			typeClass = new HashMap<String, Class<?>>(); // hashtable to store all the primitive types and their class counterparts

			typeClass.put("Int32", Integer.class); //$NON-NLS-1$
			typeClass.put("Int32[]", Integer[].class); //$NON-NLS-1$
			typeClass.put("Int8", Byte.class); //$NON-NLS-1$
			typeClass.put("Int8[]", Byte[].class); //$NON-NLS-1$
			typeClass.put("Byte", Byte.class); //$NON-NLS-1$
			typeClass.put("Byte[]", Byte[].class); //$NON-NLS-1$
			typeClass.put("Boolean", Boolean.class);
			typeClass.put("Boolean[]", Boolean[].class);
			typeClass.put("Double", Double.class);
			typeClass.put("Double[]", Double[].class);
			typeClass.put("Int64", Long.class); //$NON-NLS-1$
			typeClass.put("Int64[]", Long[].class); //$NON-NLS-1$
			typeClass.put("String", String.class); //$NON-NLS-1$
			typeClass.put("String[]", String[].class); //$NON-NLS-1$
			typeClass.put("Short", Short.class);
			typeClass.put("Short[]", Short[].class);
			typeClass.put("Void", null);
		}
		Class<?> aClass = typeClass.get(type);
		if (aClass == null) {
			aClass = null;
			try {
				Class<?> cls = Class.forName(type);
				if (cls != null) {
					aClass = cls;
				} else {
					aClass = null;
				}
			} catch (Exception e) {
			}
		}
		return aClass;
	}

	/**
	 * Returns the equivalent string type for the class passed Exp: Returns
	 * "Int32" for int
	 * 
	 * @param argClass
	 *            Class type to be encoded
	 */
	static String EncodeType(Class<?> argClass) {
		// Object array names such as "[Ljava.lang.String;" are reduced to the element name with a
		// "[]" suffix, giving "String[]". Primitive arrays such as "[I" are looked up directly as
		// "Int32[]". Unregistered other classes give "Unknown".
		String s;
		if (javalangHashtable == null || typeHashtable == null) {
			javalangHashtable = new HashMap<String, String>(); // builds a hashtable of java.lang<->CrossWork types
			javalangHashtable.put("java.lang.Integer", "Int32"); //$NON-NLS-1$//$NON-NLS-2$
			javalangHashtable.put("java.lang.Byte", "Byte"); //$NON-NLS-1$//$NON-NLS-2$
			javalangHashtable.put("java.lang.Boolean", "Boolean");
			javalangHashtable.put("java.lang.Double", "Double");
			javalangHashtable.put("java.lang.Long", "Int64");
			javalangHashtable.put("java.lang.Float", "Float");
			javalangHashtable.put("java.lang.UUID", "UUID");
			javalangHashtable.put("java.lang.Short", "Int16"); //$NON-NLS-1$//$NON-NLS-2$
			javalangHashtable.put("java.lang.Void", "Void"); //$NON-NLS-1$//$NON-NLS-2$
			javalangHashtable.put("java.lang.String", "String"); //$NON-NLS-1$//$NON-NLS-2$
			javalangHashtable.put("java.util.UUID", "UUID"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable = new HashMap<String, String>();
			typeHashtable.put("int", "Int32"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[I", "Int32[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("long", "Int64"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[J", "Int64[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("double", "Double"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[D", "Double[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("float", "Float"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[F", "Float[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("boolean", "bool"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[Z", "bool[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("char", "char"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[C", "char[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("byte", "Byte"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[B", "Byte[]"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("void", "Void"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("short", "Int16"); //$NON-NLS-1$//$NON-NLS-2$
			typeHashtable.put("[S", "Int16[]"); //$NON-NLS-1$//$NON-NLS-2$
		}
		String nameString;
		String modifer = "";
		String type = argClass.getName();
		if (type.startsWith("[L")) {
			modifer = "[]";
			type = type.substring(2, type.length() - 1);
		}
		// Classes under java.lang and java.util use the boxed-name table. All other classes use
		// the primitive table, or pass as they are if they are registered payloads.
		if (type.startsWith("java.lang.") || type.startsWith("java.util")) {
			nameString = javalangHashtable.get(type);
			if (nameString != null) {
				s = nameString + modifer;
			} else if (FindRegisteredType(type)) {
				s = type + modifer;
			} else {
				s = "Unknown";
			}
		} else {
			nameString = typeHashtable.get(type);
			if (nameString != null) {
				s = nameString;
			} else if (FindRegisteredType(type)) {
				s = type + modifer;
			} else {
				s = "Unknown";
			}
		}
		return s;
	}

	/**
	 * sentTime is set only after a successful send, so the timeout in DoFuncs counts from sending,
	 * not from queueing. On failure it returns false and leaves sent false.
	 */
	private boolean SendFunc(RemoteFuncCall func) {
		try {
			XmlMessage xm = new XmlMessage();
			xm.FuncCall = func;
			if (sendSerializer == null) {
				Visitor visitor = new RenameVisitor();
				VisitorStrategy visitorwrapper = new VisitorStrategy(visitor);
				sendSerializer = new Persister(visitorwrapper, new MyMatcher());
			}
			final StringWriter funcWriter = new StringWriter();
			long genericTimer = Utility.GetUWTime();
			String rawMsgString;
			String msg;
			synchronized (sendSerializer) {
				sendSerializer.write(xm, funcWriter);
				rawMsgString = funcWriter.toString();
				long newTime = Utility.GetUWTime();
				if (newTime - genericTimer > 10) {
					CamLogger.Info("XML encode took " + (newTime - genericTimer) + " ms!!");
				}
				msg = ReplaceWithXmlTypes(rawMsgString);
			}

			if (cm.SendMessage((byte) 1, msg.getBytes("UTF-8"))) {
				func.sentTime = Utility.GetUWTime();
				func.sent = true;
				return true;
			}
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
		return false;
	}

	/**
	 * Refuses to send when disconnected or shut down.
	 */
	public boolean SendRawMessage(byte msgCode, byte[] data) {
		if (Connected() == false)
			return false;
		return cm.SendMessage(msgCode, data);
	}

	public boolean SendRawChunkedMessage(ChunkedMessage message) {
		if (Connected() == false)
			return false;
		return cm.SendChunkedMessage(message);
	}

	/**
	 * Waiting mode locks f before queueing it. ReceiveAck and DoFuncs need that lock to notify, so
	 * they cannot notify before f.wait releases it, and no wakeup is lost. Without waiting, the
	 * call is only queued and true is returned, and it goes out on the send loop's next pass.
	 */
	public Object CallRemoteFunction(Boolean wait, long timeout, String method, Class<?> returnVar, ArrayList<Object> args) {
		final Long minTimeout = 5000L;
		Object result = null;
		// Example: a timeout of 1000 is raised to 5000 ms.
		if (timeout < minTimeout) {
			timeout = minTimeout;
		}
		final RemoteFuncCall f = new RemoteFuncCall(method, returnVar, args, timeout);
		if (timeout < minTimeout) {
			timeout = minTimeout;
		}
		if (wait) {
			try {
				synchronized (f) {
					synchronized (pendingFuncs) {
						pendingFuncs.add(f);
					}
					synchronized (newFuncNotify) {
						newFuncNotify.notifyAll();
					}
					f.wait(timeout);
				}
				if (f.returnVal != null) {
					// An empty array result becomes a new zero-length array of the declared return
					// component type. If the declared return type is not an array, the result
					// stays null.
					if (f.returnVal.getClass().isArray() && Array.getLength(f.returnVal) == 0) {
						if (f.ReturnType.clazz.isArray()) {
							result = Array.newInstance(f.ReturnType.clazz.getComponentType(), 0);
						}
					} else {
						result = f.returnVal;
					}
				}
			} catch (Exception ex) {
				CamLogger.Error(ex, true);
			}
		} else {
			synchronized (pendingFuncs) {
				pendingFuncs.add(f);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Adds a type attribute only when an object's runtime class differs from its declared class.
	 * Example: an Integer in an Object field gets "java.lang.Integer", and an Integer[] in an
	 * Object field gets EncodeType's "Int32[]". Returning false lets the serializer write the
	 * value itself.
	 */
	private static class MyStrategy extends org.simpleframework.xml.strategy.TreeStrategy {
		private final String label;

		public MyStrategy(String label, String length) {
			super(label, length);
			this.label = label;
		}

		@Override
		public boolean write(Type type, Object value, org.simpleframework.xml.stream.NodeMap node, Map map) {
			Class<?> expect = type.getType();
			Class<?> actual = value.getClass();
			Class<?> real = actual;
			if (actual.isArray()) {
				real = writeArray(expect, value, node);
			}
			if (actual != expect) {
				if (real == null) {
					node.put(label, XmlSync.EncodeType(actual));
				} else {
					node.put(label, real.getName());
				}

			}
			return false;
		}

		/**
		 * Returns the declared type's component class, or null when the declared type is not an
		 * array.
		 */
		private Class<?> writeArray(Class<?> field, Object value, org.simpleframework.xml.stream.NodeMap node) {
			return field.getComponentType();
		}
	}

	private static class RenameVisitor implements org.simpleframework.xml.strategy.Visitor {
		@Override
		@SuppressWarnings({"rawtypes","unchecked"})
		public void write(org.simpleframework.xml.strategy.Type type, org.simpleframework.xml.stream.NodeMap<org.simpleframework.xml.stream.OutputNode> node) throws Exception {
			// The element name is read and set back unchanged, so element names keep their
			// serialized form.
			org.simpleframework.xml.stream.OutputNode parent = node.getNode();
			String name = parent.getName();
			parent.setName(name);
		}

		@Override
		@SuppressWarnings({"rawtypes","unchecked"})
		public void read(org.simpleframework.xml.strategy.Type type, org.simpleframework.xml.stream.NodeMap<org.simpleframework.xml.stream.InputNode> node) throws Exception {
		}
	}
}
