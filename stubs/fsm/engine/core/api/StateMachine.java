// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: the machine,
// its transition table and the actions run on entering a state.
package fsm.engine.core.api;

import fsm.engine.core.api.action.StateAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Built by {@link Transitions}; {@link #start} binds a context to it and enters the initial state. */
public class StateMachine {
    private final State initial;
    private final Map<State, Map<Event, State>> table = new HashMap<>();
    private final Map<State, StateAction> actions = new HashMap<>();

    StateMachine(State initial) {
        this.initial = initial;
    }

    void add(State from, List<Transition> transitions) {
        for (Transition t : transitions) {
            table.computeIfAbsent(from, s -> new HashMap<>()).put(t.event, t.target);
            add(t.target, t.next);
        }
    }

    /** The action run each time the state is entered. */
    public void onEnter(State state, StateAction action) {
        actions.put(state, action);
    }

    /** Enters the initial state (running its action) on the calling thread. */
    public void start(StateContext context) {
        context.machine = this;
        context.enter(initial, null);
    }

    /** The state the event leads to from the given state, or null if the event does not apply there. */
    State target(State from, Event event) {
        Map<Event, State> out = table.get(from);
        return out == null ? null : out.get(event);
    }

    void run(State state, StateContext context) {
        StateAction action = actions.get(state);
        if (action == null) {
            return;
        }
        try {
            action.execute(context);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(context + " entering " + state, e);
        }
    }
}
