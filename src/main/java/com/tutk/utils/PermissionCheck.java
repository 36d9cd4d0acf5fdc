/*
 * Loads the tutk_media library when the class initializes. check then finds the running
 * Application through reflection and hands its package name, along with the given name, to a
 * native comparison. It throws UnknownError when the application cannot be found or when the
 * comparison returns -1.
 */
package com.tutk.utils;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PermissionCheck {
	
	static {
		System.loadLibrary("tutk_media");
	}
	
	public static void check(String packageName) {
		Application app = getCurrentApplication();
		if(app == null) {
			throw new UnknownError("Unknown Application!");
		}
		// Only -1 counts as a refusal; any other return value passes.
		if(checkPackageName(app.getPackageName(), packageName) == -1) {
			throw new UnknownError("Please use permissible package name!");
		}
	}
	
	private static native int checkPackageName(String currentPackageName, String verifyPackageName);
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Application getCurrentApplication() {
		Application application = null;
		try {
            final Class<?> activityThreadClass =  
                    Class.forName("android.app.ActivityThread");  
            final Method method = activityThreadClass.getMethod(  
                    "currentActivityThread");  
            final Object activityThread = method.invoke(null);  
            final Method method2 = activityThreadClass.getMethod(  
                    "getApplication");  
            application = (Application) method2.invoke(activityThread);  
        } catch (ClassNotFoundException e) {
            e.printStackTrace();  
        } catch (NoSuchMethodException e) {  
            e.printStackTrace();  
        } catch (IllegalAccessException e) {  
            e.printStackTrace();  
        } catch (InvocationTargetException e) {  
            e.printStackTrace();  
        } 
		return application;
	}
}
