package io.grpc.internal;

import static io.grpc.internal.Example.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.inspect.Inspecter;
import com.zenbevex.agent.plugin.grpc161.CallState;
import com.zenbevex.agent.plugin.grpc161.CallStateHolder;
import com.zenbevex.agent.plugin.grpc161.OutboundHeadersWrapper;

import io.grpc.BindableService;
import io.grpc.Metadata;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TingyunClientCallListener;
import io.grpc.TingyunServerCallListener;
import io.grpc.netty.NettyClientStream;
import io.grpc.stub.ClientCalls_Inspect;
import io.grpc.stub.StreamObserver;

public class PluginJobsTest {
	/**
	 * Keys for the header names that Segment.addOutboundRequestHeaders and
	 * Action.processOutResponseHeaders write, so the tests can read back what the hooks set.
	 */
	private static final Metadata.Key<String> REQUEST = Metadata.Key.of(Action.REQUEST_HEADER, Metadata.ASCII_STRING_MARSHALLER);
	private static final Metadata.Key<String> RESPONSE = Metadata.Key.of(Action.RESPONSE_HEADER, Metadata.ASCII_STRING_MARSHALLER);
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own listener.
	 */
	private final TingyunClientCallListener<String> listener = new TingyunClientCallListener<String>();
	private Action action;

	@Before
	public void newAction() {
		// Drops any action an earlier test left on this thread, so getAction makes one with empty
		// segments and errors and no links; the tests index action.segments and action.errors from
		// 0 on that basis.
		AgentProxy.getAgent().endAction();
		action = AgentProxy.getAgent().getAction();
	}

	/**
	 * An original that throws e, checked or not; Inspecter.callOriginal rethrows it unchanged, so
	 * a test can check that a hook passes it on.
	 */
	private static Callable<Object> failing(final Exception e) {
		return new Callable<Object>() {
			public Object call() throws Exception {
				throw e;
			}
		};
	}

	/**
	 * Runs the ClientCalls.startCall hook with no original, so callOriginal returns null, and
	 * returns the segment kept in the listener's CallState.
	 */
	private Segment startCall() throws Exception {
		weave(ClientCalls_Inspect.class, "startCall", null, null, listener, false);
		return CallState.get(listener).segment;
	}

	@Test
	public void exampleRoundTrip() throws Exception {
		Action[] actions = call("localhost:50051", listener, new Forwarding(listener));
		assertEquals("GRPCClient/demo.Greeter/SayHello", actions[0].name);
		assertEquals(actions[0].id, actions[1].callerId);
		// The server wrote its id and name into the response header, and the client's external
		// report carries them after "response=".
		assertEquals("GRPC grpc://localhost:50051/demo.Greeter/SayHello response=" + actions[1].id
				+ ";GRPCServer/demo.Greeter/SayHello", actions[0].segments.get(1).external.toString());
	}

	@Test
	public void callSegmentIsKeptAndDroppedWhenTheOriginalThrows() throws Exception {
		Segment segment = startCall();
		// Segment joins category and name with a space, giving "GRPC ClientCalls/startCall".
		assertEquals("GRPC ClientCalls/startCall", segment.name);
		assertSame(action, segment.getAction());
		IOException down = new IOException("down");
		try {
			// A failing original must come out as the same IOException, and the listener's state
			// must be gone afterwards.
			weave(ClientCalls_Inspect.class, "startCall", failing(down), null, listener, false);
			fail();
		} catch (IOException e) {
			assertSame(down, e);
		}
		assertNull(CallState.get(listener));
	}

	@Test
	public void callStartNamesTheActionAndWritesTheRequestHeader() throws Exception {
		startCall();
		final CallState state = CallState.get(listener);
		Metadata headers = new Metadata();
		final IllegalStateException broken = new IllegalStateException();
		// Handed in before the ClientCallImpl_Inspect is constructed, as in Example.call, because
		// weave replaces the original again before running start.
		Inspecter.setOriginal(value(SAY_HELLO));
		try {
			weave(new ClientCallImpl_Inspect<String, String>(), "start", new Callable<Object>() {
				public Object call() {
					// The original runs while the call state is in CallStateHolder; it throws so
					// that the check after it shows the holder is cleared even on failure.
					assertSame(state, CallStateHolder.get());
					throw broken;
				}
			}, new Forwarding(listener), headers);
			fail();
		} catch (IllegalStateException e) {
			assertSame(broken, e);
		}
		assertNull(CallStateHolder.get());
		assertEquals("GRPCClient/demo.Greeter/SayHello", action.name);
		assertEquals(action.id, headers.get(REQUEST));
		assertEquals("demo.Greeter/SayHello", state.uri);
		// A null header value is only logged, so the request header stays the single key.
		new OutboundHeadersWrapper(headers).setHeader("x-demo", null);
		assertEquals(1, headers.keys().size());
	}

