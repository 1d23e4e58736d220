/*
 * Defines file operations on names relative to the directory given to setFilePath. Create, delete
 * and write report success as a boolean.
 */
package com.zentezo.platform.file;

import java.io.InputStream;

/** 文件引擎接口：在设定的目录下建、删、读、写文件 */
public interface IFileEngine {

	public boolean createFile(String fileName);

	public boolean deleteFile(String fileName);

	public String readFile(String fileName);

	public void setFilePath(String filePath);

	public boolean writeFile(String fileName, InputStream input);

	public boolean isDirectoryExist();

}
