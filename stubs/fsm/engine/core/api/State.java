// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: a state.
package fsm.engine.core.api;

/** A state of a {@link StateMachine}; implemented by the callers' enums. */
public interface State {
}
