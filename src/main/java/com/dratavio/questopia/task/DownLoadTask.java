/*
 * Downloads one URL on its own thread into a file under the download directory whose name starts
 * with a dot. run creates the directory and the file if needed, then downloadFile copies the
 * response stream into that file.
 */
package com.dratavio.questopia.task;

import android.content.Context;

import com.dratavio.questopia.utils.QuestopiaConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownLoadTask extends Thread {

	public static final int DOWNLOAD_TYPE_VOICE = 1;
	public static final int DOWNLOAD_TYPE_PICTURE = 2;
	private String downloadUrl;
	private String fileName;
	private File file ;
	
	public DownLoadTask(Context context, int downloadType, String downloadUrl, String fileName) {
		this.downloadUrl = downloadUrl;
		this.fileName = fileName;
		
	}

	
	@Override
	public void run() {
		/*prepare*/
	 	file = new File(QuestopiaConstants.DOWNLOAD_SAVE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		// For example, a fileName of "a.mp3" is saved as DOWNLOAD_SAVE_PATH + "/.a.mp3".
		String savaPath = QuestopiaConstants.DOWNLOAD_SAVE_PATH + "/." + fileName;
		file = new File(savaPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		downloadFile(file);
	}
	
	private void downloadFile(File localFile) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			URL u = new URL(downloadUrl);
			URLConnection c = u.openConnection();
			c.connect();
			inputStream = c.getInputStream();
			outputStream = new FileOutputStream(localFile);
			byte[] buffer = new byte[1024];
			int len;
			// Bytes are copied in chunks of up to 1024 until read returns -1 at the end of the
			// stream.
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure deletes the local file so that no partial download remains; the streams
			// are still closed in finally.
			localFile.delete();
		}finally{
			try {
				if(inputStream != null){
					inputStream.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
