// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The bus: handlers by event type, run in priority order (then in the order they were added).
 * A handler receives the events of its type and of every subtype.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, long order,
                            Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private long added;

    // host: a new empty bus (the FORGE bus, and one mod bus per loaded mod).
    public EventBus() {
    }

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return;
        boolean statics = target instanceof Class<?>;
        Class<?> start = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m
                            + " must take exactly one Event parameter");
                }
                SubscribeEvent info = m.getAnnotation(SubscribeEvent.class);
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(params[0], info.priority(), info.receiveCanceled(), event -> invoke(m, receiver, event));
            }
            if (statics) break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArguments(Consumer.class, consumer.getClass())[0];
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("cannot resolve the event type of listener " + consumer);
        }
        synchronized (this) {
            add(type, EventPriority.NORMAL, false, event -> ((Consumer<Event>) (Consumer<?>) consumer).accept(event));
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listenersFor(event.getClass())) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            // A handler's exception leaves post directly in this stub, while Forge's bus first
            // passes it to the bus exception handler, which logs it, and then rethrows it.
            l.handler().accept(event);
        }
        return event.isCanceled();
    }

    private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
        listeners.add(new Listener(type, priority, receiveCanceled, added++, handler));
        byEventClass.clear();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> cached = byEventClass.get(eventClass);
        if (cached != null) return cached;
        synchronized (this) {
            List<Listener> list = new ArrayList<>();
            for (Listener l : listeners) {
                if (l.type().isAssignableFrom(eventClass)) list.add(l);
            }
            list.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            list = List.copyOf(list);
            byEventClass.put(eventClass, list);
            return list;
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
