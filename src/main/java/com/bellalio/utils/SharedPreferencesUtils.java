/*
 * Stores and reads values in one private SharedPreferences file chosen when the object is built.
 * Simple values go through the typed put/get pairs or the class-keyed getValue dispatcher. Objects
 * go through Java serialization: setObject writes them as a Base64 string, and getObject decodes
 * them back. Each call looks the preferences file up by name again, so instances hold no cached
 * preference state.
 */
package com.bellalio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zzwx.utils.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @描述: SharedPreferences工具类
 */
public class SharedPreferencesUtils {
    public static final String DEFAULT_SP = "APP_DATA";
    /**
     * The DEFAULT_SP initializer is always replaced by the constructor argument, so the name
     * passed in is used as is.
     */
    String name = DEFAULT_SP;
    Context context;
    public SharedPreferencesUtils(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Only this entry point checks for a missing context; it throws instead of failing later
     * inside getSharedPreferences, then hands the lookup to the private getValue dispatcher.
     */
    public  <T> T getValue(String key,Class<T> clazz){
        if(context == null){
            throw new RuntimeException("请先调用带有context，name参数的构造！");
        }
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return getValue(key, clazz, sp);
    }

    public  void putLong(String key, Long val) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, and its success flag is discarded;
        // a null val fails when it is unboxed to long.
        sp.edit().putLong(key, val).commit();
    }


    public  long getLong(String key, long defVal) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getLong(key, defVal);
    }


    public  void putString(String key, String val) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().putString(key, val).commit();
    }

    public  String getString(String key, String val) {
        SharedPreferences preferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        return preferences.getString(key, val);
    }

    public  void putBoolean(String key, boolean val) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, val).commit();
    }

    /**
     * Returns a Boolean rather than a boolean so that a missing key comes back as null; defVal
     * matters only to SharedPreferences itself, since the key is known to exist when it is read.
     */
    public  Boolean getBoolean(String key, boolean defVal) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        if(sp.contains(key)){
            return sp.getBoolean(key, defVal);
        }
        return null;
    }
    public  void remove(String key){
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

    /**
     * The object and everything it references must be Serializable; the bytes are Base64-encoded
     * and stored as an ordinary string under key, replacing any earlier value.
     */
    public  void setObject(String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        /* 创建对象输出流，并封装字节流 */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {

            out = new ObjectOutputStream(baos);
            /* 将对象写入字节流 */
            out.writeObject(object);
            /* 将字节流编码成base64的字符窜 */
            String objectVal = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));

            /* 将编码后的字符串写入SharedPreferences */
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, objectVal);
            editor.commit();

        } catch (IOException e) {
            // Serialization failures such as NotSerializableException end here: nothing is
            // written, and the caller is not told.
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * 删除key
     */
    public  void removeObject(String key) {
        if(!TextUtils.isEmpty(key)){

            SharedPreferences sp = context.getSharedPreferences(name,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit= sp.edit();
            edit.remove(key);
            edit.commit();
        }
    }

    /**
     * clazz only fixes the generic return type; the call behaves exactly like getObject(key).
     */
    public <T> T getObject(String key,Class<T> clazz) {
        return getObject(key);
    }
    /**
     * 获取obj对象，用的时候强转到对应object
     */
    public <T> T getObject(String key) {
        // Stays null when the key is absent or when decoding or deserialization fails, so null is
        // returned in those cases.
        Object object = null;
        SharedPreferences sp = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        if (sp.contains(key)) {
            // Expects the Base64 text written by setObject; a value stored by putString under the
            // same key would be decoded as well.
            String objectBase64 = sp.getString(key, null);

            // 读取字节
            byte[] objectBytes = Base64.decode(objectBase64, Base64.DEFAULT);

            // 封装到字节流
            ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);

            // 再次封装
            ObjectInputStream bis = null;
            try {
                bis = new ObjectInputStream(bais);


                // The class of the stored object must still be loadable and serial-compatible,
                // otherwise ClassNotFoundException or an IOException is logged and null is
                // returned.
                object = bis.readObject();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (bis != null) {
                        bis.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // The cast is unchecked, so a wrong target type surfaces as ClassCastException at the
        // caller's assignment, not here.
        return (T) object;
    }

    /**
     * 获取字段（注意类型不能写错）
     */
    private  <T> T getValue(String key,Class<T> clazz,SharedPreferences sp){

        // Dispatch compares the exact class: Integer, String, Boolean, Long and Float read with
        // defaults 0, "", false, 0 and 0f. For example, getValue("n", Integer.class) on a missing
        // key yields 0. A key holding another stored type makes SharedPreferences throw
        // ClassCastException, which is not caught.
        T t = null;
        try {
            if(clazz == Integer.class){
                return (T) Integer.valueOf(sp.getInt(key,0));
            }else if(clazz == String.class){
                return (T) sp.getString(key,"");
            }else if(clazz == Boolean.class){
                return (T) Boolean.valueOf(sp.getBoolean(key,false));
            }else if(clazz == Long.class){
                return (T) Long.valueOf(sp.getLong(key,0));
            }else if(clazz == Float.class){
                return (T) Float.valueOf(sp.getFloat(key,0f));
            }
            // Any other class is instantiated through its no-arg constructor, but that instance is
            // not returned; every path past the typed branches logs and returns null.
            t = clazz.newInstance();

        } catch (InstantiationException e) {
            e.printStackTrace();
            log.e("类型输入错误或者复杂类型无法解析["+e.getMessage()+"]");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            log.e("类型输入错误或者复杂类型无法解析["+e.getMessage()+"]");
        }
        log.e("无法找到"+key+"对应的值");
        return null;

    }
}
