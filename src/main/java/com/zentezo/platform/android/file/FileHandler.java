/*
 * Creates, reads, writes and deletes files inside the directory held in dir, which setFilePath
 * sets and the other methods resolve names against. While dir is null, names resolve against the
 * working directory and deleteFile returns false. Failures are logged through the shared Logger
 * and come back as false or null, not as exceptions.
 */
package com.zentezo.platform.android.file;

import com.zentezo.platform.android.log.Logger;
import com.zentezo.platform.file.IFileEngine;
import com.zentezo.platform.log.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileHandler implements IFileEngine{

	private File dir;
	private ILogger log = Logger.getInstance();
	private final int BUFFER_SIZE = 1024;
	
	public FileHandler() {
	}
	
	@Override
	public boolean createFile(String fileName) {
		File newFile = null;
		if (dir != null) {
			if (!dir.exists()) {
				// A missing directory is created with its parents first; if that fails, newFile
				// stays null and the method returns false.
				if (dir.mkdirs()) {
					newFile = new File(dir, fileName);
				}
			} else {
				newFile = new File(dir, fileName);
			}
		} else {
			newFile = new File(fileName);
		}
		if (newFile != null) {
			if (newFile.exists()) {
				System.out.println(newFile.delete());
			}
			try {
				System.out.println(newFile.createNewFile());
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				log.e(e.getMessage());
			}
		}
		return false;
	}

	@Override
	public boolean deleteFile(final String fileName) {
		if (dir != null) {
			File[] files = dir.listFiles(new FilenameFilter() {
	
				@Override
				public boolean accept(File dir, String filename) {
					// Names match case-insensitively, and only the first match in listing order is
					// deleted, so with A.txt and a.txt both present one of them survives.
					return filename.equalsIgnoreCase(fileName);
				}
			});
			if (files != null && files.length != 0) {
				return files[0].delete();
			}
		}
		return false;
	}

	@Override
	public String readFile(String fileName) {
		File readFile;
		if (dir != null) {
			readFile = new File(dir, fileName);
		} else {
			readFile = new File(fileName);
		}
		BufferedReader br = null;
		try {
			InputStreamReader read = new InputStreamReader(
					new FileInputStream(readFile));
			br = new BufferedReader(read);
			StringBuffer strBuf = new StringBuffer();
			String line;
			// readLine drops line endings, so "a\nb" comes back as "ab"; a missing file throws
			// FileNotFoundException, which is logged and answered with null.
			while((line = br.readLine()) != null) {
				strBuf.append(line);
			}
			return strBuf.toString();
		} catch (IOException e) {
			log.e(e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public void setFilePath(String filePath) {
		if (filePath != null) {
			dir = new File(filePath);
			// A path that names an existing file is reduced to its parent, so /x/y.txt gives /x.
			if (dir != null && dir.isFile()) {
				dir = dir.getParentFile();
			}
		}
	}

	@Override
	public boolean writeFile(String fileName, InputStream input) {
		File writeFile;
		if (dir != null) {
			writeFile = new File(dir, fileName);
		} else {
			writeFile = new File(fileName);
		}
		if (!writeFile.exists()) {
			try {
				writeFile.createNewFile();
			} catch (IOException e) {
				
			}
		}
		OutputStream fileOut = null;
		try {
			// FileOutputStream truncates existing content, so the file holds exactly the bytes
			// read from input.
			fileOut = new FileOutputStream(writeFile);
			byte[] data = new byte[BUFFER_SIZE];
			while (true) {
				int len = input.read(data);
				if (len == -1) {
					break;
				}
				fileOut.write(data, 0, len);
			}
			fileOut.flush();
			return true;
		} catch (IOException e) {
			log.e(e.getMessage());;
			return false;
		} finally {
			try {
				// input is closed here on success and failure alike, so callers must not reuse it.
				input.close();
			} catch (IOException e) {

			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean isDirectoryExist() {
		return dir==null?false:dir.exists();
	}

}
