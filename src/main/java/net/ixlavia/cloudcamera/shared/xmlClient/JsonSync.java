/*
 * Runs a JSON remote-procedure link over a ConnectManager connection. Start creates the connection
 * and spawns a send thread and a receive thread. The send thread keeps reconnecting, sends
 * heartbeats, and sends or times out the FuncCall objects queued in pendingFuncs. The receive
 * thread passes each incoming frame to ProcessMessage. An incoming call is matched against methods
 * registered through RegisterCallback, invoked by reflection and answered with an RFuncAck, while
 * an incoming ack wakes the caller blocked in CallRemoteFunction. All JSON goes through one static
 * Gson instance whose type adapter writes type names under "$type" and values under "$value".
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;

public class JsonSync implements MessageHandler {

	/**
	 * Registered payload classes, shared by every instance and created lazily by RegisterClass;
	 * the list is locked on itself while scanned or extended.
	 */
	static ArrayList<JsonCallbackClass> callbackClasses = null;
	/**
	 * Packages of registered payload classes, without duplicates and ordered from the longest name
	 * to the shortest.
	 */
	static ArrayList<String> defaultPackages = null;

	ConnectManager				cm				= null;
	/**
	 * Time of the last heartbeat ack; the receive thread writes it on a type 3 message and the
	 * send thread reads it to detect a dead link.
	 */
	Long						LastHBAck		= 0L;

	/**
	 * Set by Shutdown; both worker threads check it to end their loops.
	 */
	boolean shutdown = false;
	ArrayList<ConnectCallback> connectCallbacks = new ArrayList<ConnectCallback>();

	/**
	 * Monitor the send thread waits on for up to 2 s between passes; CallRemoteFunction notifies
	 * it so a new call is sent without that delay.
	 */
	private Object newFuncNotify = new Object();

	private String ThreadName = "";

	final Long maxWait = 30 * 1000L;

	/**
	 * Handlers for message types other than 1 and 3, keyed by the type byte.
	 */
	private HashMap<Byte, CustomMessageReceiver> customReceivers = null;

	/**
	 * Outgoing calls waiting to be sent or acked. Callers, the send thread and the receive thread
	 * all touch this list, so every access locks it.
	 */
	ArrayList<FuncCall>						pendingFuncs	= new ArrayList<FuncCall>();
	Long									myID;
	/**
	 * Local methods the remote host may call, with one entry per distinct name.
	 */
	ArrayList<JsonLocalFuncCall>	callbackFuncs;

	private static Gson gson = null;

	private static GsonTypeAdapterFactory typeAdaptor = null;

	static {
		// The RegisterClass pairs below map each Java class to the type name written under
		// "$type".
		typeAdaptor = new GsonTypeAdapterFactory("$type", "$value");
		// Only @Expose fields are serialized, and null fields are written out rather than dropped.
		gson = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.setPrettyPrinting()
				.registerTypeAdapterFactory(typeAdaptor)
				.registerTypeAdapter(Object.class, new CustomObjectSerializer()).serializeNulls()
				.create();
		CustomObjectSerializer.Setup(gson, typeAdaptor);

		// register all types
		typeAdaptor.RegisterClass(Integer.class, "Int32", gson);
		typeAdaptor.RegisterClass(Byte.class, "Byte", gson);
		typeAdaptor.RegisterClass(Boolean.class, "Boolean", gson);
		typeAdaptor.RegisterClass(Double.class, "Double", gson);
		typeAdaptor.RegisterClass(Long.class, "Int64", gson);
		typeAdaptor.RegisterClass(Short.class, "Int16", gson);
		typeAdaptor.RegisterClass(Void.class, "Void", gson);
		typeAdaptor.RegisterClass(String.class, "String", gson);
		typeAdaptor.RegisterClass(UUID.class, "Guid", gson);
		// Primitive classes get the same wire names as their boxed classes, so int and Integer
		// both read and write as Int32.
		typeAdaptor.RegisterClass(int.class, "Int32", gson);
		typeAdaptor.RegisterClass(byte.class, "Byte", gson);
		typeAdaptor.RegisterClass(boolean.class, "Boolean", gson);
		typeAdaptor.RegisterClass(double.class, "Double", gson);
		typeAdaptor.RegisterClass(long.class, "Int64", gson);
		typeAdaptor.RegisterClass(short.class, "Int16", gson);
		// void covered already
		
		typeAdaptor.RegisterClass(JsonMessage.class, "JsonMessage", gson);
		// Envelope types used to carry calls, acks and their arguments.
		typeAdaptor.RegisterClass(FuncCall.class, "FuncCall", gson);
		typeAdaptor.RegisterClass(RFuncAck.class, "RFuncAck", gson);
		typeAdaptor.RegisterClass(JsonArg.class, "JsonArg", gson);
		typeAdaptor.RegisterClass(ReturnVal.class, "ReturnVal", gson);
	}

	/**
	 * Round-trips a sample FuncCall carrying String, int and byte arrays through Gson, then prints
	 * the JSON and the decoded message to standard output.
	 */
	public static void RunTest() {
		String[] strings = {"hello", "bye"};
		int[] ints = {13578, 45656};
		byte[] bytes = new byte[32];
		for (int i = 0; i < 32; i++)
			bytes[i] = (byte) i;

		ArrayList<Object> paramsArrayList = new ArrayList<Object>();
		paramsArrayList.add(strings);
		paramsArrayList.add(ints);
		paramsArrayList.add(bytes);

		FuncCall f = new FuncCall("XCUploadEvent", Boolean.class, paramsArrayList, 10 * 1000L,
				typeAdaptor);
		JsonMessage xm = new JsonMessage();
		xm.FuncCall = f;
		String msg = null;
		try {
			msg = gson.toJson(xm);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed serializing json");
		}
		System.out.println(msg);
		JsonMessage xm2 = null;
		try {
			xm2 = gson.fromJson(msg, JsonMessage.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			System.out.println("Failed deserializing json");
		}
		if (xm2 != null)
			System.out.println(xm2.toString());
	}

	/**
	 * Only creates the per-instance tables; no connection exists until Start is called.
	 */
	public JsonSync(Long myID) {
		customReceivers = new HashMap<Byte, CustomMessageReceiver>();
		this.myID = myID;

		callbackFuncs = new ArrayList<JsonLocalFuncCall>();
	}

	/**
	 * Register an XML callback object. Its declared methods whose names start
	 * with "XC" become callable by the remote host.
	 * 
	 * @param target
	 *            The XmlCallBackClass to register
	 */
	public boolean RegisterCallback(XmlCallBackClass target) {
		// Returns false as soon as one method fails to register; methods registered before it stay
		// registered.
		boolean result = false;
		try {
			Method[] dclist;
			Class<?> clazz = target.getClass();
			dclist = clazz.getDeclaredMethods();
			for (int i = 0; i < dclist.length; i++) {
				if (!dclist[i].getName().startsWith("XC"))
					continue;
				if (!AddCallback(target, dclist[i])) {
					return result;
				}
			}
			result = true;
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
		}
		return result;
	}

	/**
	 * Register a class for use with the Json remote function calls. To use the
	 * class, make it extend the XmlPayload class.
	 * 
	 * @param payload
	 *            Any object that is subclass of XmlPayload
	 */
	public static void RegisterClass(XmlPayload payload) {
		// Both static lists are created on the first registration.
		if (defaultPackages == null)
			defaultPackages = new ArrayList<String>();
		if (callbackClasses == null)
			callbackClasses = new ArrayList<JsonCallbackClass>();
		Class<?> clazz = payload.getClass();
		JsonCallbackClass newCallback = new JsonCallbackClass();
		newCallback.clazz = clazz;
		newCallback.name = clazz.getName();
		boolean alreadyHere = false;
		String newpackageString = clazz.getPackage().getName();
		for (int i = 0; i < defaultPackages.size(); i++) {
			String pkg = defaultPackages.get(i);
			if (pkg.equals(newpackageString)) {
				alreadyHere = true;
				break;
			}
		}
		// The new package goes before the first shorter entry so the longest names stay first;
		// e.g. with [a.b], registering a.b.c gives [a.b.c, a.b], and registering a gives [a.b, a].
		if (!alreadyHere) {
			boolean inserted = false;
			for (int i = 0; i < defaultPackages.size(); i++) {
				if (defaultPackages.get(i).length() < newpackageString.length()) {
					defaultPackages.add(i, newpackageString);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				defaultPackages.add(newpackageString);
		}
		synchronized (callbackClasses) {
			alreadyHere = false;
			for (int i = 0; i < callbackClasses.size(); i++) {
				JsonCallbackClass a = callbackClasses.get(i);
				// A class counts as a duplicate only when both the Class object and its name
				// match.
				if (newCallback.clazz == a.clazz && newCallback.name.equals(a.name)) {
					alreadyHere = true;
					CamLogger.Info("Skipping duplicate class " + a.name);
					break;
				}
			}
			if (!alreadyHere)
				callbackClasses.add(newCallback);
		}
	}

	/**
	 * Linear search of the registered payload classes by fully qualified class name.
	 */
	public static boolean FindRegisteredType(String type) {
		synchronized (callbackClasses) {
			for (int i = 0; i < callbackClasses.size(); i++) {
				JsonCallbackClass cc = callbackClasses.get(i);
				if (cc.name.equals(type)) {
					return true;
				}
			}
		}
		CamLogger.Info("Could not find type " + type);
		return false;
	}

	/**
	 * Builds the reflection record for one method; static methods are invoked with a null target.
	 */
	private boolean AddCallback(XmlCallBackClass target, Method callback) {
		boolean result = false;
		try {
			result = true;
			JsonLocalFuncCall f = new JsonLocalFuncCall();
			f.name = callback.getName();
			CamLogger.Info("Registering callback " + f.name);
			f.args = callback.getParameterTypes();
			
			f.returnVar = callback.getReturnType();

			if (Modifier.isStatic(callback.getModifiers())) {
				f.funcObject = null;
				f.isStatic = true;
			}
			else {
				f.funcObject = target;
				f.isStatic = false;
			}
			f.method = callback;
			synchronized (callbackFuncs) {
				boolean alreadyHere = false;
				// Duplicates are matched by name alone, so of several same-named methods only the
				// first registered is kept.
				for (Iterator<JsonLocalFuncCall> i = callbackFuncs.iterator(); i.hasNext();) {
					JsonLocalFuncCall a = i.next();
					if (f.name.equals(a.name)) {
						alreadyHere = true;
						CamLogger.Info("Skipping duplicate function " + f.name);
						break;
					}
				}
				if (!alreadyHere)
					callbackFuncs.add(f);
			}
		} catch (Exception ex) {
			result = false;
			CamLogger.Error(ex, true);
		}
		return result;
	}
	
	private static HashMap<String, Class<?>> boxTypes = null; 
	
	/**
	 * Maps a primitive or primitive-array class to its boxed counterpart by JVM name, e.g. int to
	 * Integer and "[I" (int[]) to Integer[]. Null maps to Void and any other class maps to itself.
	 * The table is built on first use.
	 */
	private static Class<?> BoxType(Class<?> type) {
		if(boxTypes == null) {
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
		Class<?> aClass = null;
		if(type == null)
			aClass = Void.class;
		else {
			String typeName = type.getName();
			aClass = boxTypes.get(typeName);
			if(aClass == null)
				aClass = type;
		}
		return aClass;
	}
	
	/**
	 * Treats a primitive and its boxed class as equal; e.g. ClassEqual(int.class, Integer.class)
	 * is true because both box to Integer.
	 */
	private static boolean ClassEqual(Class<?> a, Class<?> b) {	
		if(a == b) return true;
		if(BoxType(a) == BoxType(b)) return true;
		return false;
	}

	/**
	 * Picks the first registered function whose name, argument count and boxed return type match.
	 * An argument of a different class is logged, but the candidate is still chosen.
	 */
	public Object InvokeLocalFunction(String method, Class<?> returnVar, Object[] args) {
		JsonLocalFuncCall funcCall = null;
		synchronized (callbackFuncs) {
			for (int i = 0; i < callbackFuncs.size(); i++) {
				JsonLocalFuncCall f = callbackFuncs.get(i);
				if(args.length != f.args.length)
					continue;
				if (!ClassEqual(f.returnVar, returnVar))
					continue;
				if (!f.name.equals(method))
					continue;				
				for(int j = 0; j < args.length; j++)
				{
					//compare each arg type
					if(args[j] != null && !ClassEqual(args[j].getClass(), f.args[j])) {
						CamLogger.Info("Function " + f.name + " does not match on args");
					}
				}
				funcCall = f;
				break;
			}
		}
		// Returns null both when no function matches and when the invoked method throws; the
		// exception is logged.
		if (funcCall == null) {
			CamLogger.Error("Failed to find function " + method);
			return null;
		}
		else {
			Object returnValue = null;
			try {
				// The result is discarded when the local method returns void or the caller passed
				// a null return type.
				if (funcCall.returnVar != void.class && returnVar != null)
					returnValue = funcCall.method.invoke(funcCall.funcObject, args);
				else
					funcCall.method.invoke(funcCall.funcObject, args);
			} catch (Exception e) {
				CamLogger.Error("Exception invoking function");
				CamLogger.Error(e, true);
			}
			if (returnVar == null || returnValue == void.class)
				returnValue = null;
			return returnValue;
		}
	}

	/**
	 * Both worker loops stop after their current pass, and the connection is closed.
	 */
	public void Shutdown() {
		shutdown = true;
		if(cm != null)
			cm.Disconnect();
	}

	/**
	 * Reports false before Start has created the connection manager, because the null access is
	 * caught.
	 */
	public Boolean Connected() {
		Boolean connected = false;
		try{
			if (cm.isConnected() && shutdown == false)
				connected = true;
		}
		catch(Exception ex) {
			//silently fail, cm must be null
		}
		return connected;
	}

	/**
	 * Each callback runs on a new thread, with true on every connect and false on every
	 * disconnect.
	 */
	public void RegisterConnectCallback(ConnectCallback connectCallback) {
		connectCallbacks.add(connectCallback);
	}

	/**
	 * Reconnect loop: connect, serve the link until it drops or shutdown is set, wait 3 s, then
	 * try again.
	 */
	private void SendThread() {
		if (ThreadName.equals(""))
			Thread.currentThread().setName("XmlSync Send");
		else
			Thread.currentThread().setName(ThreadName + " Tx");
		while (shutdown == false) {
			// try to connect
			cm.TryConnect();
			if (cm.isConnected() && shutdown == false) {
				// Each callback gets its own thread so a slow callback cannot stall heartbeats or
				// sending.
				for (final ConnectCallback connectCallback : connectCallbacks) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							connectCallback.ConnectChange(true);
						}
					});
					t.start();
				}
				// A LastHB of 0 forces a heartbeat on the first pass, and LastHBAck starts at
				// connect time so the timeout counts from there.
				Long LastHB = 0L;
				LastHBAck = Utility.GetUWTime();
				while (cm.isConnected() && shutdown == false) {
					// A heartbeat goes out every 30 s; if sending one fails, the session ends.
					if ((LastHB + 30 * 1000L) < Utility.GetUWTime()) {
						if (!cm.SendHeartBeat(myID, 1234556L)) {
							break;
						}
						LastHB = Utility.GetUWTime();
					}
					DoFuncs();
					try {
						synchronized (newFuncNotify) {
							// Wakes after 2 s, or sooner when CallRemoteFunction queues a waiting
							// call.
							newFuncNotify.wait(2 * 1000L);
						}
					} catch (Exception ex) {
						CamLogger.Error(ex, true);
					}
					// detect death
					if (Utility.GetUWTime() - LastHBAck > 3 * 30 * 1000L) {
						CamLogger.Info("Heartbeat Timeout");
						cm.Disconnect();
						break;
					}
				}
				// no longer connected
				KillAllCalls();
				for (final ConnectCallback connectCallback : connectCallbacks) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							connectCallback.ConnectChange(false);
						}
					});
					t.start();
				}
				cm.Disconnect();
			}
			try {
				Thread.sleep(3 * 1000L);
			} catch (Exception ex) {
				CamLogger.Error(ex, true);
			}
		}
	}

	/**
	 * Reads frames while connected and passes this object, so each frame reaches ProcessMessage;
	 * otherwise it checks the connection state every second.
	 */
	private void ReceiveThread() {
		if (ThreadName.equals(""))
			Thread.currentThread().setName("XmlSync Rx");
		else
			Thread.currentThread().setName(ThreadName + " Rx");
		while (shutdown == false) {
			while (cm.isConnected() && shutdown == false) {
				cm.ReadInput(this);
			}
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				CamLogger.Error(e, true);
			}
		}
	}

	/**
	 * Creates the connection manager before either thread starts, because both use it on their
	 * first pass; name becomes the prefix of the thread names.
	 */
	public void Start(String server, int port, String name) {
		cm = new ConnectManager(port, server, myID);
		ThreadName = name;
		Thread tx = new Thread(new Runnable() {
			public void run() {
				JsonSync.this.SendThread();
			}
		});
		tx.start();
		Thread rx = new Thread(new Runnable() {
			public void run() {
				JsonSync.this.ReceiveThread();
			}
		});
		rx.start();
	}

	/**
	 * Sets every pending call's result to null, wakes its caller and empties the list, so the
	 * caller returns null as on a timeout.
	 */
	private void KillAllCalls() {
		synchronized (pendingFuncs) {
			if (!pendingFuncs.isEmpty()) {
				// walk backwards so removals don't skip entries
				for (int i = pendingFuncs.size() - 1; i >= 0; i--) {
					FuncCall thisCall = pendingFuncs.get(i);
					synchronized (thisCall) {
						thisCall.returnVal = null;
						thisCall.notifyAll();
					}
					synchronized (pendingFuncs) {
						pendingFuncs.remove(thisCall);
					}
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Runs on the send thread under the list lock. It sends calls not yet sent, and expires sent
	 * calls whose waitTime has passed since sentTime, waking their callers with null.
	 */
	private void DoFuncs() {
		synchronized (pendingFuncs) {
			if (!pendingFuncs.isEmpty()) {
				long currentTime = Utility.GetUWTime();
				for (int i = 0; i < pendingFuncs.size(); i++) {
					FuncCall thisCall = pendingFuncs.get(i);
					if (!thisCall.sent) {
						SendFunc(thisCall);
					} else {
						if (currentTime > thisCall.sentTime + thisCall.waitTime) {
							synchronized (thisCall) {
								CamLogger.Error("Timeout on " + thisCall.name
										+ " after " + thisCall.waitTime / 1000
										+ " secs");
								thisCall.returnVal = null;
								thisCall.notifyAll();
							}
							synchronized (pendingFuncs) {
								try {
									pendingFuncs.remove(thisCall);
									// Removing shifts later entries down, so the index steps back
									// to visit the entry that moved into this slot.
									i--;
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			} else {
				return;
			}
		}
	}

	@Override
	public void ProcessMessage(byte type, ChunkedElasticByteBuffer payload) {
		// Type 1 carries a JSON message and type 3 a heartbeat ack. Any other type goes to the
		// custom receiver registered for that byte, or is logged if there is none.
		switch (type) {
			case 1: {
				try {
					ReadJsonRcv(payload.CopyToString());
				} catch (Exception e) {
					CamLogger.Error(e, true);
				}
				break;
			}
			case 3: {
				LastHBAck = Utility.GetUWTime();
				break;
			}
			default:
				CustomMessageReceiver rx = customReceivers.get(type);
				if (rx != null) {
					rx.ReceiveMessage(type, payload.CopyToArray());
				} else {
					CamLogger
							.Info("Received unknown type: " + Integer.valueOf(type));
				}
		}
	}

	/**
	 * A later registration for the same type replaces the earlier one.
	 */
	public void RegisterCustomReceiver(byte type, CustomMessageReceiver receiver) {
		customReceivers.put(type, receiver);
	}

	/**
	 * A message may carry an ack, a call, or both, and the ack is handled first; decoding that
	 * takes more than 10 ms is logged.
	 */
	private void ReadJsonRcv(final String json) {
		try {
			long currentTime = Utility.GetUWTime();
			JsonMessage xm = null;
			try {
				xm = gson.fromJson(json, JsonMessage.class);
			} catch (Exception e) {
				CamLogger.Error(e, true);
				return;
			}
			long endTime = Utility.GetUWTime();
			if ((endTime - currentTime) > 10)
				CamLogger.Info("XML decode took " + (endTime - currentTime)
						+ " ms!!");
			if (xm.FuncAck != null)
				ReceiveAck(xm.FuncAck);
			if (xm.FuncCall != null)
				ExecuteFunction(xm.FuncCall);
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
	}

	/**
	 * Arguments are narrowed to typed arrays before reflection so array parameters such as
	 * String[] can match. The result is narrowed too and sent back in an ack, even when it is
	 * null.
	 */
	private void ExecuteFunction(final FuncCall call) {
		try {
			Object returnVal = DownCastIfArray(InvokeLocalFunction(call.name, call.ReturnType.GetReturnType(typeAdaptor), (Object[]) DownCastIfArray(call.GetArgs())));
			SendFuncAck(call.uuid, call.name, returnVal);
		} catch (Exception e) {
			CamLogger.Error(e, true);
		}
	}

	/**
	 * Returns false when serialization fails or the connection does not accept the message.
	 */
	boolean SendFuncAck(UUID funcUuid, String funcName, Object val) {
		boolean success = true;
		try {
			JsonMessage xm = new JsonMessage();
			xm.FuncAck = new RFuncAck();
			xm.FuncAck.name = funcName;
			xm.FuncAck.uuid = funcUuid;
			xm.FuncAck.Return = new JsonArg(val);			
			String msg = gson.toJson(xm);
			if (cm.SendMessage((byte) 1, msg.getBytes("UTF-8"))) {
				
			} else {
				return false;
			}
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
			return false;
		}
		return success;
	}
	
	/**
	 * Recursively narrows an Object[] whose non-null elements all have exactly the same class to
	 * an array of that class; nested arrays are narrowed first, in place. E.g. Object[]{"a",null}
	 * becomes String[]{"a",null}, while Object[]{1,"a"} stays Object[]. Primitive arrays,
	 * non-arrays, empty arrays and arrays of nulls alone are returned as they are.
	 */
	static Object DownCastIfArray(Object value) {
		
		if(value == null)
			return value;
		if(!value.getClass().isArray())
			return value;
		if(value.getClass().getComponentType().isPrimitive())
			return value;
		
		Object[] obArray = (Object[])value;
		
		for(int i = 0; i < obArray.length; i++)
			obArray[i] = DownCastIfArray(obArray[i]);
		
		if(obArray.length == 0)
			return obArray;// can't typecast
		int first = 0;
		// The loop stops at the last index so obArray[first] stays in range; e.g. {null, null}
		// ends with first = 1, finds null there and is returned unchanged.
		while(first < obArray.length - 1 && obArray[first] == null)
			first++;
		if(obArray[first] == null)
			return obArray;// only nulls: can't typecast
		// A single non-null element needs no comparison.
		if(obArray.length > 1)
		{
			Class<?> arrayType = obArray[first].getClass();
			for(int i = first + 1; i < obArray.length; i++)
				if(obArray[i] != null && obArray[i].getClass() != arrayType)
					return obArray;
		}
		Object newArray = Array.newInstance(obArray[first].getClass(), obArray.length);
		for(int i = 0; i < obArray.length; i++)
			Array.set(newArray, i, obArray[i]);
		return newArray;
	}

	/**
	 * Matches the ack to a pending call by UUID and name; an ack with no match, such as one
	 * arriving after a timeout, is ignored.
	 */
	private void ReceiveAck(RFuncAck ack) {
		boolean foundFunc = false;

		FuncCall funcCall = null;
		try {
			synchronized (pendingFuncs) {
				for (int i = 0; i < pendingFuncs.size(); i++) {
					FuncCall f = pendingFuncs.get(i);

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
			// The result is stored before the notify so the woken caller can read it.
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
	 * The call is marked sent and stamped only after a successful send, so a call that fails to
	 * send stays queued and DoFuncs tries again on its next pass.
	 */
	private boolean SendFunc(FuncCall func) {
		boolean success = true;
		try {
			JsonMessage xm = new JsonMessage();
			xm.FuncCall = func;
			long currentTime = Utility.GetUWTime();
			String msg = gson.toJson(xm);
			long endTime = Utility.GetUWTime();
			if ((endTime - currentTime) > 10)
				CamLogger.Info("XML encode took " + (endTime - currentTime)
						+ " ms!!");
			if (cm.SendMessage((byte) 1, msg.getBytes("UTF-8"))) {
				func.sentTime = Utility.GetUWTime();
				func.sent = true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			CamLogger.Error(ex, true);
			return false;
		}
		return success;
	}

	/**
	 * Send a raw message to the remote connection
	 * @param msgCode byte to identify the message type
	 * @param data The byte[] array to send
	 * @return True if successful
	 */
	public boolean SendRawMessage(byte msgCode, byte[] data) {
		if (!Connected())
			return false;
		return cm.SendMessage(msgCode, data);
	}
	
	/**
	 * Send a raw message to the remote connection
	 * @param message The ChunkedMessage to send
	 * @return True if successful
	 */
	public boolean SendRawChunkedMessage(ChunkedMessage message) {
		if (!Connected())
			return false;
		return cm.SendChunkedMessage(message);
	}

	/**
	 * Call a remote function and optionally wait for a response or error. If no response or error occurs within
	 * timeout, this will return null.
	 * -
	 * The callback function will be executed similar to a function call, except it will be called on the remote host.
	 * The function name and parameters must be identical to the remote callback, which has an XC prefix.
	 * @param wait Whether to wait for a response or error from the remote call. If false, the call is queued and true is returned immediately
	 * @param timeout Time to wait for a response or error, at least 5000 ms. If no response or error occurs within the timeout, this function will return null
	 * @param method The name of the remote function to be called. Must be registered with the remote function pools.
	 * @param returnVar The type to return, must match return type specified in remote host.
	 * @param args Each argument the remote function requires
	 * @return The remote return value, null on timeout or error, or true if not waiting
	 */
	public Object CallRemoteFunction(Boolean wait, Long timeout, String method, Class<?> returnVar, ArrayList<Object> args) {
		// Timeouts below 5000 ms are raised to 5000.
		if (timeout < 5000L)
			timeout = 5000L;
		FuncCall f = new FuncCall(method, returnVar, args, timeout, typeAdaptor);
		if (timeout < 5000L)
			timeout = 5000L;
		if (wait) {
			try {
				// The caller holds f's monitor from queueing until wait releases it, so an ack
				// processed in between cannot notify before the caller is waiting.
				synchronized (f) {
					synchronized (pendingFuncs) {
						pendingFuncs.add(f);
					}
					synchronized (newFuncNotify) {
						newFuncNotify.notifyAll();
					}
					f.wait(timeout);
				}
				// Null covers timeout, disconnect, a local failure on the remote side and a
				// genuinely null result, and these cannot be told apart here.
				if (f.returnVal == null)
					return null;
				// DownCastIfArray cannot narrow an empty array, so one is rebuilt from returnVar's
				// component type; e.g. an empty result for String[] becomes new String[0].
				if(f.returnVal.getClass().isArray()) {
					if(Array.getLength(f.returnVal) == 0) {
						if(returnVar.isArray()) {
							return	Array.newInstance(returnVar.getComponentType(),0);
						}
						return null;//can't typecast
					}
				}
				return f.returnVal;
			} catch (Exception e) {
				CamLogger.Error(e, true);
			}
			return null;
		}
		else {
			// Without waiting, the call is only queued; the send thread picks it up on its next
			// pass, within about 2 s while connected.
			synchronized (pendingFuncs) {
				pendingFuncs.add(f);
			}
			return true;
		}
	}
}
