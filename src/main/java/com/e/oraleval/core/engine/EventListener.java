package com.e.oraleval.core.engine;

import java.util.HashMap;

/**
 * A part of the SDK that takes events from the others and can be stopped.
 */
public interface EventListener {

    void stop();

    void handleEvent(Enum event, HashMap params);
}
