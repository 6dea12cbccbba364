/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Keeps the actions sent to the client, in order, as action name and parameter. */
public class ClientViewProxy implements IClientViewProxy {
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new SimpleEntry<>(actionName, param));
    }

    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }
}
