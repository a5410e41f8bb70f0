/*
 * Calls BluetoothDevice's createBond, removeBond and setPin by reflection and returns their
 * Boolean results. createBond and removeBond pass any lookup or invocation exception to the
 * caller, while setPin catches them and returns false.
 */
package ixvodor.com.cn;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

public class BluetoothHelper {

    /**
     * 与设备配对
     */
    public static boolean createBond(BluetoothDevice btDevice)
            throws Exception {
        // getMethod finds public methods, inherited ones included, unlike getDeclaredMethod in
        // setPin.
        Method createBondMethod = btDevice.getClass().getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * 与设备解除配对
     */
    public static boolean removeBond(BluetoothDevice btDevice)
            throws Exception {
        Method removeBondMethod = btDevice.getClass().getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    public static boolean setPin(BluetoothDevice btDevice, String str)
            throws Exception {
        boolean returnValue = true;

        try {
            //通过反射获取setPin方法
            Method setPinMethod = btDevice.getClass().getDeclaredMethod("setPin",
                    byte[].class);
            // getBytes uses the platform default charset, so a PIN of "0000" becomes 4 bytes.
            Boolean result = (Boolean)setPinMethod.invoke(btDevice, str.getBytes());
            Log.e("returnValue", "setPin:" + result);
            // A null result fails when unboxed here, and the last catch turns that into false.
            returnValue = result;
        } catch (SecurityException e) {
            returnValue = false;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            returnValue = false;
            e.printStackTrace();
        } catch (Exception e) {
            returnValue = false;
            e.printStackTrace();
        }
        return returnValue;
    }

}
