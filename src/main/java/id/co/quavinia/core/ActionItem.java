/*
 * Gson-mapped category entry with an action code and a position; isActive is true only for action
 * code 1, the single member of ACTIVE_ACTIONS.
 */
package id.co.quavinia.core;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ActionItem extends CategoryInfo {

    /**
     * Adding codes to this set widens isActive without changing the method.
     */
    private final static Set<Integer> ACTIVE_ACTIONS = new HashSet<>(Arrays.asList(1));

    @SerializedName("action")
    private int action;
    @SerializedName("pos")
    private int pos;

    public int getAction() {
        return action;
    }

    public int getPos() {
        return pos;
    }

    public boolean isActive() {
        return ACTIVE_ACTIONS.contains(action);
    }

}
