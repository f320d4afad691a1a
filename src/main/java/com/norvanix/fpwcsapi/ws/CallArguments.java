/*
 * Wraps a positional list of call arguments and gives typed reads that return null or false,
 * instead of failing, when an index is past the end or the value has another type.
 */
package com.norvanix.fpwcsapi.ws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallArguments {
    private List<Object> arguments = new ArrayList<Object>();

    public CallArguments(List<Object> arguments) {
        // The given list replaces the initial empty list and is used as is, so the caller's later
        // changes to it show here.
        this.arguments = arguments;
    }

    /**
     * An index equal to the size appends, and a larger index makes List.add throw
     * IndexOutOfBoundsException.
     */
    public void setArgument(int i, Object arg) {
        if (i < arguments.size())
            arguments.set(i, arg);
        else
            arguments.add(i, arg);
    }

    public Object getArgument(Integer i) {
        if (i < arguments.size())
            return arguments.get(i);
        else
            return null;
    }

    public String getArgumentAsString(Integer i) {
        return (String) ((getArgument(i) !=null && getArgument(i) instanceof String) ? getArgument(i) : null);
    }

    public boolean getArgumentAsBoolean(Integer i) {
        // A missing or non-Boolean argument reads as false, so false cannot tell absence from a
        // real false value.
        return (getArgument(i) !=null && getArgument(i) instanceof Boolean) ? (boolean) getArgument(i) : false;
    }

    public Map<String, Object> getArgumentAsMap(Integer i) {
        return (Map<String, Object>) ((getArgument(i) !=null && getArgument(i) instanceof Map) ? getArgument(i) : null);
    }

    @Override
    public String toString() {
        return "CallArguments{" +
                "arguments=" + arguments +
                '}';
    }

}
