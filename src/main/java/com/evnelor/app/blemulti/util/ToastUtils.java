/*
 * Shows short or long toasts through a Context stored by init, so init must run with the
 * Application before either show method. The public isShow flag turns every toast off at once; the
 * constructor throws, so the class is used only through its static members.
 */
package com.evnelor.app.blemulti.util;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

/**
 * 方便单独管理Toast的类
 */

public class ToastUtils {

	static Context context;
	private ToastUtils(){
		/* cannot be instantiated **/
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static boolean isShow = true;

	public static void init(final Application application) {
		context = application;
	}

	/***
	 * 显示短时间的Toast
	 * 
	 * @param message
	 * @return void
	 */
	public static void showShort(CharSequence message) {
		if (isShow){
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * 显示长时间的Toast
	 * 
	 * @param message
	 * @return void
	 */
	public static void showLong(CharSequence message) {
		if (isShow){
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
	}


}
