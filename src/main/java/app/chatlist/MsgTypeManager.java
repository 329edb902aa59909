/*
 * Builds a map by reflection from every int constant declared in MsgType to its declaration index,
 * then adds 10 and 11 at the next free index if they are not already there. The lazily created
 * shared instance turns a message type and its direction into a list view type. Incoming messages
 * use the index and outgoing ones use the index plus the number of mapped types, so the type count
 * is twice that number.
 */
package app.chatlist;

import android.util.Log;

import com.selvanor.chat.im.dto.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 聊天列表中的消息type数据管理器。
 * <p>
 * 利用Java反射读取 MsgType 接口中定义的全部消息类型常量，自动计算聊天列表中消息的itemViewType。
 * 自定义新的消息类型时，请在 MsgType 接口中定义，且常量值不能与已有常量重复。
 */
public class MsgTypeManager {
    private final static String TAG = "MsgTypeManager";

    private static MsgTypeManager instance = null;

    /**
     * 聊天列表中的消息类型type的Map，它的key=消息类型常量值，value=该类型的索引值.
     */
    private HashMap typeIndexMap = new HashMap();

    public static MsgTypeManager getInstance(){
        if(instance == null)
            instance = new MsgTypeManager();
        return instance;
    }


    public MsgTypeManager(){
        try {
            // Interface constants are static, so this instance only serves as the receiver
            // argument that Field.getInt requires.
            MsgTypeConstants msgTypeConstantsClass = new MsgTypeConstants();
            Field[] fields = MsgType.class.getDeclaredFields();
            // When two fields share a value, put keeps the later field's index and the map ends up
            // with fewer entries than fields.
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // 索引值即该常量在MsgType接口中的定义顺序
                typeIndexMap.put(field.getInt(msgTypeConstantsClass), i);
                Log.i(TAG, "【聊天列表type管理器】>>>> 聊天消息类型常量名="+field.getName()+", " +
                        "常量值="+field.getInt(msgTypeConstantsClass)+", " +
                        "索引值="+i);
            }
            // 红包消息类型（常量值10）未包含在MsgType中时，手动注册
            if (!typeIndexMap.containsKey(10)) {
                // The next index equals the current map size: with 10 distinct fields at indices 0
                // to 9, value 10 gets index 10 and value 11 then gets 11.
                int j = typeIndexMap.size();
                typeIndexMap.put(10, j);
                Log.i(TAG, "【聊天列表type管理器】>>>> 手动注册红包消息类型, 常量值=10 (TYPE_RED_PACKET), 索引值=" + j);
            }
            // 会议卡片消息类型（常量值11）未包含在MsgType中时，手动注册
            if (!typeIndexMap.containsKey(11)) {
                int j = typeIndexMap.size();
                typeIndexMap.put(11, j);
                Log.i(TAG, "【聊天列表type管理器】>>>> 手动注册会议卡片消息类型, 常量值=11, 索引值=" + j);
            }
        } catch (Exception e) {
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】在自动计算聊天列表itemType和itemCount过程中发生错误，请检查您的 " +
                    "com.x52im.rainbowchat.im.dto.MsgType 接口中定义的常量值！", e);
        }
    }

    /** 计算消息的itemViewType：自己发出的消息在索引值基础上再加上类型总数，以区分消息来源 */
    public int getItemViewType(int dataType, boolean isFromMe) {
        try {
            // With 12 mapped types, a type at index 3 yields 3 when incoming and 15 when outgoing;
            // an unmapped type makes the unboxing of null throw, which ends in the catch and
            // returns 0.
            return !isFromMe ? (Integer) typeIndexMap.get(dataType) : (Integer) typeIndexMap.get(dataType) + typeIndexMap.size();
        } catch(Exception e){
            Log.e(TAG, "【聊天列表type管理器】【致命错误！】getItemViewType()时发生错误，请检查您的 " +
                    "com.x52im.rainbowchat.im.dto.MsgType 接口中定义的常量值！", e);
        }
        return 0;
    }

    /** 返回itemViewType的类型总数（每种消息类型分为自己发出和别人发来两种） */
    public int getItemViewTypeCount() {
        // Outgoing values run from size to twice size minus one, so this count covers both halves.
        return typeIndexMap.size()*2;
    }


    /**
     * 用于通过反射读取MsgType接口中常量值的实现类。
     */
    public class MsgTypeConstants implements MsgType {
    }
}
