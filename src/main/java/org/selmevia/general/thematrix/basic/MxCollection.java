/*
 * Offers membership tests for lists and arrays that compare with equals(), and a reverse map
 * lookup that returns the key whose value is the very same object as the one searched for.
 */
package org.selmevia.general.thematrix.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MxCollection<T, U> {

    /**
     * Scans the list front to back and stops at the first match; id must be non-null because
     * equals is called on it, while null list elements are tolerated.
     */
    public boolean inList(U id, List<U> list){
        for(U i : list){
            if(id.equals(i)){
                return true;
            }
        }
        return false;
    }

    public boolean inArray(U id, U[] arr){
        // A null or empty array gives false before the elements are copied into a list for inList.
        if(arr == null || arr.length == 0){
            return false;
        }
        return inList(id, new ArrayList<U>(Arrays.asList(arr)));
    }

    // matches by reference, not by equals()
    public T getKeyByValue(U searchValue, HashMap<T, U> tokenMap) {
        // HashMap iteration order is unspecified, so if several keys hold the same object, which
        // key comes back is not fixed; null means no value matched.
        for (Map.Entry<T, U> entry : tokenMap.entrySet()) {
            if (entry.getValue() == searchValue) {
                return entry.getKey();
            }
        }
        return null;
    }

}
