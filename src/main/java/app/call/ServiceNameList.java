/*
 * A list of strings preloaded with the two service names "registration" and "spidr_call", which
 * CallServiceBase passes to its message filter factory.
 */
package app.call;

import java.util.ArrayList;

public final class ServiceNameList extends ArrayList<String> {
    ServiceNameList() {
        add("registration");
        add("spidr_call");
    }

    @Override
	public final boolean contains(Object obj) {
        // A non-null argument that is not a String returns false at once, while null and strings
        // go on to containsItem; indexOf and lastIndexOf use the same guard and return -1, and
        // remove returns false.
        if (!(obj != null ? obj instanceof String : true)) {
            return false;
        }
        return containsItem((String) obj);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj != null ? obj instanceof String : true)) {
            return -1;
        }
        return indexOfName((String) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj != null ? obj instanceof String : true)) {
            return -1;
        }
        return lastIndexOfName((String) obj);
    }

    @Override
    public final boolean remove(Object obj) {
        if (!(obj != null ? obj instanceof String : true)) {
            return false;
        }
        return removeItem((String) obj);
    }

    @Override
    public final int size() {
        // size delegates to count, which reads the size of the underlying ArrayList.
        return count();
    }

    public int count() {
        return super.size();
    }

    public boolean containsItem(String name) {
        return super.contains(name);
    }

    public int indexOfName(String name) {
        return super.indexOf(name);
    }

    public int lastIndexOfName(String name) {
        return super.lastIndexOf(name);
    }

    public boolean removeItem(String name) {
        return super.remove(name);
    }
}
