package sdk.call;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList<T >
{
    private List<T> items;

    /**
     * Keeps the given list, not a copy, so clear() also empties the caller's list.
     */
    public ItemList(List<T> items){
        this.items=items;
    }

    public void clear(){
        this.items.clear();
    }

    public int size(){
        return items.size();
    }

    public T first(){
        return items.get(0);
    }

    // Iterates over a copy, so the list may change during iteration
    public Iterator<T> iterator(){
        return (new ArrayList<T>(items)).iterator();
    }


}
