// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: an event.
package fsm.engine.core.api;

/** An event that moves a {@link StateMachine} from one state to another; implemented by the callers' enums. */
public interface Event {
}
