package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvinor.android.mhxr.MTFPEvent;

/**
 * Stand-in for the native game engine (libAndroidMHSBoot.so, built from stubs/engine/engine.c).
 * Every native method of the app lands here: one line is printed per call and the calls are kept
 * in order for tests to read. No game logic.
 */
public final class Engine {

	/** One call into the engine: the native method's name and its arguments (an event's values). */
	public static final class Call {
		public final String method;
		public final Object[] args;

		Call(String method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			return method + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	static {
		// The app's classes declare the natives; loading here too lets any of them be called first.
		System.loadLibrary("AndroidMHSBoot");
	}

	private Engine() {
	}

	/** Called by engine.c for every native method; notifyEvent answers true. */
	static boolean call(String method, Object[] args) {
		if (args.length == 1 && args[0] instanceof MTFPEvent) {
			MTFPEvent event = (MTFPEvent) args[0];
			method = method + " " + event.getEventName();
			args = values(event);
		} else {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof byte[]) {
					args[i] = ((byte[]) args[i]).clone();
				}
			}
		}
		Call call = new Call(method, args);
		System.out.println("[engine] " + call);
		synchronized (calls) {
			calls.add(call);
			calls.notifyAll();
		}
		return true;
	}

	private static Object[] values(MTFPEvent event) {
		Object[] values = new Object[event.getParameterNum()];
		for (int i = 0; i < values.length; i++) {
			int type = event.getParameterType(i);
			if (type == MTFPEvent.ParameterTypeBoolean) {
				values[i] = event.getBooleanParameter(i);
			} else if (type == MTFPEvent.ParameterTypeInteger) {
				values[i] = event.getIntegerParameter(i);
			} else if (type == MTFPEvent.ParameterTypeFloat) {
				values[i] = event.getFloatParameter(i);
			} else if (type == MTFPEvent.ParameterTypeString) {
				values[i] = event.getStringParameter(i);
			} else if (type == MTFPEvent.ParameterTypeObject) {
				values[i] = event.getObjectParameter(i);
			}
		}
		return values;
	}

	/** The calls so far, in order. */
	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	/** The calls so far whose method (for an event: "notifyEvent " + its name) is the one given. */
	public static List<Call> calls(String method) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls()) {
			if (call.method.equals(method)) {
				found.add(call);
			}
		}
		return found;
	}

	/** Waits up to timeoutMillis for a call of that method and answers the first, or null. */
	public static Call await(String method, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (calls) {
			while (true) {
				for (Call call : calls) {
					if (call.method.equals(method)) {
						return call;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				calls.wait(left);
			}
		}
	}

	/** Forgets the calls so far. */
	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}
}
