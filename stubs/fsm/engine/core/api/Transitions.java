// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: the builder.
package fsm.engine.core.api;

import java.util.Arrays;

/**
 * Builds a machine: {@code Transitions.initial(s).transitions(on(e).goTo(s2).then(...), on(e2).end(s3))}.
 * A transition nested in {@code then} leaves the state its parent goes to; the same state may be given transitions
 * in several places of the tree, and they add up.
 */
public class Transitions {
    private final State initial;

    private Transitions(State initial) {
        this.initial = initial;
    }

    public static Transitions initial(State state) {
        return new Transitions(state);
    }

    public static Transition on(Event event) {
        return new Transition(event);
    }

    public StateMachine transitions(Transition... transitions) {
        StateMachine machine = new StateMachine(initial);
        machine.add(initial, Arrays.asList(transitions));
        return machine;
    }
}