	@Test
	public void streamStartStoresTheRemoteAddress() throws Exception {
		CallState state = new CallState();
		// Stands in for ClientCallImpl.start having put the state there; the finally block removes
		// it so the delayed-stream case starts from none.
		CallStateHolder.set(state);
		try {
			// A plain ClientStream_Inspect has no authority, so the host stays null.
			weave(new ClientStream_Inspect(), "start", null, (Object) null);
			assertNull(state.host);
			weave(new NettyClientStream("localhost:50051"), "start", null, (Object) null);
			assertEquals("localhost:50051", state.host + ":" + state.port);
			// An authority with no port: the port read back is still 50051.
			weave(new NettyClientStream("greeter"), "start", null, (Object) null);
			assertEquals("greeter:50051", state.host + ":" + state.port);
			weave(new NettyClientStream("[::1]:50052"), "start", null, (Object) null);
			assertEquals("[::1]:50052", state.host + ":" + state.port);
			weave(new NettyClientStream("[::1]"), "start", null, (Object) null);
			assertEquals("[::1]", state.host);
			// A port that is not a number leaves the host as "UnknownHost".
			weave(new NettyClientStream("localhost:grpc"), "start", null, (Object) null);
			assertEquals("UnknownHost", state.host);
		} finally {
			CallStateHolder.remove();
		}
		// a delayed stream starts later: the state is found through the listener it wraps
		startCall();
		// The outer listener has no observer but wraps one whose observer is the test's listener,
		// so the state is found one level in.
		weave(new NettyClientStream("remote:443"), "start", null, new ClientListener(null, new ClientListener(listener, null)));
		assertEquals("remote:443", CallState.get(listener).host + ":" + CallState.get(listener).port);
	}

	@Test
	public void firstMessageReportsTheCallOnce() throws Exception {
		Segment segment = startCall();
		CallState state = CallState.get(listener);
		// Filled by hand in place of the stream-start and ClientCallImpl.start hooks.
		state.host = "localhost";
		state.port = 50051;
		state.uri = "demo.Greeter/SayHello";
		Metadata headers = new Metadata();
		headers.put(RESPONSE, "action-0;GRPCServer/demo.Greeter/SayHello");
		weave(listener, "onHeaders", null, headers);
		weave(listener, "onMessage", null, "Hello");
		assertTrue(segment.ended);
		assertEquals("GRPC grpc://localhost:50051/demo.Greeter/SayHello response=action-0;GRPCServer/demo.Greeter/SayHello",
				segment.external.toString());
		// Cleared so that the checks after it show neither a second message nor onClose reports
		// again.
		segment.external = null;
		weave(listener, "onMessage", null, "again");
		weave(listener, "onClose", null, Status.OK, new Metadata());
		assertNull(segment.external);
		// closed with no message: ended, not reported
		segment = startCall();
		weave(listener, "onClose", null, Status.UNAVAILABLE, new Metadata());
		assertTrue(segment.ended);
		assertNull(segment.external);
	}

	@Test
	public void serverCallStartsAWebAction() throws Exception {
		Metadata headers = new Metadata();
		headers.put(REQUEST, "action-0");
		// The original returns the listener ServerImpl would make; the hook stores its segment on
		// it, named after gRPC's class rather than the _Inspect one.
		CallListener started = (CallListener) weave(transportListener(), "startCall", value(new CallListener()), null,
				"demo.Greeter/SayHello", null, headers, null, null);
		assertTrue(action.web);
		assertEquals("GRPCServer/demo.Greeter/SayHello", action.name);
		assertEquals("action-0", action.callerId);
		assertEquals("GRPC io.grpc.internal.ServerImpl$ServerTransportListenerImpl/startCall", started.segment.name);
		// no listener: only logged
		assertNull(weave(transportListener(), "startCall", null, null, "demo.Greeter/SayHello", null, headers, null, null));
	}

