package io.grpc.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspecter;
import com.zenbevex.agent.plugin.grpc161.OutboundHeadersWrapper;

import io.grpc.BindableService;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TingyunClientCallListener;
import io.grpc.TingyunServerCallListener;
import io.grpc.netty.NettyClientStream;
import io.grpc.stub.ClientCalls_Inspect;
import io.grpc.stub.StreamObserver;

/**
 * Does the agent's part, in place of the agent and of a gRPC client and server: calls each hook
 * where gRPC 1.6.1 would, in gRPC's order, hands each callOriginal() its original, runs a @Trace
 * hook inside a segment, and prints the actions that the agent API stand-in recorded.
 */
public class Example {
	/**
	 * Sends a request or response String as its bytes and reads it back whole, so the demo method
	 * needs no generated message classes.
	 */
	static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
		public InputStream stream(String value) {
			return new ByteArrayInputStream(value.getBytes());
		}

		public String parse(InputStream stream) {
			// "\\A" matches only at the start of input, so the one token next() returns is the
			// whole stream.
			return new Scanner(stream).useDelimiter("\\A").next();
		}
	};
	/**
	 * The full name "demo.Greeter/SayHello" reappears in the names and URIs the tests expect, e.g.
	 * "GRPCClient/demo.Greeter/SayHello".
	 */
	static final MethodDescriptor<String, String> SAY_HELLO = MethodDescriptor.<String, String>newBuilder()
			.setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("demo.Greeter/SayHello")
			.setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();

	public static void main(String[] args) throws Exception {
		// The original hands back a prebuilt definition; the hook records Greeter's own methods as
		// instrumented, not bindService.
		ServerServiceDefinition definition = (ServerServiceDefinition) weave(new Greeter(), "bindService",
				value(ServerServiceDefinition.builder("demo.Greeter").build()));
		System.out.println("bound " + definition.getServiceDescriptor().getName() + ", instrumented "
				+ AgentProxy.instrumentation.methods);
		TingyunClientCallListener<String> listener = new TingyunClientCallListener<String>();
		// The first call uses the stub's listener as its own observer; the second goes through a
		// forwarding listener, as an interceptor would.
		call("localhost:50051", listener, listener);
		listener = new TingyunClientCallListener<String>();
		call("127.0.0.1:50052", listener, new Forwarding(listener));
		// mistakes that the plugin checks for: logged and skipped
		new OutboundHeadersWrapper(new Metadata()).setHeader("x-demo", null);
		// With no original, callOriginal() gives null, so the hook has no call listener and only
		// logs.
		weave(transportListener(), "startCall", null, null, SAY_HELLO.getFullMethodName(), null, new Metadata(), null, null);
	}

	/**
	 * One unary call: the client starts it on this thread, the server runs it on its own, and the
	 * client's listener gets the answer. Returns the client and the server action.
	 */
	static Action[] call(String authority, TingyunClientCallListener<String> listener,
			TingyunClientCallListener<String> observer) throws Exception {
		Metadata headers = new Metadata();
		Metadata responseHeaders = new Metadata();
		// One slot, filled by the handler on the server thread and read after serve() returns.
		String[] reply = new String[1];
		// Set before the call object is made, because each weave replaces the pending original
		// with its own.
		Inspecter.setOriginal(value(SAY_HELLO));
		ClientCallImpl_Inspect<String, String> clientCall = new ClientCallImpl_Inspect<String, String>();
		// ClientCalls.startCall starts the call, and ClientCallImpl.start its stream
		weave(ClientCalls_Inspect.class, "startCall", hook(clientCall, "start",
				hook(new NettyClientStream(authority), "start", null, new ClientListener(observer, null)),
				observer, headers), null, listener, false);
		// The start hook has already written the client action's id here, and serve() reads it
		// from this same Metadata.
		System.out.println("request headers: " + headers);
		// Blocks until the server thread's action ends, so the steps below see its response
		// headers and reply.
		Action server = serve(headers, responseHeaders, reply);
		// In gRPC's order: headers carry the server's response header, the first message reports
		// the call, onClose ends its segment.
		weave(listener, "onHeaders", null, responseHeaders);
		weave(listener, "onMessage", null, reply[0]);
		weave(listener, "onClose", null, Status.OK, new Metadata());
		Action client = AgentProxy.getAgent().endAction();
		System.out.println("client: " + client + "\nserver: " + server);
		return new Action[] {client, server};
	}

	/**
	 * The server's side, on its own thread as a server call has its own action: the transport
	 * starts the call, the stream hands over the request and half-closes, the unary handler
	 * answers through the response observer, the stream closes.
	 */
	static Action serve(final Metadata headers, final Metadata responseHeaders, final String[] reply)
			throws Exception {
		// Actions are kept per thread, so the server needs its own thread to get an action apart
		// from the client's.
		FutureTask<Action> task = new FutureTask<Action>(new Callable<Action>() {
			public Action call() throws Exception {
				// made by ServerImpl.startCall
				final ServerCallImpl_Inspect<String, String> serverCall = new ServerCallImpl_Inspect<String, String>(
						null, SAY_HELLO, headers, null, null, null);
				final StreamObserver<String> observer = new StreamObserver<String>();
				// Runs as onHalfClose's original, where a unary handler answers; reply[0] is set
				// before onNext sends it.
				Callable<Object> handler = new Callable<Object>() {
					public Object call() throws Exception {
						reply[0] = new Greeter().sayHello("World");
						// sendHeaders runs as onNext's original, so the response header goes out
						// with the first message.
						weave(observer, "onNext", hook(serverCall, "sendHeaders", null, responseHeaders), reply[0]);
						return weave(observer, "onCompleted", hook(serverCall, "close", null, Status.OK, new Metadata()));
					}
				};
				// The original returns the call's listener, which the hook hands back to be driven
				// below.
				Object listener = weave(transportListener(), "startCall", value(new CallListener()), null,
						SAY_HELLO.getFullMethodName(), null, headers, null, null);
				weave(listener, "messagesAvailable", null, (Object) null);
				// Three levels: halfClosed's original is onHalfClose, whose original is the
				// handler.
				weave(listener, "halfClosed", hook(new TingyunServerCallListener<String>(), "onHalfClose", handler));
				weave(listener, "closed", null, Status.OK);
				// Ended inside the task so that get() returns this thread's action.
				return AgentProxy.getAgent().endAction();
			}
		});
		new Thread(task).start();
		return task.get();
	}

	/**
	 * The weaver's part: runs the plugin's hook for a woven method of target (a class for a static
	 * one), its original handed in for callOriginal(), inside a segment when the hook is traced.
	 */
	static Object weave(Object target, String name, Callable<?> original, Object... args) throws Exception {
		// Matches by name only, from the target's class upward, so overloads are not told apart;
		// the first class declaring the name decides.
		Method method = null;
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); method == null; c = c.getSuperclass()) {
			for (Method declared : c.getDeclaredMethods()) {
				if (declared.getName().equals(name)) {
					method = declared;
				}
			}
		}
		method.setAccessible(true);
		Segment segment = null;
		// Only a @Trace hook gets a segment, named "Trace <simple class>/<method>", e.g. "Trace
		// StreamObserver/onNext".
		if (method.isAnnotationPresent(Trace.class)) {
			String className = method.getDeclaringClass().getSimpleName();
			segment = AgentProxy.getAgent().getAction().startSegment("Trace", className + "/" + name, className, name);
		}
		// Set just before invoke so no other woven call can take this original first.
		Inspecter.setOriginal(original);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		} finally {
			// Ended even when the hook throws, so a failing traced hook still leaves a closed
			// segment.
			if (segment != null) {
				segment.end();
			}
		}
	}

	/**
	 * A woven method called later, as another one's original.
	 */
	static Callable<Object> hook(final Object target, final String name, final Callable<?> original, final Object... args) {
		// The weave happens only when the outer hook calls its original, so this hook runs inside
		// whatever the outer one set up.
		return new Callable<Object>() {
			public Object call() throws Exception {
				return weave(target, name, original, args);
			}
		};
	}

	static Callable<Object> value(final Object value) {
		return new Callable<Object>() {
			public Object call() {
				return value;
			}
		};
	}

	/**
	 * ServerImpl's transport listener, private in the plugin.
	 */
	static Object transportListener() throws Exception {
		// Loaded by name and made accessible because the class is private; every call makes a new
		// instance.
		Constructor<?> constructor = Class.forName("io.grpc.internal.ServerImpl_Inspect$ServerTransportListenerImpl_Inspect")
				.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * The example's service: binding instruments its two methods.
	 */
	static class Greeter extends BindableService {
		public String sayHello(String name) {
			return "Hello " + name;
		}

		public String sayGoodbye(String name) {
			return "Goodbye " + name;
		}
	}

	/**
	 * An interceptor's listener, forwarding to the stub's.
	 */
	static class Forwarding extends ForwardingClientCallListener<String> {
		private final TingyunClientCallListener<String> delegate;

		Forwarding(TingyunClientCallListener<String> delegate) {
			this.delegate = delegate;
		}

		protected TingyunClientCallListener<String> delegate() {
			return delegate;
		}
	}

	/**
	 * A client stream listener: ClientCallImpl's holds the call's observer, the delayed stream's
	 * holds the real listener.
	 */
	static class ClientListener implements ClientStreamListener {
		private final Object observer;
		private final Object realListener;

		ClientListener(Object observer, Object realListener) {
			this.observer = observer;
			this.realListener = realListener;
		}

		public void headersRead(Metadata headers) {
		}

		public void closed(Status status, Metadata trailers) {
		}

		public void messagesAvailable(StreamListener.MessageProducer producer) {
		}

		public void onReady() {
		}
	}

	/**
	 * The call's listener that ServerImpl.startCall makes.
	 */
	static class CallListener extends ServerCallImpl_Inspect.ServerStreamListenerImpl_Inspect {
		public void onReady() {
		}
	}
}
