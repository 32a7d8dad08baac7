/*
 * Loads the native library strokenumjni once when the class loads and records the outcome;
 * getStrokeNumber is the native entry point, taking a UTF-16 code unit as an int.
 */
package com.android.providers.contacts;

import android.util.Log;

public class ICNCharacterStrokeNumberJni {

  /**
   * Starts true and is cleared by either catch; callers should check isLibraryLoaded first,
   * because calling the native method without the library throws UnsatisfiedLinkError.
   */
  private static boolean loaded = true;

  static
  {
    try 
    {
      System.loadLibrary( "strokenumjni" );
    }
    catch( UnsatisfiedLinkError e ) 
    {
      Log.i("ICNCharacterStrokeNumberJni", "UnsatisfiedLinkError" );
      loaded = false;
    }
    catch( SecurityException e ) 
    {
        Log.i("ICNCharacterStrokeNumberJni", "SecurityException" );
        loaded = false;
    }
  }

  public boolean isLibraryLoaded( ) {
     return loaded;
  }

  public native int getStrokeNumber(int utf16_code);
}
