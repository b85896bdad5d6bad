/*
 * Reads text from app assets or files and extracts a zip asset onto storage. The readers go line
 * by line with the platform default charset and swallow every exception, returning whatever was
 * read before a failure, so a missing source gives an empty list or string. unZip picks a root
 * directory from rootType, appends an optional folder, and writes each entry beneath it.
 */
package com.fenberio.installer.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StringAssist {

	/**
	 * Each line is trimmed, so leading and trailing whitespace is lost, and blank lines stay as
	 * empty strings.
	 */
	public static ArrayList<String> getStrings(Context context, String path) {
		String line = null;
		ArrayList<String> retString = new ArrayList<String>();
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(path));

			BufferedReader bufReader = new BufferedReader(inputReader);
			try {
				while ((line = bufReader.readLine()) != null) {
					retString.add(line.trim());
				}
			} catch (IOException e) {
			} finally {
				bufReader.close();
				inputReader.close();
			}

		} catch (Exception e) {
		}

		return retString;
	}

	/**
	 * Works like the asset version but reads a file path.
	 */
	public static ArrayList<String> getStrings(File path) {
		String line = null;
		ArrayList<String> retString = new ArrayList<String>();
		try {
			InputStreamReader inputReader = new InputStreamReader(new FileInputStream(path));

			BufferedReader bufReader = new BufferedReader(inputReader);
			try {
				while ((line = bufReader.readLine()) != null) {
					retString.add(line.trim());
				}
			} catch (IOException e) {
			} finally {
				bufReader.close();
				inputReader.close();
			}

		} catch (Exception e) {
		}

		return retString;
	}

	/**
	 * Each line is followed by "\n", the last one included, so an asset holding "a\r\nb" returns
	 * "a\nb\n".
	 */
	public static String getString(Context context, String path) {
		String line = null;
		StringBuffer retString = new StringBuffer();
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(path));

			BufferedReader bufReader = new BufferedReader(inputReader);

			try {
				while ((line = bufReader.readLine()) != null) {
					retString.append(line);
					retString.append("\n");
				}
			} catch (IOException e) {
			} finally {
				bufReader.close();
				inputReader.close();
			}

		} catch (Exception e) {
		}

		return retString.toString();
	}

	/**
	 * Takes a plain file path; the output format matches getString.
	 */
	public static String getSDCardString(String path) {
		String line = null;
		StringBuffer retString = new StringBuffer();
		try {
			InputStreamReader inputReader = new InputStreamReader(new FileInputStream(path));

			BufferedReader bufReader = new BufferedReader(inputReader);
			try {
				while ((line = bufReader.readLine()) != null) {
					retString.append(line);
					retString.append("\n");
				}
			} catch (IOException e) {
			} finally {
				bufReader.close();
				inputReader.close();
			}
		} catch (Exception e) {
		}

		return retString.toString();
	}

	public static final void unZip(Context context, String asset,String folder, int rootType) {
		File dataDir = null;
		// rootType 1 targets the external storage root, 2 its Android/obb/<package>, 3 its
		// Android/data/<package>, and any other value the parent of getFilesDir.
		if(rootType == 1) {
			dataDir = Environment.getExternalStorageDirectory();
		} else if(rootType == 2) {
			dataDir = new File(Environment.getExternalStorageDirectory(),"Android/obb/"+ context.getPackageName());
		} else if(rootType == 3) {
			dataDir = new File(Environment.getExternalStorageDirectory(),"Android/data/" + context.getPackageName());
		}else {
			dataDir = context.getFilesDir().getParentFile();
		}
		// A null or empty folder leaves the chosen root unchanged.
		if(!TextUtils.isEmpty(folder)) {
			dataDir = new File(dataDir, folder);
		}		
		final int BUFFER = 1024 * 1024; // 缓冲区 1MB
		BufferedOutputStream bos = null;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(context.getAssets().open(asset));
			ZipEntry entry;
			// 读取Zip包中的每一个条目
			while ((entry = zis.getNextEntry()) != null) {
				// 获取条目的名字
				String name = entry.getName();
				
				// Entry names resolve relative to dataDir, which keeps the zip's directory layout.
				File file = new File(dataDir, name);
				// 若是文件夹，则创建文件夹就可以了
				if (entry.isDirectory()) {
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					// 这是一个文件，写到File中
					File parentDir = file.getParentFile();
					// Missing parent directories are created because a file entry may come before
					// its directory entry, or without one.
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					byte[] buffer = new byte[BUFFER];
					FileOutputStream fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos, BUFFER);
					int count;
					try {
						// zis.read stops at the end of the current entry, so each file gets only
						// its own bytes.
						while ((count = zis.read(buffer, 0, BUFFER)) != -1) {
							bos.write(buffer, 0, count);
						}
						bos.flush();
					} finally {
						bos.close();
					}
				}
			}
		} catch (Exception e) {
			// Any error ends extraction silently and keeps the files already written.
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