	@Test
	public void listenerCallbacksLinkAndEndTheirSegments() throws Exception {
		CallListener listener = new CallListener();
		// Set by hand as the transport's startCall hook would.
		Segment first = listener.segment = action.startSegment("GRPC", "startCall", null, null);
		// Ends the segment it finds and opens a fresh one for the next callback.
		weave(listener, "messagesAvailable", null, (Object) null);
		Segment fresh = listener.segment;
		assertTrue(first.ended);
		assertFalse(fresh.ended);
		RuntimeException broken = new RuntimeException("handler");
		try {
			// The handler's exception is rethrown, noticed on the action and its segment still
			// ended.
			weave(listener, "messagesAvailable", failing(broken), (Object) null);
			fail();
		} catch (RuntimeException e) {
			assertSame(broken, e);
		}
		assertEquals(broken, action.errors.get(0));
		assertTrue(fresh.ended);
		Segment last = listener.segment;
		weave(listener, "halfClosed", null);
		assertTrue(last.ended);
		assertNull(listener.segment);
		weave(listener, "closed", null, Status.OK);
		// Counts the links made by the callbacks above.
		assertEquals(3, action.links);
		// closed without halfClosed ends the segment itself
		last = listener.segment = action.startSegment("GRPC", "startCall", null, null);
		weave(listener, "closed", null, Status.CANCELLED);
		assertTrue(last.ended);
		assertNull(listener.segment);
	}

	@Test
	public void sendHeadersAnswersTheCallerOnce() throws Exception {
		Metadata request = new Metadata();
		request.put(REQUEST, "action-0");
		ServerCallImpl_Inspect<String, String> call = new ServerCallImpl_Inspect<String, String>(null, SAY_HELLO, request, null, null, null);
		Metadata response = new Metadata();
		// The request header supplies the caller id, and the answer's first part is this action's
		// id.
		weave(call, "sendHeaders", null, response);
		assertEquals("action-0", action.callerId);
		assertEquals(action.id, response.get(RESPONSE).split(";")[0]);
		response = new Metadata();
		// A second sendHeaders writes no response header.
		weave(call, "sendHeaders", null, response);
		assertNull(response.get(RESPONSE));
		weave(call, "close", null, Status.OK, new Metadata());
		// close carries @Trace, so weave opens a "Trace" segment named after the simple class and
		// method.
		assertEquals("Trace ServerCallImpl_Inspect/close", action.segments.get(2).name);
	}

	@Test
	public void bindingInstrumentsTheServiceMethods() throws Exception {
		ServerServiceDefinition definition = ServerServiceDefinition.builder("demo.Greeter").build();
		// The original returns the definition unchanged; Greeter's own methods are recorded as
		// "GRPC", bindService itself is not.
		assertSame(definition, weave(new Greeter(), "bindService", value(definition)));
		Map<Method, String> methods = AgentProxy.instrumentation.methods;
		assertEquals("GRPC", methods.get(Greeter.class.getMethod("sayHello", String.class)));
		assertEquals("GRPC", methods.get(Greeter.class.getMethod("sayGoodbye", String.class)));
		assertFalse(methods.containsKey(BindableService.class.getMethod("bindService")));
	}

	@Test
	public void streamObserverNoticesErrorsFirstAndIsTraced() throws Exception {
		StreamObserver<String> observer = new StreamObserver<String>();
		final IOException lost = new IOException("lost");
		final int[] runs = {0};
		// Each observer hook runs this original once; the check inside shows onError noticed the
		// error before running it.
		Callable<Object> original = new Callable<Object>() {
			public Object call() {
				assertSame(lost, action.errors.get(0));
				return runs[0]++;
			}
		};
		weave(observer, "onError", original, lost);
		weave(observer, "onNext", original, "Hello");
		weave(observer, "onCompleted", original);
		assertEquals(3, runs[0]);
		assertEquals("[Trace StreamObserver/onError, Trace StreamObserver/onNext, Trace StreamObserver/onCompleted]",
				action.segments.toString());
	}

	@Test
	public void halfCloseIsTraced() throws Exception {
		IOException handler = new IOException("handler");
		try {
			weave(new TingyunServerCallListener<String>(), "onHalfClose", failing(handler));
			fail();
		} catch (IOException e) {
			assertSame(handler, e);
		}
		// The traced segment is recorded even though the handler threw.
		assertEquals("Trace TingyunServerCallListener/onHalfClose", action.segments.get(0).name);
	}
}
