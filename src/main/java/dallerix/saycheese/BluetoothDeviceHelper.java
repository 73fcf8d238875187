/*
 * Calls pairing-related BluetoothDevice methods by reflection. Each helper looks the method up by
 * name on the given class, invokes it on btDevice and returns the result cast to Boolean.
 * Reflection failures reach the caller, except in setPin.
 */
package dallerix.saycheese;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothDeviceHelper {

	public static boolean createBond( Class btClass, BluetoothDevice btDevice ) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		// getMethod finds only public methods, inherited ones included; the helpers using
		// getDeclaredMethod find methods of any access, but only ones declared on btClass itself.
		Method createBondMethod = btClass.getMethod( "createBond" );
		Boolean returnValue = (Boolean) createBondMethod.invoke( btDevice );
		return returnValue.booleanValue();
	}

	/**
	 * The PIN is passed as its UTF-8 bytes. Any exception is printed and swallowed, and true is
	 * returned whether or not the call worked.
	 */
	public static boolean setPin( Class btClass, BluetoothDevice btDevice, String pin ) {

		try {
			Method setPinMethod = btClass.getDeclaredMethod( "setPin", new Class[] { byte[].class } );
			Boolean returnValue = (Boolean) setPinMethod.invoke( btDevice, new Object[] { pin.getBytes( "UTF-8" ) } );

			Log.e( "returnValue", "" + returnValue );
		} catch ( SecurityException e ) {
			e.printStackTrace();
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return true;
	}

	public static boolean cancelPairingUserInput( Class btClass, BluetoothDevice btDevice, boolean pin ) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method cancelPairingUserInputMethod = btClass.getDeclaredMethod( "cancelPairingUserInput", new Class[] { boolean.class } );
		Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke( btDevice, pin );
		return returnValue.booleanValue();
	}

	public static boolean removeBond( Class btClass, BluetoothDevice btDevice ) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method removeBondMethod = btClass.getMethod( "removeBond" );
		Boolean returnValue = (Boolean) removeBondMethod.invoke( btDevice );
		return returnValue.booleanValue();
	}

	public static boolean setPairingConfirmation( Class btClass, BluetoothDevice btDevice, boolean result ) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method setPairingConfirmationMethod = btClass.getDeclaredMethod( "setPairingConfirmation", new Class[] { boolean.class } );
		Boolean returnValue = (Boolean) setPairingConfirmationMethod.invoke( btDevice, result );

		return returnValue.booleanValue();
	}

	public static boolean setTrust( Class btClass, BluetoothDevice btDevice, boolean result ) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method setTrustMethod = btClass.getDeclaredMethod( "setTrust", new Class[] { boolean.class } );
		Boolean returnValue = (Boolean) setTrustMethod.invoke( btDevice, result );
		return returnValue.booleanValue();
	}

}
