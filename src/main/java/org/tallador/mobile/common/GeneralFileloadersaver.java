/*
 * Static helpers that move text between strings and three kinds of storage: raw app resources, the
 * app's private internal files, and a fixed app-specific folder under the external storage root.
 * Each reader copies its stream through a 1024-byte buffer into a ByteArrayOutputStream and
 * decodes it with the platform default charset. Each writer encodes with String.getBytes() in that
 * same charset. The internal-storage pair swallows every error, while the raw-resource and
 * external methods rethrow.
 */
package org.tallador.mobile.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeneralFileloadersaver {

	/**
	 * Reads the whole resource into a String; an I/O failure is rethrown as a new IOException with
	 * the same message, and a missing ID as a new Resources.NotFoundException.
	 */
	public static String fetchDatafromRawResource(Context ctx, int resourceID) throws IOException, Resources.NotFoundException{
		try(InputStream inputStream = ctx.getResources().openRawResource(resourceID)){
	
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int i;
			byte[] buffer = new byte[1024];
			
			// read returns how many bytes it filled, which can be fewer than 1024 on the last
			// chunk, so only i bytes are copied; -1 marks the end of the stream.
			while ((i = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, i);
			}		
			
			return byteArrayOutputStream.toString();
	
		}catch(IOException e){
			e.printStackTrace();
			throw new IOException(e.getMessage());		
		}catch(Resources.NotFoundException e){
			throw new Resources.NotFoundException();		
		}			
	}
	
	public static void saveDatatoInternalstorage(Context ctx, final String content, String storageFileName) {
		// MODE_PRIVATE replaces any existing file of that name rather than appending to it;
		// failures are only printed, so callers get no signal that the save did not happen.
		try (FileOutputStream fos = ctx.openFileOutput(storageFileName, Context.MODE_PRIVATE)) {
			fos.write(content.getBytes());
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	public static String loadDatafromInternalstorage(Context ctx, String storageFileName) {
		// Stays empty when the file is missing or unreadable, so callers cannot tell a missing
		// file from an empty one.
		String content = "";
		
		try (FileInputStream fis = ctx.openFileInput(storageFileName)) {

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int i;
			byte[] buffer = new byte[1024];
			
			while ((i = fis.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, i);				
			}		

			content = byteArrayOutputStream.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return content;		
	}
	
	/* Checks if external storage is available for read and write */	
	public static boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts as usable; a read-only mount returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public static void writeToExternalStorage(String storagePath, String content) throws IOException{
  	  // When storage is not mounted, nothing is written and no exception is thrown.
  	  if(isExternalStorageAvailable()){
  	      File target = new File(Environment.getExternalStorageDirectory(), "Android/data/org.tallador.mobile.casualpubmed/files/" + storagePath);  
  	      // create the parent directories, not the target file itself
  	      target.getParentFile().mkdirs();
  	      try (FileOutputStream out = new FileOutputStream(target)) {  
  	          out.write(content.getBytes());  
  	      } catch (FileNotFoundException e) {
  	          e.printStackTrace();
  	          throw new FileNotFoundException();
  	      } catch (IOException e) {
  	          e.printStackTrace();  
  	          throw new IOException();
  	      }  
  	  }		
	}
	
	public static String loadExternalStorage(String storagePath) throws IOException{
		String content = "";
		
		// Returns an empty string when storage is not mounted.
		if(isExternalStorageAvailable()){
			File target = new File(Environment.getExternalStorageDirectory(), "Android/data/org.tallador.mobile.casualpubmed/files/" + storagePath);
			try (FileInputStream fis = new FileInputStream(target)) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int i;
				byte[] buffer = new byte[1024];
				
				while ((i = fis.read(buffer)) != -1) {
					byteArrayOutputStream.write(buffer, 0, i);				
				}		
	
				content = byteArrayOutputStream.toString();
	  	  } catch (FileNotFoundException e) {
	  		  e.printStackTrace();
	  		  throw new FileNotFoundException();
	  	  } catch (IOException e) {
	  		  e.printStackTrace();  
	  		  throw new IOException();
	  	  }  
		}
		return content;
	}	
}
