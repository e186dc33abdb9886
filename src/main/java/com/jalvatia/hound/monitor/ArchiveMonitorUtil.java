/*
 * Two helpers for the download monitor: zlib-compressing a byte array in memory, and finding the
 * download folder under external storage, creating it when needed.
 */
package com.jalvatia.hound.monitor;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.Deflater;

public class ArchiveMonitorUtil {

	/**
	 * zlib 压缩.
	 */
	public static byte[] genZlib(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// The input length is only a starting capacity, and the stream grows if the output is
		// larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			// Each pass writes however many bytes deflate put into the 1024-byte buffer, until
			// finish has drained all of the input.
			bos.write(buffer, 0, deflater.deflate(buffer));
		}
		// Frees the deflater's native memory.
		deflater.end();
		return bos.toByteArray();
	}

	/**
	 * 下载目录, 不存在时创建.
	 */
	public static String getDownloadPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "hound/download");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
