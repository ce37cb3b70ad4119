// Small replacement of the EasyFlow-style state machine library (fsm.engine.core.api), not served here: the action run
// on entering a state.
package fsm.engine.core.api.action;

import fsm.engine.core.api.StateContext;

/** Runs when its state is entered; events it posts to the context wait until it returns. */
public interface StateAction {
    void execute(StateContext context) throws Exception;
}
