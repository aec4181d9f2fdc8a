/*
 * Sends tagged messages to Android's Log, picking the Log method from a numeric type code, behind
 * one static level switch. The info, warn, error and verbose helpers turn a Class (by its simple
 * name) or a String into the tag and pass type 0, 1, 2 or 3 to print, which writes only when level
 * is 0.
 */
package cn.torromex.appscomm.pedometer.common;

import android.util.Log;

import cn.torromex.appscomm.pedometer.service.SynBluetoothDataNewService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印日志
 */
public class LogUtil {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd HH:mm:ss");
    /**
     * At the shown value 3, print skips straight to default, so no helper writes anything.
     */
    private static int level = 3; //显示级别： 0-打印    其他值-不打印
    private static List<String> filterTags = new ArrayList<>();
    static{
        filterTags.add(SynBluetoothDataNewService.class.getSimpleName());

    }

    public static void print(String tag, String msg, int type) {

        switch (level) {

            case 0:
                // Type 1 maps to warn, 2 to error and 3 to verbose, while 0 or any other value
                // falls through to info.
                switch (type) {
                    case 1:
                        Log.w(tag, msg);
                        break;
                    case 2:
                        Log.e(tag, msg);
                        break;
                    case 3:
                        Log.v(tag, msg);
                        break;
                    default:
                        Log.i(tag, msg);
                        break;
                }
                if (filterTags.contains(tag)){
                }

                break;
            default:
                break;
        }
    }
    public static void info(String msg){
        // Every message from this overload shares the fixed tag "LogUtil".
        LogUtil.print("LogUtil",msg,0);
    }
    public static void print(Class clazz, String msg, int type) {
        // Classes with equal simple names in different packages end up under the same tag.
        print(clazz.getSimpleName(), msg, type);
    }

    public static void info(Class clazz, String msg) {

        print(clazz.getSimpleName(), msg, 0);
    }

    public static void info(String tag, String msg) {

        print(tag, msg, 0);
    }

    public static void warn(Object object, String msg) {
        // An object that is neither a Class nor a String, including null, is dropped without
        // logging.
        if (object instanceof Class){
            Class clazz = (Class)object;
            print(clazz.getSimpleName(), msg, 1);
        }else if (object instanceof String){
            print((String) object, msg, 1);
        }

    }

    public static void error(Object object, String msg) {
        // As in warn, null or any other type logs nothing.
        if (object instanceof Class){
            Class clazz = (Class)object;
            print(clazz.getSimpleName(), msg, 2);
        }else if (object instanceof String){
            print((String) object, msg, 2);
        }
    }

    public static void verbose(Class clazz, String msg) {

        print(clazz.getSimpleName(), msg, 3);
    }

    public static void verbose(String tag, String msg) {

        print(tag, msg, 3);
    }


    public static void ignore(String msg) {

    }


}
