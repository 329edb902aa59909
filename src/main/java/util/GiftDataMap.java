/*
 * Insertion-ordered gift map. keys() copies the keys into a new list, so changing that list leaves
 * the map unchanged.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 按加入顺序保存的礼物数据表（礼物标识 -> 礼物对象），礼物网格按 keys() 的顺序排列。
 */
public class GiftDataMap extends LinkedHashMap<String, Object> {

    public Object get(String key) {
        return super.get(key);
    }

    public ArrayList<String> keys() {
        return new ArrayList<>(keySet());
    }
}
