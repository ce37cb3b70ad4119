// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: the context a
// machine runs on, which holds the current state and takes the events.
package fsm.engine.core.api;

import java.util.ArrayDeque;

/**
 * Holds where one run of a {@link StateMachine} is. {@link #postEvent} moves it at once, running the entered state's
 * action on the calling thread; an event posted while an action of this context runs (from the action itself or from
 * what it calls) is queued and handled after that action returns, in order. An event with no transition from the
 * current state is ignored.
 */
public class StateContext {
    private final String id;
    StateMachine machine;
    private State currentState;
    private Event lastEvent;
    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    private boolean running;

    public StateContext() {
        this(null);
    }

    public StateContext(String id) {
        this.id = id;
    }

    public synchronized void postEvent(Event event) {
        if (running) {
            pending.add(event);
            return;
        }
        State target = machine.target(currentState, event);
        if (target != null) {
            enter(target, event);
        }
    }

    synchronized void enter(State state, Event event) {
        running = true;
        try {
            while (state != null) {
                currentState = state;
                lastEvent = event;
                machine.run(state, this);
                state = null;
                while (state == null && (event = pending.poll()) != null) {
                    state = machine.target(currentState, event);
                }
            }
        } finally {
            running = false;
            pending.clear();
        }
    }

    public State getCurrentState() {
        return currentState;
    }

    /** The event that led into the current state. */
    public Event getLastEvent() {
        return lastEvent;
    }

    @Override
    public String toString() {
        return id + "@" + currentState;
    }
}
