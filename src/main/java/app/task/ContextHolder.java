/*
 * Holds one Object whose type depends on an integer kind. The one-argument constructor fills value
 * by kind, while the two-argument constructor stores whatever value it is given. A single kind-4
 * holder is created lazily and kept in the public static Instance field.
 */
package app.task;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Stack;

import util.SystemInfo;

public class ContextHolder {
    /**
     * Public and non-final, so any code can replace or clear the holder that getInstance hands
     * out.
     */
    public static ContextHolder Instance;
    
    // kind 决定 value 中保存的对象类型
    public final int kind;
    public Object value;
    
    /**
     * Kind 1 gets an ArrayList, 5 a Stack, 4 nothing (value stays null) and every other kind an
     * ArrayDeque.
     */
    public ContextHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                this.value = new ArrayList<>();
                break;
            }
            case 5: {
                this.value = new Stack<>();
                break;
            }
            case 4:
                break;
            default:
                this.value = new ArrayDeque<>();
        }
    }
    
    public  ContextHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
    
    public static ContextHolder getInstance() {
        if (Instance == null) Instance = new ContextHolder(4);
        return Instance;
    }
    
    /**
     * Casts value to Context, so value must hold a Context before this is called or the cast
     * throws ClassCastException.
     */
    public final String readContextString() {
        Context context = (Context) value;
        return SystemInfo.readString(context, (String) null);
    }
    
    @Override
    public final String toString() {
        switch (this.kind) {
            // Only kind 6 delegates to the reflected Field's own text; other kinds use
            // Object.toString.
            case 6:
                return ((Field) this.value).toString();
            default:
                return super.toString();
        }
    }

}
