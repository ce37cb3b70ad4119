// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: one transition
// of the builder, with the transitions that leave its target state.
package fsm.engine.core.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** "on event, go to state", built with {@link Transitions#on}; {@link #then} lists the transitions out of that state. */
public class Transition {
    final Event event;
    State target;
    final List<Transition> next = new ArrayList<>();

    Transition(Event event) {
        this.event = event;
    }

    public Transition goTo(State state) {
        target = state;
        return this;
    }

    /** Goes to a final state: one that no transition leaves. */
    public Transition end(State state) {
        return goTo(state);
    }

    public Transition then(Transition... transitions) {
        next.addAll(Arrays.asList(transitions));
        return this;
    }
}
