/*
 * Provides two Activity helpers: an upgrade prompt that cannot be dismissed, and an integrity
 * check that ends the app process when it fails. Loading fixes two key segments and calls
 * checkForAds. checkForAds first uses reflection to test whether ActivityThread's static package
 * manager is a dynamic proxy. It then compares the Base64 SHA digest of each signing certificate,
 * byte by byte, against an expected sequence joined from eight int arrays. A proxy, a failed
 * reflection lookup or a digest mismatch finishes the activity and kills the process.
 */
package com.obvorix.common.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PopupManager
{
	/**
	 * Builds and shows the dialog on the UI thread. setCancelable(false) blocks dismissal by back
	 * key or outside touch, and the only button opens the app's Play Store page.
	 */
	public static void ShowNonCancelllableUpgradeDialog(final Activity context,final String title,final String message, final String buttonText,final String appId)
	{
		context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Light_Dialog);

					DialogInterface.OnClickListener buttonListener=new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Intent intent = new Intent();
								intent.setAction( Intent.ACTION_VIEW );
								intent.setData( Uri.parse( "https://play.google.com/store/apps/details?id=" + appId + "&referrer=utm_source%3Dupgrade" ) );
								context.startActivity(intent );

								// Pressing the button dismisses the dialog, so showing it again
								// right away keeps the prompt on screen after each press.
								ShowNonCancelllableUpgradeDialog(context,title,message,buttonText,appId);
							}
						};

					alertDialog.setPositiveButton(buttonText,buttonListener);
					alertDialog.setCancelable(false);
					alertDialog.setTitle(title);
					alertDialog.setMessage(message);
					alertDialog.create().show();
				}
			}
		);
	}
	
	// The expected Base64 signature digest is assembled from the key parts in order:
	// key, keyPart2, keyPart3, numberKey, keyPart5, keyPart6, keyPart7, keyPart8
    static public boolean checkForAds(Activity context, int[] key, int[] keyPart2, int[] keyPart3, int[] keyPart5, int[] keyPart6, int[] keyPart7 ,int[] keyPart8, int request)
    {
    	// 87 marks a passed proxy check; any other value, including -1 when reflection throws
    	// first, makes the finally block end the process.
    	int privateInfoCheckResult = -1;
	
	    // A fixed five-entry segment placed fourth in the expected sequence, which is why the
	    // bounds below use a literal 5.
	    int[] numberKey = {0x36, 0x65, 0x48, 0x51, 0x74};
	    
	    try 
	    {
	        // Kill the app if the package manager has been replaced by a proxy
	        Class activityThread = Class.forName("android.app.ActivityThread");
	        Object packageManager = activityThread.getDeclaredMethod("currentActivityThread").invoke(null);
	        Field pmField = activityThread.getDeclaredField("sPackageManager");
	        pmField.setAccessible(true);
	        Object pm = pmField.get(packageManager);
	        
		    if(Proxy.isProxyClass(pm.getClass()))
		    {
		        privateInfoCheckResult = 12;
		    	context.finish();
		        Process.killProcess(Process.myPid());
		    }
		    else
		    {
		    	privateInfoCheckResult = 87;
		    }
		    	
			// Always thrown, so control always reaches the catch; the flag set above survives it.
			throw new Exception("AD LOADED****");
		    
	    } 
	    catch (Exception e2) 
	    {
	    	// Request code 43 turns on logging of the stack trace.
	    	if(request == 43)
	    	{
	    		e2.printStackTrace();
	    		for(StackTraceElement st: e2.getStackTrace())
	    		{
	    			Log.wtf("Ad Loaded", st.getClassName() + "." + st.getMethodName());
	    		}
	    	}
	    }
	    finally
	    {
	    	// Runs on both the normal and the exception path, so a failed reflection lookup also
	    	// ends the process.
	    	if(privateInfoCheckResult != 87)
	    	{
				context.finish();
				Process.killProcess(Process.myPid());
			}
	    }
	    	
    	try 
    	{

			PackageInfo info = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 
				PackageManager.GET_SIGNATURES);
					
			for (Signature signature : info.signatures) 
			{
				
			    MessageDigest md;
			    // "SHA" is SHA-1, giving a 20-byte digest; Base64.DEFAULT encodes it as 28
			    // characters plus a trailing newline.
			    md = MessageDigest.getInstance(new String("SHA"));
			    md.update(signature.toByteArray());
			    byte [] base64bytes = Base64.encode(md.digest(), Base64.DEFAULT);
			
			    // verify signature here for what you expect it to be
			    boolean correct_sig = true;
			    int lastValue = -1;
				
				byte infoInBytes[] = base64bytes;
				
			    // Each branch picks the part whose cumulative range covers i, offset by the
			    // lengths before it. For example, with key length 6 and keyPart2 length 4, i=7
			    // reads keyPart2[1] and i=10 reads keyPart3[0]. Past the total length, lastValue
			    // keeps its previous element.
			    for(int i = 0; i < infoInBytes.length; i++)
			    {
			    	if(i < key.length)
			    	{
			    		lastValue = key[i];
			    	}
					else if(i < key.length + keyPart2.length)
					{
						lastValue = keyPart2[i-key.length];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length)
					{
						lastValue = keyPart3[i-key.length-keyPart2.length];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length + 5)
					{
						lastValue = numberKey[i-key.length - keyPart2.length - keyPart3.length];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length + 5 + keyPart5.length)
					{
						lastValue = keyPart5[i-key.length - keyPart2.length - keyPart3.length - 5];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length + 5 + keyPart5.length + keyPart6.length)
					{
						lastValue = keyPart6[i-key.length - keyPart2.length - keyPart3.length - 5 - keyPart5.length];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length + 5 + keyPart5.length + keyPart6.length + keyPart7.length)
					{
						lastValue = keyPart7[i-key.length - keyPart2.length - keyPart3.length - 5 - keyPart5.length - keyPart6.length];
					}
					else if(i < key.length + keyPart2.length + keyPart3.length + 5 + keyPart5.length + keyPart6.length + keyPart7.length + keyPart8.length)
					{
						lastValue = keyPart8[i-key.length - keyPart2.length - keyPart3.length - 5 - keyPart5.length - keyPart6.length - keyPart7.length];
					}
				
			    	// The first differing byte ends the process; break and return false only take
			    	// effect if killProcess returns.
			    	if(Byte.compare(infoInBytes[i], (byte)lastValue)!=0)
			    	{
			    		correct_sig = false;
			    		context.finish();
			    		
						Process.killProcess(Process.myPid());
			    		break;
			    	}
			    }
			    
				// Each certificate must match. A NameNotFoundException, a NoSuchAlgorithmException
				// or any other exception in this block is swallowed, and the method still returns
				// true.
				if(!correct_sig)
				{
					return false;    	
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			
		} 
		catch (NoSuchAlgorithmException e) 
		{
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.gc();
		}
		return true;
	}
    
    /**
     * Supplies keyPart2 and keyPart5 itself and ignores checkForAds' boolean result; a failed
     * check acts only by ending the process.
     */
    public static void Loading(Activity context, int[] key, int[] keyPart3,int[] keyPart6,int[] keyPart7,int[] keyPart8,int request)
    {
    	int [] keyPart2 = { 0x53, 0x38, 0x57, 0x4a };
    	int []keyPart5={0x32, 0x2b, 0x4a, 0x79, 0x6b, 0x63};

    	PopupManager.checkForAds(context, key, keyPart2, keyPart3, keyPart5, keyPart6, keyPart7, keyPart8, request);
    	
    	System.gc();
    }
}
