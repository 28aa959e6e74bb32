/*
 * Unit tests for SystemEventbusServiceImpl that check topic routing, unregistering, routing of
 * answers back to the sender, duplicate registration, concurrent registration and Guava's
 * dead-event handling. Each test builds mock receivers, registers them on the activated service,
 * posts one event and verifies calls on the mocks. What must happen is verified with a timeout,
 * and what must not happen is verified only after a fixed wait.
 */
package com.melrelia.system.eventbus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.eventbus.EventBus;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.system.eventbus.api.SystemSender;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.osgi.framework.BundleContext;

/**
 * Drives the service as SCR joins it: the LoggingService reference injected, then activate, then only the
 * public service calls. Delivery is asynchronous, so what must come is awaited and what must not is checked
 * after a bounded wait.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class SystemEventbusServiceImplTest {

    /**
     * Upper bound in milliseconds for timeout verification, which passes as soon as the call
     * arrives, so only a failing test waits the full 5000.
     */
    private static final long WAIT = 5000;
    /**
     * Milliseconds that after() waits before checking that a call never came or came an exact
     * number of times; the concurrency test also sleeps this long to hold a registration open.
     */
    private static final long AFTER = 300;

    @Mock
    private LoggingService loggingService;
    @Mock
    private BundleContext bundleContext;
    @Mock
    private SystemEventbusConfig config;
    @Mock
    private SystemSender sender;
    /**
     * Mockito constructs the service and fills its fields from the mocks above by type, before
     * each test.
     */
    @InjectMocks
    private SystemEventbusServiceImpl service;

    /**
     * JUnit creates a new test instance per test, so both Properties objects start empty each
     * time.
     */
    private final Properties properties = new Properties();
    private final Properties answer = new Properties();

    /**
     * Lenient strictness keeps the config.name() stub from failing tests that never make the
     * service read it.
     */
    @BeforeEach
    void activate() {
        properties.setProperty("message", "hello");
        answer.setProperty("answer", "ok");
        when(config.name()).thenReturn("test");
        service.activate(bundleContext, config);
    }

    /**
     * A null answer gives a receiver that stays silent, as the last tests use.
     */
    private SystemReceiver receiver(Properties answer, String... topics) {
        SystemReceiver receiver = mock(SystemReceiver.class);
        when(receiver.getTopics()).thenReturn(List.of(topics));
        when(receiver.receiveSystemEvent(any(), any())).thenReturn(answer);
        return receiver;
    }

    @Test
    void activationRegistersTheBundleWithLogging() {
        verify(loggingService).register(bundleContext);
    }

    @Test
    void postedEventReachesReceiversOfItsTopicAndTheAnswerReachesTheSender() {
        SystemReceiver receiver = receiver(answer, "a");
        SystemReceiver other = receiver(answer, "b");
        service.registerReceiver(receiver);
        service.registerReceiver(other);

        service.postEvent(7, sender, "a", properties);

        verify(receiver, timeout(WAIT)).receiveSystemEvent("a", properties);
        verify(sender, timeout(WAIT)).receiveResponse(7, "a", answer);
        // An immediate never() check could pass before the asynchronous delivery had run, so it
        // waits AFTER first.
        verify(other, after(AFTER).never()).receiveSystemEvent(any(), any());
    }

    @Test
    void unregisteredReceiverGetsNoMoreEvents() {
        SystemReceiver gone = receiver(answer, "a");
        SystemReceiver staying = receiver(answer, "a");
        service.registerReceiver(gone);
        service.registerReceiver(staying);
        service.unregisterReceiver(gone);

        service.postEvent(1, sender, "a", properties);

        verify(staying, timeout(WAIT)).receiveSystemEvent("a", properties);
        verify(gone, after(AFTER).never()).receiveSystemEvent(any(), any());
    }

    @Test
    void unregisteringAgainOrATopicListedTwiceRemovesTheReceiverFromAllTopics() {
        // Topic "a" is listed twice and the receiver is unregistered twice; neither may throw, and
        // no entry may be left under "b".
        SystemReceiver receiver = receiver(answer, "a", "a", "b");
        service.registerReceiver(receiver);
        service.unregisterReceiver(receiver);
        service.unregisterReceiver(receiver);

        service.postEvent(1, sender, "b", properties);

        verify(receiver, after(AFTER).never()).receiveSystemEvent(any(), any());
    }

    @Test
    void receiversOfOneTopicRegisteringConcurrentlyBothGetEvents() throws Exception {
        SystemReceiver first = receiver(answer, "a");
        SystemReceiver second = receiver(answer, "a");
        Thread main = Thread.currentThread();
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch rebuilding = new CountDownLatch(1);
        // the first registration pauses while it collects the topic's receivers; the second registers meanwhile
        when(first.getTopics()).thenAnswer(call -> {
            // Calls on the main thread and the first call on the worker thread do not count; the
            // worker's second call releases the latch and sleeps, leaving that registration half
            // done.
            if (Thread.currentThread() != main && calls.incrementAndGet() == 2) {
                rebuilding.countDown();
                Thread.sleep(AFTER);
            }
            return List.of("a");
        });
        Thread thread = new Thread(() -> service.registerReceiver(first));
        thread.start();
        // The test needs the service to call getTopics at least twice on the registering thread,
        // otherwise this await never returns.
        rebuilding.await();
        service.registerReceiver(second);
        thread.join();

        // A null sender is enough here because only delivery to both receivers is checked.
        service.postEvent(1, null, "a", properties);

        verify(first, timeout(WAIT)).receiveSystemEvent("a", properties);
        verify(second, timeout(WAIT)).receiveSystemEvent("a", properties);
    }

    @Test
    void deadEventSubscriberKeepsEventsThatNoSubscriberTakes() {
        // A plain Guava EventBus wraps any event that has no subscriber of its type in a DeadEvent
        // and posts that instead, which the DeadEventSubscriber collects.
        EventBus bus = new EventBus();
        DeadEventSubscriber deadEventSubscriber = new DeadEventSubscriber();
        bus.register(deadEventSubscriber);
        Event event = new Event(1, null, "a", properties);

        bus.post(event);

        assertEquals(1, deadEventSubscriber.getDeadEvents().size());
        // The DeadEvent must wrap the very object that was posted, not a copy.
        assertSame(event, deadEventSubscriber.getDeadEvents().get(0).getEvent());
    }

    @Test
    void everyAnsweringReceiverRespondsOnceAndOnlyToASender() {
        Properties otherAnswer = new Properties();
        otherAnswer.setProperty("answer", "other");
        SystemReceiver first = receiver(answer, "a");
        SystemReceiver second = receiver(otherAnswer, "a");
        // A null answer stands for a receiver that takes the event but sends no response.
        SystemReceiver silent = receiver(null, "a");
        service.registerReceiver(first);
        service.registerReceiver(second);
        service.registerReceiver(silent);

        // without a sender, every receiver of the topic still gets the event
        service.postEvent(1, null, "a", properties);
        verify(first, timeout(WAIT)).receiveSystemEvent("a", properties);
        verify(second, timeout(WAIT)).receiveSystemEvent("a", properties);
        verify(silent, timeout(WAIT)).receiveSystemEvent("a", properties);

        service.postEvent(2, sender, "a", properties);
        verify(sender, timeout(WAIT)).receiveResponse(2, "a", answer);
        verify(sender, timeout(WAIT)).receiveResponse(2, "a", otherAnswer);
        // the receiver that answers null sends nothing
        verify(sender, after(AFTER).times(2)).receiveResponse(anyLong(), any(), any());
    }

    @Test
    void receiverRegisteredTwiceGetsAnEventOnce() {
        SystemReceiver receiver = receiver(answer, "a");
        service.registerReceiver(receiver);
        // Registering the same receiver twice must not deliver the event to it twice.
        service.registerReceiver(receiver);

        service.postEvent(1, sender, "a", properties);

        verify(sender, timeout(WAIT)).receiveResponse(1, "a", answer);
        // times(1) is checked after the wait, so a late second delivery would still fail the test.
        verify(receiver, after(AFTER).times(1)).receiveSystemEvent("a", properties);
    }

}
